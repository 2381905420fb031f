package com.appyet.activity;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.phone.shop.app.R;

/**
 * Stand-in for the ad network's banner (not available here): each loadAd() "fetches" the next
 * banner, shown as a numbered placeholder line.
 */
public class AdBannerView extends TextView {
    public int loadCount;

    public AdBannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight(app.util.DisplayUtils.dpToPx(context, 50));
    }

    public void loadAd() {
        loadCount++;
        setText(getContext().getString(R.string.ad_banner, loadCount));
    }
}
