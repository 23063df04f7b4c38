package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: ads are not rebuilt. The screens' calls run and the ad layout stays
 * empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void load(Context context, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
