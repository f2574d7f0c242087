/*
 * The extension developer (ISV) of this installation, whose id starts the names of its extension
 * fields and entries ("<isvid>_..."); the setting homs.isvid, empty when there is none.
 */
package kd.hr.homs.common.utils;

import kd.bos.host.Settings;

public final class ISVUtils {

    private ISVUtils() {
    }

    public static String getIsvId() {
        return Settings.get("homs.isvid", "");
    }
}
