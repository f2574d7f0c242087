/*
 * Stand-in for the admin-organisation service's system parameters: whether organisation names
 * need not be unique under one parent is the setting haos.ignoreorgnameunique (default false).
 */
package kd.hr.haos.business.domain.common.service.impl;

import kd.bos.host.Settings;

public final class SystemParamHelper {

    private SystemParamHelper() {
    }

    public static boolean getIgnoreOrgNameUniqueParameter() {
        return Boolean.parseBoolean(Settings.get("haos.ignoreorgnameunique", "false"));
    }
}
