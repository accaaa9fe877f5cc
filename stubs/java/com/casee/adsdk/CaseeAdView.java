/*
 * Stand-in for the CASEE ad SDK's view. Ads are not rebuilt: there is no ad network here, so
 * hasAd() answers false until a test's own call to setHasAd gives the view an ad.
 */
package com.casee.adsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CaseeAdView extends View {
	private volatile boolean hasAd = false;

	public CaseeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean hasAd() {
		return hasAd;
	}

	/** For tests only: the ad network has delivered an ad (or not). */
	public void setHasAd(boolean hasAd) {
		this.hasAd = hasAd;
	}
}
