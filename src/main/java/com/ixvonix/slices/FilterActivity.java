package com.ixvonix.slices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvonix.slices.cloud.aws.tvmclient.GetFiltersResponse;
import com.ixvonix.slices.cloud.aws.tvmclient.Response;
import com.ixvonix.slices.model.FilterOption;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.AsyncTaskCompleteListener;
import com.ixvonix.slices.utils.DefaultValues;
import com.ixvonix.slices.utils.FilterListAdapter;
import com.ixvonix.slices.utils.LoadFiltersTask;
import com.ixvonix.slices.utils.Translator;
import com.ixvonix.slices.utils.XMLsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lets the user choose the filter options used for downloading pictures.
 * 
 */
public class FilterActivity extends ZipperActivity {

	/*
	 * list view displaying the filter options
	 */
	private ListView mListView;

	/*
	 * adapter responsible for handling the filter list options
	 */
	private FilterListAdapter mAdapter;

	/*
	 * imageview representing the ok button
	 */
	private ImageView mOKButton;

	/*
	 * radio group for selecting the gender
	 */
	private RadioGroup mGenderRadioGroup;

	/**
	 * Used for Google Analytics tracking to identify this activity
	 */
	private static final String SCREEN_LABEL = "Filter Screen";

	/**
	 * ProgressDialog to be displayed while we are getting the filters
	 */
	private ProgressDialog mProgressDialog;

	private XMLsHelper xmlHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown before the filters task starts. Cancelling it with back finishes the activity.
		initProgressDialog();
		mOKButton = (ImageView) findViewById(R.id.imageViewOk);
		// OK stays disabled until the filters have loaded, because startDownloadInBrowse uses
		// mAdapter, which is only set in the success branch.
		setEnabled(mOKButton, false);
		mListView = (ListView) findViewById(R.id.listViewFilterOptions);

		View header = getLayoutInflater().inflate(
				R.layout.server_filter_list_header, null);
		if (header != null) {
			mListView.addHeaderView(header);
		}
		mGenderRadioGroup = (RadioGroup) findViewById(R.id.RadioGroupGender);
		xmlHelper = XMLsHelper.getInstance(this);

		AppAnalyticsController.setScreenName(SCREEN_LABEL);

