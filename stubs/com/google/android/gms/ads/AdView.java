/*
 * Stand-in for the Play services Ads AdView: there is no ad service here and the served Ads
 * versions are androidx-based. An empty view for layouts; loading an ad shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
