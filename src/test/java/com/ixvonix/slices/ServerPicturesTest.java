/*
 * Runs BrowseActivity and FilterActivity against the stub picture server, which runs as a separate
 * Java process on a free local port. setUp starts that server and waits until it answers. It then
 * replaces the PropertyLoader singleton with one that points at the server, stores a session and
 * builds Browse with Wi-Fi connected. Each test presses Browse's download button and opens the
 * FilterActivity intent that the press starts. It works the option dialogs, then restarts the same
 * Browse instance to check what the pagers received. tearDown kills the server process.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonix.slices.cloud.aws.AmazonClientManager;
import com.ixvonix.slices.cloud.aws.PropertyLoader;
import com.ixvonix.slices.cloud.aws.S3;
import com.ixvonix.slices.model.FilterOption;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DefaultValues;
import com.ixvonix.slices.utils.ViewPagerAdapter;
import com.ixvonix.slices.utils.XMLsHelper;
import com.ixvonix.slices.views.CustomViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Server pictures through Browse and FilterActivity against stubs/picture-server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerPicturesTest {
	/**
	 * The stub server process. errorsShowTheirCode also destroys it partway through, so that later
	 * requests fail.
	 */
	private Process server;
	/**
	 * Chosen in setUp. requestsNameTheirPictureAndCarryTheirFiltersAsUtf8 points it at its own
	 * capture server before calling setProperties.
	 */
	private int port;
	/**
	 * Kept for the whole test, so returnToBrowse restarts the same Browse instance that pressed
	 * download.
	 */
	private ActivityController<BrowseActivity> browse;

	@Before
	public void setUp() throws Exception {
		AppStartTest.reset();
		// The field is static and would otherwise keep a client built in an earlier test.
		BrowseActivity.clientManager = null;
		// Port 0 lets the system pick a free port. The socket closes at the end of the try block,
		// before the server is started on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		startServer();
		setProperties(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		XMLsHelper xml = XMLsHelper.getInstance(RuntimeEnvironment.getApplication());
		xml.savePicPreviewWidth(720);
		xml.savePicPreviewHeight(1200);
		float[] lines = DefaultValues.getInstance().getSliceLinesPosition(Robolectric.buildActivity(android.app.Activity.class).get());
		// The session "Shop" holds one picture read from the stub's top_m1.jpg. It shows up in the
		// pagers as IMG_0.jpg, after the downloaded pictures.
		AppStartTest.session("Shop", lines, Files.readAllBytes(new File("stubs/picture-server/pictures/top_m1.jpg").toPath()));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		browse = Robolectric.buildActivity(BrowseActivity.class).setup();
		// Must come after Browse is built, because it needs that activity's ConnectivityManager.
		setWifi(true);
	}

	/** The device's networks (named, as on a device): WIFI connected or not, MOBILE off. */
	private void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) browse.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Indexed by type constant: TYPE_MOBILE is 0 and TYPE_WIFI is 1, so names[type] gives each
		// network its name.
		String[] names = { "MOBILE", "WIFI" };
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			// Only WIFI can be connected; MOBILE is always reported as disconnected.
			boolean on = connected && type == ConnectivityManager.TYPE_WIFI;
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on);
			// Sets the name that getTypeName returns, set by reflection as a device would report
			// it.
			ReflectionHelpers.setField(info, "mTypeName", names[type]);
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	@After
	public void tearDown() {
		server.destroy();
	}

	private void startServer() throws Exception {
		// Runs PictureServer.java as a single-file source program with the same JDK as the tests,
		// passing the port. Its output is merged and discarded.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/picture-server/PictureServer.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 600 times at 100 ms intervals, about 60 seconds in all. Any HTTP status
		// counts as started; only an IOException, such as a refused connection, keeps it waiting.
		for (int i = 0; i < 600; i++) {
			try {
				((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/FiltersService").openConnection()).getResponseCode();
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("picture server did not start");
	}

	private void setProperties(boolean onLocalhost) {
		Properties properties = new Properties();
		// Host and port with no scheme; useSSL false keeps the requests on plain HTTP.
		properties.setProperty("endpoint", "127.0.0.1:" + port);
		properties.setProperty("useSSL", "false");
		properties.setProperty("isOnLocalhost", String.valueOf(onLocalhost));
		// Replaces the singleton through the Properties constructor, so code that reads properties
		// afterwards sees these values. It must run before the code under test reads them.
		ReflectionHelpers.setStaticField(PropertyLoader.class, "INSTANCE", ReflectionHelpers.callConstructor(PropertyLoader.class,
				ReflectionHelpers.ClassParameter.from(Properties.class, properties)));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of running the main looper's queued tasks, then sleeping 50 ms, about
		// 20 seconds in all. Background work that posts its results to the main thread gets a
		// chance to land each round.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checks once more after the loop, so a timeout fails the test instead of returning
		// quietly.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Presses Browse's download button; returns the FilterActivity intent it starts (null if none). */
	private Intent pressDownload() throws InterruptedException {
		BrowseActivity activity = browse.get();
		View button = activity.findViewById(R.id.loadServerImage);
		// Makes sure the click is handled, whatever clickable state Browse left on the button.
		button.setClickable(true);
		// Records the latest dialog and toast, so a new one of either ends the wait just as a
		// started activity does.
		Dialog before = ShadowDialog.getLatestDialog();
		android.widget.Toast toast = ShadowToast.getLatestToast();
		button.performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != before
				|| ShadowToast.getLatestToast() != toast);
		// Consumes the intent. It is null when the press ended in a toast or a dialog instead.
		return shadowOf(activity).getNextStartedActivity();
	}

	private ActivityController<FilterActivity> openFilters(Intent intent) throws InterruptedException {
		assertEquals(FilterActivity.class.getName(), intent.getComponent().getClassName());
		// Moves Browse into the background as it would be while FilterActivity runs;
		// returnToBrowse restarts it.
		browse.pause().stop();
		ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, intent).setup();
		ListView list = (ListView) filter.get().findViewById(R.id.listViewFilterOptions);
		// Waits until the options are loaded, the activity finishes, or a dialog other than the
		// progress dialog (an error) shows. The progress dialog is left out because it is already
		// showing while the options load.
		waitFor(() -> list.getAdapter() != null || filter.get().isFinishing() || ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		return filter;
	}

	/** The row of the named option (header is row 0), laid out. */
	private static View row(ListView list, String label) {
		// Skips the header rows. getView with a null convertView builds a new row each time, so
		// the label is read from the adapter's current data.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(R.id.textViewOption)).getText().toString())) {
				return row;
			}
		}
		// Fails the test with the label when no row has it.
		throw new AssertionError("no row " + label);
	}

	/** Opens the option's dialog from its row button and returns the dialog's list. */
	private static ListView openOption(ListView list, String label) {
		row(list, label).findViewById(R.id.buttonFilterValues).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView values = (ListView) dialog.findViewById(R.id.filterOptionListView);
		values.measure(0, 0);
		// Gives the dialog's list a measured size of 400 by 2000 pixels so its rows are laid out
		// as on screen.
		values.layout(0, 0, 400, 2000);
		return values;
	}

	private static void click(ListView values, int position) {
		// A null view is passed; the position also serves as the row id.
		values.performItemClick(null, position, position);
	}

	private static boolean[] checked(ListView values) {
		boolean[] result = new boolean[values.getAdapter().getCount()];
		for (int i = 0; i < result.length; i++) {
			View item = values.getAdapter().getView(i, null, values);
			// Each row is rebuilt from the adapter, so the check state reflects the dialog's data
			// and not a stale view.
			result[i] = ((android.widget.CheckBox) item.findViewById(R.id.filterCheck)).isChecked();
		}
		return result;
	}

	private static List<String> paths(CustomViewPager pager) {
		List<String> result = new ArrayList<>();
		ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
		for (int i = 0; i < adapter.getRealCount(); i++) {
			result.add(adapter.getItemAtPosition(i).getImagePath().replaceAll(".*/", ""));
		}
		return result;
	}

	private void returnToBrowse(ActivityController<FilterActivity> filter) {
		// FilterActivity must already have finished itself, through OK or an error, before Browse
		// comes back.
		assertTrue(filter.get().isFinishing());
		filter.pause().stop().destroy();
		browse.restart().resume();
	}

	@Test
	public void downloadsTheChosenPicturesIntoThePagers() throws Exception {
		ActivityController<FilterActivity> filter = openFilters(pressDownload());
		FilterActivity activity = filter.get();
		ListView list = (ListView) activity.findViewById(R.id.listViewFilterOptions);
		// the server's filters less Gender (a radio), each starting at "all"
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("all", ((TextView) row(list, "Season").findViewById(R.id.buttonFilterValues)).getText().toString());
		ListView category = openOption(list, "Category");
		// Position 0 is All, so position 2 picks the second value.
		click(category, 2); // formal
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		((android.widget.RadioButton) activity.findViewById(R.id.radioButtonFemale)).setChecked(true);
		activity.findViewById(R.id.imageViewOk).performClick();
		List<FilterOption> stored = XMLsHelper.getInstance(activity).getFilters();
		// Female gender and the formal category; options left at All are not stored.
		assertEquals(2, stored.size());
		returnToBrowse(filter);

		BrowseActivity browseActivity = browse.get();
		CustomViewPager top = (CustomViewPager) browseActivity.findViewById(R.id.gallery_top);
		CustomViewPager middle = (CustomViewPager) browseActivity.findViewById(R.id.gallery_middle);
		CustomViewPager bottom = (CustomViewPager) browseActivity.findViewById(R.id.gallery_bottom);
		// The download's progress bar is removed from the layout once loading ends.
		waitFor(() -> browseActivity.findViewById(R.id.ProgressBarDownload) == null);
		// female + formal: a whole picture for every pager and a bottom slice, then the session's own
		assertEquals(List.of("whole_f1.jpg", "IMG_0.jpg"), paths(top));
		assertEquals(List.of("whole_f1.jpg", "IMG_0.jpg"), paths(middle));
		assertEquals(List.of("whole_f1.jpg", "bot_f1.jpg", "IMG_0.jpg"), paths(bottom));
		// the pagers' loader downloads the picture and shows it
		assertNotNull(((ImageView) BrowseTest.shown(browseActivity, 0).findViewById(R.id.imageViewTop)).getDrawable());

		// link labels: a product id goes to the Associates service, a web page opens through ACTION_VIEW
		bottom.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		browseActivity.findViewById(R.id.textViewBottom).performClick();
		Intent web = shadowOf(browseActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:" + port + "/pictures/bot_f1.jpg", web.getDataString());
		browseActivity.findViewById(R.id.textViewTop).performClick();
		// The top label holds a product id: no activity is started, and the tracker's last hit
		// label names the slice and the id.
		assertEquals(null, shadowOf(browseActivity).getNextStartedActivity());
		assertEquals("TOP : B0SLICE002", AppAnalyticsController.getGaTracker().getLastHit().get("&el"));
		// back from the web page the downloaded pictures stay
		browse.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("whole_f1.jpg", "bot_f1.jpg", "IMG_0.jpg"), paths(bottom));
	}

	private static String title(Dialog dialog) {
		// String.valueOf turns a missing title into "null", so the comparison fails instead of
		// throwing.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void errorsShowTheirCode() throws Exception {
		setWifi(false);
		// With no connected network the press shows a toast and starts nothing.
		assertEquals(null, pressDownload());
		assertEquals(browse.get().getString(R.string.connect_to_network), ShadowToast.getTextOfLatestToast());
		setWifi(true);
		server.destroy();
		// Waits for the process to exit, so the next requests meet no server.
		server.waitFor();
		// on localhost the credentials pass without a call; the filters then fail with the code
		ActivityController<FilterActivity> filter = openFilters(pressDownload());
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals("Error code [503]", title(error));
		error.findViewById(R.id.infoOkButton).performClick();
		returnToBrowse(filter);
		// off localhost the credentials check fails with the code
		setProperties(false);
		// Off localhost the failure comes before FilterActivity, so no intent is started and the
		// error dialog is shown over Browse.
		assertEquals(null, pressDownload());
		assertEquals("Error code [503]", title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void credentialsOffLocalhostAreVendedAndReusedUntilExpiry() throws Exception {
		setProperties(false);
		SharedPreferences prefs = browse.get().getSharedPreferences("com.ixvonix.slices.aws.Connection", Context.MODE_PRIVATE);
		assertEquals(FilterActivity.class.getName(), pressDownload().getComponent().getClassName());
		// The first press registers the device and fetches credentials into these preferences.
		String accessKey = prefs.getString("accessKey", "");
		// registered, and the AES-wrapped token was opened with the device's key
		assertNotNull(prefs.getString("uid", null));
		assertTrue(accessKey.startsWith("AK") && prefs.getString("securityToken", null) != null);
		assertTrue(Long.parseLong(prefs.getString("expirationDate", "0")) > System.currentTimeMillis());
		assertNotNull(pressDownload());
		// A second press before expiry reuses the stored key.
		assertEquals(accessKey, prefs.getString("accessKey", ""));
		// An expiry of 1 ms after the epoch is long past, so the next press fetches new
		// credentials.
		prefs.edit().putString("expirationDate", "1").commit();
		assertNotNull(pressDownload());
		assertNotEquals(accessKey, prefs.getString("accessKey", ""));
	}

	@Test
	public void filterDialogKeepsTheAllRules() throws Exception {
		ActivityController<FilterActivity> filter = openFilters(pressDownload());
		ListView list = (ListView) filter.get().findViewById(R.id.listViewFilterOptions);
		ListView brand = openOption(list, "Brand"); // all, Acme, Bolt, Cora, Others
		boolean T = true, F = false;
		assertArrayEquals(new boolean[] { T, F, F, F, F }, checked(brand));
		click(brand, 1); // another value drops All
		click(brand, 2);
		assertArrayEquals(new boolean[] { F, T, T, F, F }, checked(brand));
		click(brand, 1); // none left: All again
		click(brand, 2);
		assertArrayEquals(new boolean[] { T, F, F, F, F }, checked(brand));
		// Checking all four values switches back to All and clears them.
		for (int i = 1; i <= 4; i++) { // every value: back to All
			click(brand, i);
		}
		assertArrayEquals(new boolean[] { T, F, F, F, F }, checked(brand));
		click(brand, 3);
		click(brand, 0); // All clears the others, and stays on a second click
		click(brand, 0);
		assertArrayEquals(new boolean[] { T, F, F, F, F }, checked(brand));
		click(brand, 2);
		click(brand, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		// Several chosen values show on the row's button joined by ";".
		assertEquals("Bolt;Cora", ((TextView) row(list, "Brand").findViewById(R.id.buttonFilterValues)).getText().toString());
		filter.get().findViewById(R.id.imageViewOk).performClick();
		// All is not stored; the default gender is
		Map<String, List<String>> stored = new HashMap<>();
		for (FilterOption option : XMLsHelper.getInstance(filter.get()).getFilters()) {
			stored.put(option.getOptionName(), option.getOptionValues());
		}
		assertEquals(Map.of("Gender", List.of("male"), "Brand", List.of("Bolt", "Cora")), stored);
		assertTrue(XMLsHelper.getInstance(filter.get()).canStartDownload());
	}

	@Test
	public void requestsNameTheirPictureAndCarryTheirFiltersAsUtf8() throws Exception {
		SharedPreferences credentials = browse.get().getSharedPreferences("AWScredentials", Context.MODE_PRIVATE);
		// Seeds stored credentials, so the pre-signed URL is built without any request.
		credentials.edit().putString("accessKey", "AK1").putString("secretKey", "secret").putString("securityToken", "token").commit();
		String url = S3.getInstance(browse.get()).getPreSignedURL("top_m1.jpg");
		// The URL path is bucket, then folder, then picture name, followed by the signature query.
		assertTrue(url, url.contains("/demomixme/slices-for-test/top_m1.jpg?"));

		// Port 0 lets the system choose. The handler records the body and answers 500 with no body
		// (-1), since only the request matters here.
		HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-element array, so the handler lambda can hand the body back.
		String[] body = new String[1];
		capture.createContext("/", exchange -> {
			body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		capture.start();
		port = capture.getAddress().getPort();
		setProperties(true);
		ArrayList<FilterOption> filters = new ArrayList<>(List.of(new FilterOption("Brand", List.of("Café"))));
		// Only the request body is checked; what getPhotos does with the 500 response is not.
		new AmazonClientManager(credentials).getPhotos(filters);
		capture.stop(0);
		// The é reads back as the same character only if the body was sent as UTF-8.
		assertTrue(body[0], body[0].contains("\"Café\""));
	}

	@Test
	@Config(qualifiers = "es-w360dp-h640dp-xhdpi")
	public void filtersAreTranslatedButSentInEnglish() throws Exception {
		ActivityController<FilterActivity> filter = openFilters(pressDownload());
		FilterActivity activity = filter.get();
		ListView list = (ListView) activity.findViewById(R.id.listViewFilterOptions);
		// row fails the test if the translated label is missing.
		row(list, "Marca");
		row(list, "Temporada");
		ListView category = openOption(list, "Categoría");
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < category.getAdapter().getCount(); i++) {
			shown.add((String) category.getAdapter().getItem(i));
		}
		assertEquals(List.of("Todos", "Deporte", "Formal", "Informal"), shown);
		// Position 1 is the first value after All ("Deporte").
		click(category, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		((android.widget.RadioButton) activity.findViewById(R.id.radioButtonFemale)).setChecked(true);
		activity.findViewById(R.id.imageViewOk).performClick();
		Map<String, List<String>> stored = new HashMap<>();
		for (FilterOption option : XMLsHelper.getInstance(activity).getFilters()) {
			stored.put(option.getOptionName(), option.getOptionValues());
		}
		// Values chosen in Spanish are stored by their English names.
		assertEquals(Map.of("Gender", List.of("female"), "Category", List.of("sport")), stored);
	}
}
