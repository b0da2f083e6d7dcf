/* Part of the ValuePotion stand-in (see ValuePotion): what an ad request answers. */
package com.valuepotion.sdk.ad;

import com.valuepotion.sdk.AdContainer;

public interface AdRequestListener {
    void adPrepared(AdContainer adContainer);
    void adNotFound();
}
