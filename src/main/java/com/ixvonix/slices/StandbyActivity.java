/*
 * Shows a standby screen with a fixed message and, for users the configuration helper does not
 * mark as premium, loads a full-screen interstitial ad. The package name picks the ad network: the
 * Amazon build uses the Amazon SDK and every other build uses Google's. In both paths the ad is
 * shown as soon as it loads, and dismissing it closes the activity; a tap or the back key closes
 * it at any time. Analytics get a screen event on create and an app view on each start, and the
 * screen name is cleared on stop.
 */
package com.ixvonix.slices;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.ixvonix.slices.utils.AdRequestManager;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.XMLsHelper;

public class StandbyActivity extends Activity {
	
	//finals
	private static final String SCREEN_LABEL = "Standby Screen";
	
	//ad vars
	private InterstitialAd interstitialAmazon;
	/**
	 * Fully qualified because the Amazon InterstitialAd import already claims the simple name;
	 * each field keeps its ad reachable from the listener callbacks.
	 */
	private com.google.android.gms.ads.InterstitialAd interstitialGoogle;
   
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.standby);
		
		//Report the screen start to Analytics
   	    AppAnalyticsController.setScreenName(SCREEN_LABEL);
		AppAnalyticsController.getGaTracker().send(MapBuilder.createEvent("StandbyActivity_Screen",
		         "start", 
		         "Standby", null).build());
    			
		//get the configuration values from the configuration XML
		XMLsHelper configDataHelper = XMLsHelper.getInstance(this);
				
		((TextView) findViewById(R.id.TextViewStandBy)).setText(R.string.standby_message);
		
		// Premium users get only the message and leave by tap or back.
		if (!configDataHelper.isPremiumUser()){
			
			boolean isAmazonVersion = isAmazonStoreVersion();
			
			if (isAmazonVersion){
				displayAmazonInterstitial();
			}else {
				displayGoogleInterstitial();
			}
		}
    }

	private void displayGoogleInterstitial() {
        AdRequestManager adRequestManager = new AdRequestManager();
        
        interstitialGoogle = new com.google.android.gms.ads.InterstitialAd(this);
	    // Insert the Ad Unit ID
        
        interstitialGoogle.setAdUnitId(getResources().getString(R.string.admob_key_interstitial));
        // Load ads into Interstitial Ads
        
        interstitialGoogle.loadAd(adRequestManager.getAdRequestObj());
        // Showing waits for the load callback, so the ad appears whenever the network responds
        // rather than during onCreate.
        interstitialGoogle.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            interstitialGoogle.show();
          }
          
          @Override
          public void onAdClosed() {
        	  // Closing the ad also ends this screen.
        	  finish();
          }
       });
	}

	private void displayAmazonInterstitial() {
		interstitialAmazon = new InterstitialAd(this); 
		interstitialAmazon.loadAd();
     	interstitialAmazon.setListener(new DefaultAdListener() {
     
        	@Override
        	public void onAdLoaded(Ad ad, AdProperties adProperties) {
        		interstitialAmazon.showAd();
        	}
        	
        	// With nothing done here, a failed load leaves the standby message up until the user
        	// taps or presses back.
        	@Override
        	public void onAdFailedToLoad(Ad ad, AdError error) {
        		// Called when an ad fails to load.
        	}
        
        	@Override
        	public void onAdDismissed(Ad ad) {
        		finish();
        	}        
        });
	}
	
	//-------------------------------------------------event handlers------------------------------------------------------------
    public void onTap(View view) {
    	// The public signature with a View argument fits a layout click handler, and any tap ends
    	// the screen.
    	finish();	
    }
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
        finish();
    }
    
    //------------------------------------------------Start of Activity tracking -----------------------------------------------
    @Override
    public void onStart() {
      super.onStart();
      AppAnalyticsController.getGaTracker().send(MapBuilder.createAppView().build());
      
    }
    @Override
    public void onStop() {
      super.onStop();
      // Pairs with the setScreenName call in onCreate, clearing the label while the screen is
      // stopped.
      AppAnalyticsController.setScreenName(null);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();  
    }
    
    //------------------------------------------- Amazon marketplace build check --------------------------------------------
    protected boolean isAmazonStoreVersion() {
    	// Only an exact match counts, so any other package name, such as one with a build suffix,
    	// takes the Google path.
    	return this.getPackageName().equals("com.ixvonix.mixmeamazon");
    }
}
