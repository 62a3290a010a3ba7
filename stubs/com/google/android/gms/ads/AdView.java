// Stand-in for the ad SDK's AdView: a banner view for layouts. It loads nothing; after loadAd it
// shows the word "Ad" on a plain coloured box where the ad would be.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private static final int AD_BACKGROUND_COLOR = 0xFFDDDDDD;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(AD_BACKGROUND_COLOR);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
