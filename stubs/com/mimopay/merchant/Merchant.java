/* Part of the Mimopay payment stand-in (see com.mimopay.Mimopay): hands the stored key on as it is. */
package com.mimopay.merchant;

public class Merchant {
    public static String get(boolean staging, String key) {
        return key;
    }
}
