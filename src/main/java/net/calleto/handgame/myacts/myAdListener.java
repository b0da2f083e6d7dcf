package net.calleto.handgame.myacts;

import com.valuepotion.sdk.ad.AdRequestListener;

// What the game's ValuePotion banner requests answer to.
public abstract class myAdListener implements AdRequestListener {
}
