/* Part of the ValuePotion stand-in (see ValuePotion): banner sizes. */
package com.valuepotion.sdk;

public enum AdDimension {
    _320x100(320, 100);

    final int width;
    final int height;

    AdDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
