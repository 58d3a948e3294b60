// Stand-in for the Google Mobile Ads SDK banner class AdView: an empty FrameLayout that accepts loadAd() and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // No network: nothing is fetched or drawn.
    }
}
