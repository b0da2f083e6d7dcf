/* Part of the ValuePotion stand-in (see ValuePotion): its log level. */
package com.valuepotion.sdk.util;

public class VPLog {
    private static int sLevel;

    public static void setLevel(int level) {
        sLevel = level;
    }
}
