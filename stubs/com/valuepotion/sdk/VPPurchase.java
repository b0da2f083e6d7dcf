/* Part of the ValuePotion stand-in (see ValuePotion): a purchase an interstitial asks for. */
package com.valuepotion.sdk;

public class VPPurchase {
}
