/*
 * Main menu screen with links to the about and session-management tabs and a purchase button. On
 * creation it sets up in-app billing. For users who are not premium and not on the Amazon build,
 * it also loads a Google interstitial that is shown as soon as it loads; there is no launch
 * counter here, so this happens on every creation. The buy row is hidden on resume for premium
 * users and right after a successful purchase, which also removes the ad views. Activity results
 * go to the billing helper first.
 */
package com.ixvonix.slices;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.ixvonix.slices.utils.AdRequestManager;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.XMLsHelper;

public class SelectActivity extends ZipperActivity{
	
    private static final String SCREEN_LABEL = "Select Screen";
    private InterstitialAd interstitialGoogle;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // goToBuy and onActivityResult both use mBillingHelper.
        initInAppBilling();
        
        XMLsHelper helper = XMLsHelper.getInstance(this);
        if (!helper.isPremiumUser() && !this.isAmazonStoreVersion()) {
            displayGoogleInterstitial();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume, so the buy row stays hidden once the user is premium.
        if (XMLsHelper.getInstance(this).isPremiumUser()) {
            findViewById(R.id.buyLayout).setVisibility(View.GONE);
        }
    }

    private void displayGoogleInterstitial() {
        AdRequestManager adRequestManager = new AdRequestManager();
        interstitialGoogle = new InterstitialAd(this);
        interstitialGoogle.setAdUnitId(getResources().getString(R.string.admob_key_interstitial));
        interstitialGoogle.loadAd(adRequestManager.getAdRequestObj());
        // The ad is shown from the load callback, so it appears only after loading finishes;
        // closing it does nothing.
        interstitialGoogle.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialGoogle.show();
            }
            @Override
            public void onAdClosed() {}
        });
    }

    @Override
    public void onPurchaseFinishedSuccesful() {
        super.onPurchaseFinishedSuccesful();
        destroyAdViews();
        findViewById(R.id.buyLayout).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the billing helper does not handle reach the superclass.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    public void goToAboutUs(View v){
    	goToAnotherTab(AboutActivity.class);
    }
    
    public void goToManagement(View v){
    	goToAnotherTab(ManageSessionsActivity.class);
    }

    public void goToBuy(View v){
        // This starts the purchase through the billing helper; onPurchaseFinishedSuccesful then
        // hides the buy row and removes the ads.
        mBillingHelper.purchase();
        AppAnalyticsController.getGaTracker().send(MapBuilder
        .createEvent("SelectActivity_Screen",     // Event category (required)
                   "touch",  // Event action (required)
                   "buyButton",   // Event label
                   null)            // Event value
        .build()
        );
    }
    
    private void goToAnotherTab(Class<?> goTo) {
    	Intent intent = new Intent(this, goTo);
		// CLEAR_TOP reuses the target tab if it is already in the task, removing the activities
		// above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }

    @Override
    protected View getSpecificView() {
        return getLayoutInflater().inflate(R.layout.select, null);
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
    public void onStart() {
        super.onStart();
        // Set on every start, since onStop clears it.
        AppAnalyticsController.setScreenName(SCREEN_LABEL);
        AppAnalyticsController.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppAnalyticsController.setScreenName(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