		// The task runs with the static client manager held by BrowseActivity.
		new LoadFiltersTask(new AsyncTaskCompleteListener<GetFiltersResponse>() {

			@Override
			public void onTaskComplete(GetFiltersResponse result) {
				if (result.requestWasSuccessful()) {
					// Close ProgressDialog
					mProgressDialog.dismiss();

					ArrayList<FilterOption> currentFilters = xmlHelper
							.getFilters();
					// get filters from asynck task response
					ArrayList<FilterOption> completeFilters = getFiltersAccordingToLanguage(result
							.getFilters());

					/**
					 * Check if the list of selected filters in not empty
					 */
					if (currentFilters != null && !currentFilters.isEmpty()) {

						/**
						 * Iterate over the list of selected filters
						 */
						for (FilterOption currentOption : currentFilters) {
							/**
							 * Check if the current option is Gender so we have
							 * to select the proper radio button according to
							 * its value (Male/Female)
							 */
							if (currentOption.getOptionName().equals("Gender")) {

								/**
								 * list of previously selected values for Gender
								 * filter should contain only one element
								 */
								List<String> values = currentOption
										.getOptionValues();
								// Only the first stored Gender value is used. "male" checks Male,
								// and any other non-empty value checks Female. The break ends the
								// scan at the first Gender entry that has a value.
								if (values != null && !values.isEmpty()) {
									String gender = values.get(0);
									if (gender != null && gender.length() > 0) {
										if (gender.equals("male")) {
											mGenderRadioGroup
													.check(R.id.radioButtonMale);

										} else {
											mGenderRadioGroup
													.check(R.id.radioButtonFemale);
										}
										break;
									}
								}

							}
						}
					}
					// initialize adapter with retrieved filters
					mAdapter = new FilterListAdapter(FilterActivity.this,
							mListView, currentFilters, completeFilters,
							isAmazonStoreVersion());

					// attach the adapter to the listview

					mListView.setAdapter(mAdapter);
					mListView
							.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_NORMAL);
					setEnabled(mOKButton, true);
				} else {
					mProgressDialog.dismiss();
					displayErrorAndExit(result, R.string.error_while_loading_filters);
				}
			}

			private ArrayList<FilterOption> getFiltersAccordingToLanguage(
					ArrayList<FilterOption> filters) {
				// Translation is applied only when the default locale's language is not English.
				if (!Locale.getDefault().getLanguage()
						.equals(Locale.ENGLISH.getLanguage())) {
					// Load the filters.xml updated with the local dictionary
					Map<String, String> map = Translator
							.getLanguageDictionary(FilterActivity.this,
									R.xml.filters, Locale.getDefault()
											.getLanguage());
					// An empty dictionary returns the list untranslated and also skips the
					// alphabetical sort below.
					if (map.isEmpty()) {
						// filters being displayed in english
						return filters;
					} else {
						for (int i = 0; i < filters.size(); i++) {
							List<String> displayOptionValues = new ArrayList<String>();
							// A name with no dictionary entry gets a null display name.
							filters.get(i).setDisplayOptionName(
									map.get(filters.get(i).getOptionName()));
							for (int j = 0; j < filters.get(i)
									.getOptionValues().size(); j++) {
								/*
								 * The server takes only English values but it
								 * should show local values (Brand list comes
								 * from server)
								 */
								if (filters.get(i).getOptionName()
										.equals("Brand")) {
									// For Brand, entry j of the display list matches server value
									// j. Only "all" and "Others" are replaced by their
									// translation, because brand names come from the server and
									// are sent back in English.
									displayOptionValues.add(filters.get(i)
											.getOptionValues().get(j));
									if (filters.get(i).getOptionValues().get(j)
											.equals("all")) {
										displayOptionValues.set(j, map
												.get(filters.get(i)
														.getOptionValues()
														.get(j)));
									}
									if (filters.get(i).getOptionValues().get(j)
											.equals("Others")) {
										displayOptionValues.set(j, map
												.get(filters.get(i)
														.getOptionValues()
														.get(j)));
									}
								} else {
									// Every other filter shows translated values, and a value with
									// no dictionary entry shows as null.
									displayOptionValues.add(map.get(filters
											.get(i).getOptionValues().get(j)));
								}
							}
							filters.get(i).setDisplayOptionValues(
									displayOptionValues);
						}
					}
				}
				// This will sort option values alphabetically for multi-value
				// filters (ex. Brand)
				for (FilterOption filterOption : filters) {
					// Sorting runs after translation, on the complete filter list.
					filterOption.sortOptionValuesAlphabetically();
				}

				return filters;
			}
		}).execute(BrowseActivity.clientManager);
	}

	/**
	 * Initialize mProgressDialog with the necessary configuration
	 */
	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(
				R.string.progress_dialog_text));
		mProgressDialog.setTitle(R.string.progress_dialog_title);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);
		// Outside touches are ignored, so only back cancels the dialog and closes the screen.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						finish();
					}
				});
		mProgressDialog.show();
	}

	/**
	 * Responsible for displaying an error message, then exits the activity
	 * 
	 * @param response
	 *            - The response that was returned by the Asynchronous task
	 * @param messageStringId
	 *            - the id of message that should be displayed to the user in
	 *            the case the response is not equal null
	 */
	protected void displayErrorAndExit(Response response, int messageStringId) {
		final Dialog confirm = new Dialog(this);
		confirm.setContentView(R.layout.error_dialog);
		confirm.setCancelable(true);
		TextView confirmContent = (TextView) confirm
				.findViewById(R.id.infoText);
		Button okButton = (Button) confirm.findViewById(R.id.infoOkButton);

		// With no response there is no code to show, so a generic title and text are used.
		if (response == null) {
			confirm.setTitle(R.string.error_code_unkown);
			confirmContent.setText(R.string.please_review_the_readme_file_);
		} else {
			// Title is the error_code_ text, then the response code, then "]". For example, code
			// 403 gives error_code_ text + "403]".
			confirm.setTitle(getString(R.string.error_code_)
					+ response.getResponseCode() + "]");
			confirmContent.setText(getString(messageStringId));

		}

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirm.show();
	}

	@Override
	protected View getSpecificView() {
		return getLayoutInflater().inflate(R.layout.server_filter, null);
	}

	@Override
	protected void hideButtonsOnOpen() {

		// mOKButton may not be initialized yet
		if (mOKButton != null) {

			mOKButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void showButtonsOnClose() {

		// mOKButton may not be initialized yet
		if (mOKButton != null) {

			mOKButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected ImageView getTabImageView() {
		return (ImageView) findViewById(R.id.imageView_tab_browse);
	}

	/*
	 * OK button handler
	 */
	public void OKbuttonPressed(View v) {
		float sliceLines[] = DefaultValues.getInstance().getSliceLinesPosition(this);
		final float[] sessionLines = XMLsHelper.getInstance(this).loadSliceLines();
		// Only the first two slice line positions are compared. If either saved session value
		// differs from the default, the user is told before the download starts.
		if (sessionLines != null
				&& (sliceLines[0] != sessionLines[0] || sliceLines[1] != sessionLines[1])) {
			final Dialog informationDialog = new Dialog(this);
			// Shown before setContentView, then the layout and title are filled in.
			informationDialog.show();
			informationDialog.setContentView(R.layout.information_dialog);
			Button okButton = (Button) informationDialog
					.findViewById(R.id.infoOkButton);
			informationDialog.setTitle(getResources().getString(
					R.string.information_title));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Filters are saved before the dialog closes and the activity finishes.
					startDownloadInBrowse();
					informationDialog.dismiss();
					finish();
				}
			});
		} else {
			startDownloadInBrowse();
			finish();
		}
	}

	/*
	 * Clears the filter xml file, saves the selected gender and filters and
	 * marks that the download should start.
	 */
	private void startDownloadInBrowse() {
		// The file is cleared first so that only the current selection is stored.
		xmlHelper.clearFilterFile();

		// Google Analytics track the touch event
		AppAnalyticsController
				.getGaTracker()
				.send(MapBuilder.createEvent("FilterActivity_Screen", "touch",
						"OKButton - Start downloading pictures", null).build());
		mGenderRadioGroup = (RadioGroup) findViewById(R.id.RadioGroupGender);
		int selectedId = mGenderRadioGroup.getCheckedRadioButtonId();
		RadioButton genderRadioButton = (RadioButton) findViewById(selectedId);
		ArrayList<String> genderArrayList = new ArrayList<String>();
		Map<String, String> map = Translator.getLanguageDictionary(this,
				R.xml.filters, Locale.getDefault().getLanguage());
		// The shown radio label is looked up in the same dictionary. With no entry, the label text
		// is stored as is.
		String translatedGender = map.get(genderRadioButton.getText().toString());
		if (translatedGender != null) {
			genderArrayList.add(translatedGender);
		} else {
			genderArrayList.add(genderRadioButton.getText().toString());
		}
		xmlHelper.setFilterOptions("Gender", genderArrayList);
		// The start flag is written before the adapter saves the other selected filters.
		xmlHelper.setStartDownload(true);
		mAdapter.saveSelectedFilters(xmlHelper);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
