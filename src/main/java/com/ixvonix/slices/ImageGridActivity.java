/*
 * Hosts the gallery grid fragment and, for users who are not premium, shows a full-screen ad every
 * Nth time the screen is created. onCreate adds the grid fragment only when none with its tag
 * exists. It then increments a stored launch counter. When the counter equals the configured
 * count, onCreate loads a Google or Amazon interstitial depending on the store build and resets
 * the counter to zero. Each ad is shown from its own load callback, so it appears only once its
 * content has arrived.
 */
package com.ixvonix.slices;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.ixvonix.slices.utils.AdRequestManager;
import com.ixvonix.slices.utils.XMLsHelper;

public class ImageGridActivity extends ZipperActivity {
    private static final String TAG = "ImageGridActivity";

    private com.google.android.gms.ads.InterstitialAd interstitialGoogle;
    private InterstitialAd interstitialAmazon;
    private XMLsHelper xmlHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTabImageView().setEnabled(true);
        // After the activity is recreated, the fragment manager restores the tagged fragment
        // itself, so adding it again would stack a second grid.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.FrameLayout_grid, new ImageGridFragment(), TAG);
            ft.commit();
        }

        xmlHelper = XMLsHelper.getInstance(this);
        if (!xmlHelper.isPremiumUser()) {
            // Example with a configured count of 5: launches one to four only raise the counter,
            // the fifth shows an ad and resets it to 0, so the next ad comes on the tenth launch.
            long number = xmlHelper.getOpenSessionActivityLaunchCount();
            xmlHelper.setOpenSessionActivityLaunchCount(number + 1);

            // The comparison re-reads the stored value that was just written.
            if (xmlHelper.getOpenSessionActivityLaunchCount() ==
                    getResources().getInteger(R.integer.number_of_accesses_for_interstitials)) {
                if (isGooglePlayVersion()) {
                    displayGoogleInterstitial();
                } else if (isAmazonStoreVersion()) {
                    displayAmazonInterstitial();
                }
                // The counter is reset even when neither store check matches, so the cycle
                // restarts in every case.
                xmlHelper.setOpenSessionActivityLaunchCount(0);
            }
        }
    }

    private void displayGoogleInterstitial() {
        final AdRequestManager adRequestManager = new AdRequestManager();
        interstitialGoogle = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialGoogle.setAdUnitId(getResources().getString(R.string.admob_key_interstitial));
        interstitialGoogle.loadAd(adRequestManager.getAdRequestObj());
        // The listener is attached to the ad object created just above. onAdLoaded shows the ad,
        // and closing it does nothing.
        interstitialGoogle.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialGoogle.show();
            }
            @Override
            public void onAdClosed() {}
        });
    }

    private void displayAmazonInterstitial() {
        interstitialAmazon = new InterstitialAd(this);
        interstitialAmazon.loadAd();
        // Same pattern for Amazon: the ad is shown from the load callback, and failure or
        // dismissal is ignored.
        interstitialAmazon.setListener(new DefaultAdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                interstitialAmazon.showAd();
            }
            @Override
            public void onAdFailedToLoad(Ad view, AdError error) {}
            @Override
            public void onAdDismissed(Ad ad) {}
        });
    }
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // This runs on every resume of the fragments, so ads are removed once the user has become
        // premium.
        destroyAdViewsIfPremium();
    }


    @Override
    protected View getSpecificView() {
        return getLayoutInflater().inflate(R.layout.grid_screen, null);
    }

    @Override
    protected void hideButtonsOnOpen() {
    }

    @Override
    protected void showButtonsOnClose() {
    }
    
    @Override
    protected ImageView getTabImageView(){
    	return (ImageView) this.findViewById(R.id.imageView_tab_settings);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
