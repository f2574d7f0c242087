/*
 * Stand-in for the HR base platform's check of the XK environment: the setting homs.xk (default
 * false).
 */
package kd.hr.hbp.common.util;

import kd.bos.host.Settings;

public final class HRXKUtils {

    private HRXKUtils() {
    }

    public static boolean isXKEnvironment() {
        return Boolean.parseBoolean(Settings.get("homs.xk", "false"));
    }
}
