/* Part of the ValuePotion stand-in (see ValuePotion): the banner view; a loaded ad is a blank placeholder of its size. */
package com.valuepotion.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class VPAdView extends View {

    public VPAdView(Context context) {
        super(context);
    }

    public void load(AdContainer.Ad ad) {
        setLayoutParams(new LinearLayout.LayoutParams(ad.dimension.width, ad.dimension.height));
        setBackgroundColor(Color.LTGRAY);
        setContentDescription(ad.placement);
    }

    public static void onResume(Activity activity) { ValuePotion.log("VPAdView.onResume"); }
    public static void onPause(Activity activity) { ValuePotion.log("VPAdView.onPause"); }
}
