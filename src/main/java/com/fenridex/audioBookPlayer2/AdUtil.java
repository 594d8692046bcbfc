/*
 * Shows the layout's ad view and loads an ad into it when the ads flag is on; otherwise it hides
 * the view and tells the user that ads are off.
 */
package com.fenridex.audioBookPlayer2;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdUtil {
	public static void init(Activity act){
		
		// The activity's layout must contain the ad view, and it must be an AdView because the ad
		// branch casts it to one.
		View v = act.findViewById(R.id.ad);
        if (Conf.showAds){
            // Create an ad request; the emulator is registered as a test device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            ((AdView) v).loadAd(adRequest);
            v.setVisibility(View.VISIBLE);
        }
        else{
            Toast.makeText(act, "Ads disabled, thank you !", Toast.LENGTH_SHORT).show();
            // GONE rather than INVISIBLE, so the hidden ad takes no layout space.
            v.setVisibility(View.GONE);
        }
	}
}
