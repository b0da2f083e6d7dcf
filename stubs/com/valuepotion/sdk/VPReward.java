/* Part of the ValuePotion stand-in (see ValuePotion): a reward an interstitial offers. */
package com.valuepotion.sdk;

public class VPReward {
}
