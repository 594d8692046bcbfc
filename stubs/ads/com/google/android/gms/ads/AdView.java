/*
 * Stand-in for the ads SDK's AdView, which no package registry here serves: a plain View that a
 * layout inflates. loadAd takes the request and loads no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
