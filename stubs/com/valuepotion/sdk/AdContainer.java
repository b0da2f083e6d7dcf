/* Part of the ValuePotion stand-in (see ValuePotion): the ads an ad request brought. */
package com.valuepotion.sdk;

import java.util.Arrays;
import java.util.LinkedList;

public class AdContainer {
    private final LinkedList<Ad> ads;

    public AdContainer(Ad... ads) {
        this.ads = new LinkedList<Ad>(Arrays.asList(ads));
    }

    public Ad popAd() {
        return ads.poll();
    }

    public static class Ad {
        final String placement;
        final AdDimension dimension;

        public Ad(String placement, AdDimension dimension) {
            this.placement = placement;
            this.dimension = dimension;
        }
    }
}
