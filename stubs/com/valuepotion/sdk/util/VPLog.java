/* Part of the ValuePotion stand-in (see com.valuepotion.sdk.ValuePotion): the stand-in has no log levels. */
package com.valuepotion.sdk.util;

public class VPLog {
    public static void setLevel(int level) {
    }
}
