package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;

/** J10 settings, J11 manage sessions, J13 about. */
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
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** A session folder with its pictures and rows, as taking pictures leaves it. */
	static File session(DatabaseHelper db, String name, int pictures) throws Exception {
		File dir = PicturePathProvider.getInstance().getSessionFileWithName(name);
		dir.mkdirs();
		db.addSession(dir.getPath(), new float[] { 200, 400 });
		for (int i = 0; i < pictures; i++) {
			new File(dir, name + i + ".jpg").createNewFile();
			db.addPhotoInfo(name + i + ".jpg", dir.getPath());
		}
		return dir;
	}

	@Test
	public void settingsOpenAboutAndManageSessionsAndBuyRunsThePurchase() {
		SelectActivity select = open(SelectActivity.class);
		select.goToAboutUs(null);
		assertEquals(AboutActivity.class.getName(), started(select));
		select.goToManagement(null);
		assertEquals(ManageSessionsActivity.class.getName(), started(select));

		View buy = select.findViewById(R.id.buyLayout);
		select.goToBuy(null);
		assertEquals("buyButton", AppAnalyticsController.getGaTracker().getLastHit().get("&el"));
		assertFalse(XMLsHelper.getInstance(select).isPremiumUser());
		assertEquals(View.VISIBLE, buy.getVisibility());

		IabHelper.setTestPaidSku(select.getString(R.string.premium_sku));
		select.goToBuy(null);
		assertTrue(XMLsHelper.getInstance(select).isPremiumUser());
		assertEquals(View.GONE, buy.getVisibility());
	}

	@Test
	public void aboutLinksOpenThroughActionView() throws Exception {
		AboutActivity about = open(AboutActivity.class);
		int links = 0;
		for (Method handler : AboutActivity.class.getDeclaredMethods()) {
			if (handler.getName().endsWith("Handler")) {
				handler.invoke(about, (View) null);
				Intent view = shadowOf(about).getNextStartedActivity();
				assertEquals(handler.getName(), Intent.ACTION_VIEW, view.getAction());
				assertNotNull(handler.getName(), view.getData().getScheme());
				if (handler.getName().equals("rateButtonHandler")) {
					assertEquals(about.getString(R.string.rateLink), view.getDataString());
				}
				links++;
			}
		}
		assertEquals(11, links);
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static Dialog dialog(ManageSessionsActivity manage) {
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	@Test
	public void manageSessionsListsSelectsRenamesDeletesAndOpens() throws Exception {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		File beach = session(db, "Beach", 2);
		File city = session(db, "City", 1);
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
		assertTrue(new File(sea, "Beach0.jpg").exists());
		assertEquals(2, db.getNumberOfPicturesInSession(sea.getPath()));
		assertEquals("Sea (2)", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		clickRow(list, 1);
		manage.findViewById(R.id.deleteSession).performClick();
		dialog(manage).findViewById(R.id.buttonDeleteSession).performClick();
		assertFalse(city.exists());
		assertEquals(0, db.getNumberOfPicturesInSession(city.getPath()));
		assertEquals(1, db.getSessions().length);
		assertEquals(1, list.getAdapter().getCount());

		clickRow(list, 0);
		manage.findViewById(R.id.openSession).performClick();
		assertEquals(sea.getPath(), XMLsHelper.getInstance(manage).getGallerySelectedSession());
		assertEquals(ImageGridActivity.class.getName(), started(manage));
	}
}
