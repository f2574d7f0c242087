/*
 * Name checks shared by the organisation validators.
 */
package kd.hr.homs.business.utils;

import java.util.regex.Pattern;

public final class PatternUtil {

    /** The separators an organisation name may not hold: ! _ / \ */
    private static final Pattern SEPARATORS = Pattern.compile("[!_/\\\\]");

    private PatternUtil() {
    }

    /** True when the name holds one of the separators. */
    public static boolean valideName(String name) {
        return name != null && SEPARATORS.matcher(name).find();
    }
}
