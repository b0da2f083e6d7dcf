/* Part of the ValuePotion stand-in (see ValuePotion): what an ad request asks for. */
package com.valuepotion.sdk.ad;

import android.content.Context;

import com.valuepotion.sdk.AdDimension;

public class AdRequestOptions {
    public final String placement;
    public final AdDimension dimension;
    public final AdRequestListener listener;

    AdRequestOptions(Builder builder) {
        placement = builder.placement;
        dimension = builder.dimension;
        listener = builder.listener;
    }

    public static class Builder {
        final String placement;
        final AdDimension dimension;
        final AdRequestListener listener;

        public Builder(Context context, String placement, AdDimension dimension, AdRequestListener listener) {
            this.placement = placement;
            this.dimension = dimension;
            this.listener = listener;
        }

        public AdRequestOptions build() {
            return new AdRequestOptions(this);
        }
    }
}
