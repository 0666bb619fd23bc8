package com.ixvonix.slices;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.ixvonix.slices.utils.AppAnalyticsController;

/**
 * Shows info about developer and other related applications
 * 
 */
public class AboutActivity extends ZipperActivity {
	/**
	 * Used for Google Analytics tracking to identify this activity
	 */
	private static final String SCREEN_LABEL = "About Screen";

	TextView mAuthorText;
	TextView mSupportText;
	TextView mSupportLink;
	TextView mFollowText;
	TextView mExplanationText;
	TextView mRateText;
	TextView mOtherAppsText;
	TextView mOtherAppsLink;
	TextView mPraiser;
	TextView mQuickSport;
	TextView mWeightObserver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tab view is found with findViewById, which returns null until the content view is in
		// place, so this must come after super.onCreate.
		getTabImageView().setEnabled(true);

		mAuthorText = (TextView) findViewById(R.id.authorText);

		mSupportText = (TextView) findViewById(R.id.supportText);
		mSupportLink = (TextView) findViewById(R.id.supportLink);
		mFollowText = (TextView) findViewById(R.id.followText);
		mExplanationText = (TextView) findViewById(R.id.explanation);
		mRateText = (TextView) findViewById(R.id.rateText);
		mOtherAppsText = (TextView) findViewById(R.id.other_appsText);

		mPraiser = (TextView) findViewById(R.id.praiser_Text);
		mQuickSport = (TextView) findViewById(R.id.quickSport_Text);
		mWeightObserver = (TextView) findViewById(R.id.weightObserver_Text);

	}

	/*
	 * Navigate to the specified link by creating the proper intent
	 * 
	 * @param url - link to navigate to
	 */
	public void openLink(String url) {
		// Launches a viewer for the URL. If no installed app handles the URL, startActivity throws
		// ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@Override
	protected void hideButtonsOnOpen() {
		/*
		 * Nothing to do here as this view will not have the buttons
		 */

	}

	@Override
	protected void showButtonsOnClose() {
		/*
		 * Nothing to do here as this view will not have the buttons
		 */

	}

	@Override
	protected View getSpecificView() {
		// Inflated with no parent, so the root layout params in the about layout are not applied
		// here.
		return getLayoutInflater().inflate(R.layout.about, null);
	}

	/*
	 * @return Returns ImageView corresponding to the About section tab
	 */
	@Override
	protected ImageView getTabImageView() {

		// The About screen uses the settings tab id as its tab.
		return (ImageView) findViewById(R.id.imageView_tab_settings);
	}

	/*
	 * Open the privacy policy link
	 * 
	 * @param v - the View that was clicked
	 */
	public void privatePolicyOnClickHandler(View v) {
		openLink(getResources().getString(R.string.privatePolicyLink));

	}

	/*
	 * Open the Facebook link
	 * 
	 * @param v - the View that was clicked
	 */
	public void facebookOnClickHandler(View v) {
		openLink(getResources().getString(R.string.facebookLink));

	}

	/*
	 * Open the Twitter link
	 * 
	 * @param v - the View that was clicked
	 */
	public void twitterOnClickHandler(View v) {
		openLink(getResources().getString(R.string.twitterLink));
	}

	/*
	 * Open the Google link
	 * 
	 * @param v - the View that was clicked
	 */
	public void googleOnClickHandler(View v) {
		openLink(getResources().getString(R.string.googleLink));

	}

	/*
	 * Open the Youtube link
	 * 
	 * @param v - the View that was clicked
	 */
	public void youtubeOnClickHandler(View v) {
		openLink(getResources().getString(R.string.youtubeLink));
	}

	/*
	 * Open the Support link
	 * 
	 * @param v - the View that was clicked
	 */
	public void supportLinkHandler(View v) {
		openLink(getResources().getString(R.string.supportLink));

	}

	/*
	 * Open the weightObserver app link
	 * 
	 * @param v - the View that was clicked
	 */
	public void weightObserverAppsHandler(View v) {
		// The other-app links open only in the Google Play build. In any other build the tap does
		// nothing.
		if (isGooglePlayVersion()) {
			openLink(getResources().getString(R.string.weightObserverApp));
		}
	}

	/*
	 * Open the Praiser app link
	 * 
	 * @param v - the View that was clicked
	 */
	public void praiserAppsHandler(View v) {
		if (isGooglePlayVersion()) {
			openLink(getResources().getString(R.string.praiserApp));
		}
	}

	/*
	 * Open the quickSport app link
	 * 
	 * @param v - the View that was clicked
	 */
	public void quickSportAppsHandler(View v) {
		if (isGooglePlayVersion()) {
			openLink(getResources().getString(R.string.quickSportApp));
		}
	}

	/*
	 * Open the Marketplace link
	 * 
	 * @param v - the View that was clicked
	 */
	public void rateButtonHandler(View v) {
		// The rating link comes from getMarketLink(), not from a fixed string resource.
		openLink(getMarketLink());
	}

	/*
	 * Open the Author link
	 * 
	 * @param v - the View that was clicked
	 */
	public void authorLinkHandler(View v) {
		openLink(getResources().getString(R.string.ixvonix));
	}

	/*
	 * Called when the activity is started
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Set before the screen view hit on every start, since onStop clears it, so coming back
		// to this screen counts as a new screen view under this label.
		AppAnalyticsController.getGaTracker().setScreenName(SCREEN_LABEL);
		AppAnalyticsController.getGaTracker().send(
				new HitBuilders.ScreenViewBuilder().build());
	}

	/*
	 * Called when the activity is no longer visible
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Cleared so that later hits sent through the shared tracker are not filed under the About
		// label.
		AppAnalyticsController.getGaTracker().setScreenName(null);
	}

}
