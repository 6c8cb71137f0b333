// Stand-in for the ad view of play-services-ads, which no registry here serves.
// A plain View that inflates from XML; loadAd shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * There is no check that ad size and unit ID are set, unlike the SDK's AdView, which throws
	 * without them.
	 */
	public void loadAd(AdRequest request) {
	}
}
