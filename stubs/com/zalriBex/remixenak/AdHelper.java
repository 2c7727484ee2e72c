/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads. loadAd leaves the
 * screen's ad area empty and hidden; reset has nothing to forget.
 */
package com.zalriBex.remixenak;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /** Would load an ad into the layout; the stand-in hides the layout instead. */
    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would drop the loaded ads so that fresh ones load; the stand-in has none. */
    static void reset() {
    }
}
