/*
 * Stand-in for the admin-organisation service's system parameters, read from the settings.
 */
package kd.hr.haos.business.domain.common.service.impl;

import kd.bos.host.Settings;

public final class SystemParamHelper {

    private SystemParamHelper() {
    }

    /** Whether organisation names need not be unique (setting haos.ignoreorgnameunique). */
    public static boolean getIgnoreOrgNameUniqueParameter() {
        return Boolean.parseBoolean(Settings.get("haos.ignoreorgnameunique", "false"));
    }
}
