/*
 * Tests the settings screen (SelectActivity), the About links and ManageSessionsActivity. Each
 * test starts from the state that AppStartTest.reset leaves, with external storage mounted.
 * tearDown clears the test paid SKU, so a purchase result does not carry into the next test.
 * Shared static helpers open screens, read the next started activity, press views by their text
 * and click list rows.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.PicturePathProvider;
import com.ixvonix.slices.utils.XMLsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

/** Settings, manage sessions, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		AppStartTest.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		IabHelper.setTestPaidSku(null);
	}

	static <T extends Activity> T open(Class<T> screen) {
		// setup runs create, start and resume, so the screen's views are ready to press.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static String started(Activity activity) {
		// Consumes the next started intent. If nothing was started, getComponent is called on null
		// and the test fails.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Two slice-line positions for the sessions the tests store.
	 */
	static final float[] LINES = { 200, 400 };

	/** Presses the shown view that reads as given. */
	static void press(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case.
		// Requiring exactly one match makes an ambiguous label fail instead of pressing the wrong
		// view.
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		found.get(0).performClick();
	}

	@Test
	public void settingsOpenAboutAndManageSessionsAndBuyRunsThePurchase() {
		ActivityController<SelectActivity> controller = Robolectric.buildActivity(SelectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class)).setup();
		SelectActivity select = controller.get();
		press(select, "About");
		assertEquals(AboutActivity.class.getName(), started(select));
		press(select, "Manage sessions");
		assertEquals(ManageSessionsActivity.class.getName(), started(select));

		View buy = select.findViewById(R.id.buyLayout);
		// Without a paid SKU, the purchase leaves the user free and the buy layout visible.
		press(select, "Buy");
		assertEquals("buyButton", AppAnalyticsController.getGaTracker().getLastHit().get("&el"));
		assertFalse(XMLsHelper.getInstance(select).isPremiumUser());
		assertEquals(View.VISIBLE, buy.getVisibility());

		// With the premium SKU set, the purchase succeeds and the buy layout is hidden.
		IabHelper.setTestPaidSku(select.getString(R.string.premium_sku));
		press(select, "Buy");
		assertTrue(XMLsHelper.getInstance(select).isPremiumUser());
		assertEquals(View.GONE, buy.getVisibility());

		// back on the screen, its view is sent under its name again
		controller.pause().stop().restart();
		// The tracker's last hit carries "Select Screen" as its screen name after the restart.
		assertEquals("Select Screen", AppAnalyticsController.getGaTracker().getLastHit().get("&cd"));
	}

	@Test
	public void aboutLinksOpenThroughActionView() {
		AboutActivity about = open(AboutActivity.class);
		int[] links = { R.id.rateText, R.id.supportLink };
		String[] urls = { about.getString(R.string.rateLink), about.getString(R.string.supportLink) };
		for (int i = 0; i < links.length; i++) {
			about.findViewById(links[i]).performClick();
			Intent view = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
	}

	static void clickRow(ListView list, int position) {
		// Passes a newly built row as the clicked view.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static Dialog dialog(ManageSessionsActivity manage) {
		// Runs queued main-thread work first, so the dialog fragment is attached before it is
		// looked up by the tag "dialog".
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	@Test
	public void manageSessionsListsSelectsRenamesDeletesAndOpens() throws Exception {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Beach holds two empty pictures and City one; the list shows each session as name
		// followed by its count.
		File beach = AppStartTest.session("Beach", LINES, new byte[0], new byte[0]);
		File city = AppStartTest.session("City", LINES, new byte[0]);
		ManageSessionsActivity manage = open(ManageSessionsActivity.class);
		assertEquals(R.drawable.help_manage_sessions, ZipperTest.helpImage(ZipperTest.help(manage)));
		ListView list = manage.findViewById(R.id.listSessions);
		assertEquals("Beach (2)", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("City (1)", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		View rename = manage.findViewById(R.id.renameSession);
		assertFalse(rename.isEnabled());
		clickRow(list, 0);
		assertTrue(rename.isEnabled());
		clickRow(list, 0); // tapping the selected row clears the selection
		assertFalse(rename.isEnabled());

		clickRow(list, 0);
		rename.performClick();
		Dialog nameDialog = dialog(manage);
		EditText name = nameDialog.findViewById(R.id.editTextSession);
		assertEquals("Beach", name.getText().toString());
		// A "/" is rejected and an existing name is rejected. "Sea" is accepted: the dialog
		// closes, the folder is renamed, and the database keeps the count of 2 under the new path.
		name.setText("Bad/name");
		nameDialog.findViewById(R.id.buttonSaveSession).performClick();
		assertEquals(manage.getString(R.string.invalid_character), name.getError().toString());
		name.setText("City");
		nameDialog.findViewById(R.id.buttonSaveSession).performClick();
		assertEquals(manage.getString(R.string.duplicated_names_error), name.getError().toString());
		name.setText("Sea");
		nameDialog.findViewById(R.id.buttonSaveSession).performClick();
		assertFalse(nameDialog.isShowing());
		File sea = PicturePathProvider.getInstance().getSessionFileWithName("Sea");
		assertFalse(beach.exists());
		assertTrue(new File(sea, "IMG_0.jpg").exists());
		assertEquals(2, db.getNumberOfPicturesInSession(sea.getPath()));
		assertEquals("Sea (2)", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		// After the rename the list reads Sea then City, so row 1 is City.
		clickRow(list, 1);
		manage.findViewById(R.id.deleteSession).performClick();
		dialog(manage).findViewById(R.id.buttonDeleteSession).performClick();
		assertFalse(city.exists());
		assertEquals(0, db.getNumberOfPicturesInSession(city.getPath()));
		assertEquals(1, db.getSessions().length);
		assertEquals(1, list.getAdapter().getCount());

		clickRow(list, 0);
		manage.findViewById(R.id.openSession).performClick();
		// Opening stores the chosen session's path as the gallery selection before
		// ImageGridActivity starts.
		assertEquals(sea.getPath(), XMLsHelper.getInstance(manage).getGallerySelectedSession());
		assertEquals(ImageGridActivity.class.getName(), started(manage));
	}
}
