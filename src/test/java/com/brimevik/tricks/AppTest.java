/*
 * Drives the app end to end under Robolectric. Tests start TabController, move between tabs and
 * the activities those tabs start, and check rows, images, alerts and database contents. Before
 * each test, the stub lesson files are copied to a new temp folder, which a LessonServer serves
 * through the JVM's HTTP proxy settings. A test changes what the app downloads by moving, deleting
 * or rewriting files in that folder. AsyncTask work runs on an inline executor, and posted
 * main-thread work runs only when idle() drains the main looper, so tests call idle() before
 * asserting.
 */
package com.brimevik.tricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubs.LessonServer;

/**
 * Runs each job from the app's start, TabController, with the lesson server's stand-in serving a
 * copy of stubs/lessons that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A fresh copy for each test, so a test's deletions and edits do not reach the next test.
	 */
	private Path lessons;
	private LessonServer server;

	@Before
	public void startLessonServer() throws Exception {
		lessons = Files.createTempDirectory("lessons");
		Path source = Paths.get("stubs/lessons");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields the root first and each directory before its contents, so
			// directories are created before their files are copied. The root maps to lessons
			// itself, which already exists, so REPLACE_EXISTING is needed.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, lessons.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = new LessonServer(lessons.toFile());
		// Whatever host the app's URLs name, requests go to the local server, which serves the
		// part of the path after "/android/".
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@After
	public void stopLessonServer() {
		// Frees the server's port after each test.
		server.stop();
	}

	@Test
	public void bundledDatabaseIsCopiedOnFirstStartAndNewVersionAndFailedCopyIsAnError() {
		startApp();
		DbOpenHelper helper = new DbOpenHelper(app);
		helper.getWritableDatabase().execSQL("UPDATE lesson_category SET name='Changed' WHERE ident=21");
		helper.close();
		// With an unchanged stored version, createDataBase leaves the existing file alone, so the
		// edited name survives.
		helper.createDataBase();
		assertEquals("Changed", categoryName(helper));

		// A stored version code of 99 makes createDataBase copy the bundled file again, which
		// undoes the edit.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("currentDBVersionCode", 99).commit();
		helper.createDataBase();
		assertEquals("Chemistry", categoryName(helper));

		File file = app.getDatabasePath(Utils.checkExternalMedia() ? "dataex.sqlite" : "data.sqlite");
		assertTrue(file.delete());
		// A directory at the database path makes the next copy fail with an Error.
		assertTrue(file.mkdir());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("currentDBVersionCode", 99).commit();
		try {
			helper.createDataBase();
			fail();
		} catch (Error expected) {
			assertTrue(expected.getMessage().startsWith("Error copying database"));
		}
	}

	@Test
	public void categoriesListShowsFixedRowsThenActiveCategoriesWithItems() {
		ListView list = ((CategoriesList) tab(startApp(), "categories")).getListView();
		// Two fixed rows come first, then one row per category; the second line is the category's
		// lesson count, and 2 for ident 21 matches the two lessons listed later.
		assertEquals(4, list.getChildCount());
		assertRow(list.getChildAt(0), R.drawable.get_more_apps_icon, "Get more apps", "");
		assertRow(list.getChildAt(1), R.drawable.icon_256, "Get more lessons", "");
		assertRow(list.getChildAt(2), R.drawable.cat_21_icon, "Chemistry", "2");
		assertRow(list.getChildAt(3), R.drawable.cat_22_icon, "Physics", "1");
	}

	@Test
	public void firstRowOpensMarketOrWebStoreWhenNoAppHandlesIt() {
		ListView list = ((CategoriesList) tab(startApp(), "categories")).getListView();
		click(list, 0);
		assertEquals("market://developer?id=SampleStudio", nextStarted().getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=SampleStudio"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// Once activities are checked, starting the market intent finds no handler and fails, so
		// the web intent, which now has a registered browser, is started instead.
		shadowOf(app).checkActivities(true);
		click(list, 0);
		assertEquals(web.getDataString(), nextStarted().getDataString());
	}

	@Test
	public void secondRowSwitchesToDownloadTab() {
		TabController host = startApp();
		click(((CategoriesList) tab(host, "categories")).getListView(), 1);
		assertEquals(1, host.getTabHost().getCurrentTab());
	}

	@Test
	public void categoryOpensItsLessonsAndDownloadMoreSwitchesToDownloadTab() {
		TabController host = startApp();
		CategoriesList categories = tab(host, "categories");
		click(categories.getListView(), 2);
		Intent opened = nextStarted();
		assertEquals(LesonsList.class.getName(), opened.getComponent().getClassName());
		assertEquals(21, opened.getIntExtra("ident", 0));

		LesonsList lesons = Robolectric.buildActivity(LesonsList.class, opened).setup().get();
		ListView list = lesons.getListView();
		// The lesson rows appear only after the main looper runs its posted work.
		idle();
		assertEquals(2, list.getChildCount());
		assertRow(list.getChildAt(0), R.drawable.i_4000727_icon, "Dancing raisins", "Raisins rise and sink in soda water.");
		assertRow(list.getChildAt(1), R.drawable.i_4000731_icon, "Egg in a bottle", "Air pressure pushes an egg into a bottle.");

		// A result without the download extra keeps the host on tab 0.
		categories.onActivityResult(0, Activity.RESULT_OK, new Intent());
		assertEquals(0, host.getTabHost().getCurrentTab());

		lesons.findViewById(R.id.button_download_more).performClick();
		assertTrue(lesons.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lesons).getResultCode());
		categories.onActivityResult(0, Activity.RESULT_OK, shadowOf(lesons).getResultIntent());
		assertEquals(1, host.getTabHost().getCurrentTab());
	}

	@Test
	public void lessonShowsItsActiveStepsInOrderThenCloses() {
		LesonStep step = openLesson(21, 1);
		// Drawable names follow i_ident_step_frames, so step 2 of lesson 4000731 with 6 frames is
		// i_4000731_2_6.
		String[] images = { "i_4000731_1_1", "i_4000731_2_6", "i_4000731_3_3", "i_4000731_4_5", "i_4000731_5_1" };
		for (int i = 0; i < images.length; i++) {
			assertEquals("Egg in a bottle", text(step.getWindow().getDecorView(), R.id.title));
			assertEquals((i + 1) + "/5", text(step.getWindow().getDecorView(), R.id.steps_counter));
			assertEquals(app.getResources().getIdentifier(images[i], "drawable", app.getPackageName()),
					shadowOf(((ImageView) step.findViewById(R.id.tech_img)).getDrawable()).getCreatedFromResId());
			assertFalse(step.isFinishing());
			step.findViewById(R.id.next).performClick();
		}
		assertTrue(step.isFinishing());

		// A base lesson in category 22 draws its first step from a drawable, not from a cached
		// file.
		step = openLesson(22, 0);
		assertEquals("Balloon skewer", text(step.getWindow().getDecorView(), R.id.title));
		assertEquals("1/3", text(step.getWindow().getDecorView(), R.id.steps_counter));
		assertEquals("Blow up a balloon.", text(step.getWindow().getDecorView(), R.id.description));
		assertEquals(R.drawable.i_4000750_1_1,
				shadowOf(((ImageView) step.findViewById(R.id.tech_img)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void downloadTabOfflineShowsAlert() {
		// With no active network, isOnline returns false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TabController host = startApp();
		host.getTabHost().setCurrentTab(1);
		idle();
		assertEquals("Internet connection is not available.", latestAlertTitle());
	}

	@Test
	public void downloadTabListsItemsAndStoresAClickedLesson() throws Exception {
		ListView list = openDownloadTab(startApp());
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Floating paper clip", text(row, R.id.firstLine));
		assertEquals("Water's skin holds up a paper clip.", text(row, R.id.secondLine));
		assertEquals("cache_4000800_icon.jpeg", imageFile(row, R.id.icon));
		// The state icon shows that row 0 is not stored yet and row 1 is already stored.
		assertEquals(R.drawable.add, state(row));
		assertEquals(R.drawable.accept, state(list.getChildAt(1)));

		click(list, 0);
		assertEquals(R.drawable.accept, state(row));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.progressBar).getVisibility());
		SQLiteDatabase db = new DbOpenHelper(app).getReadableDatabase();
		assertEquals("2", query(db, "SELECT items_count FROM lesson_category WHERE ident=22"));
		assertEquals("2", query(db, "SELECT count(*) FROM lesson_step s JOIN lesson_item i ON s.item_id=i.id WHERE i.ident=4000800"));
		// Frames add up across steps: the steps have 1 and 3 frames, which gives 4 rows.
		assertEquals("4", query(db, "SELECT count(*) FROM lesson_frame f JOIN lesson_item i ON f.item_id=i.id WHERE i.ident=4000800"));
		db.close();

		Intent intent = new Intent(app, LesonsList.class).putExtra("ident", 22);
		ListView lesons = Robolectric.buildActivity(LesonsList.class, intent).setup().get().getListView();
		idle();
		// The downloaded lesson now shows as the second row of its category, with its cached icon.
		assertEquals("Floating paper clip", text(lesons.getChildAt(1), R.id.firstLine));
		assertEquals("cache_4000800_icon.jpeg", imageFile(lesons.getChildAt(1), R.id.icon));
		LesonStep step = openLesson(22, 1);
		assertEquals("1/2", text(step.getWindow().getDecorView(), R.id.steps_counter));
		// Cached step images are named cache_ident_step_frames.jpeg.
		assertEquals("cache_4000800_1_1.jpeg", imageFile(step.getWindow().getDecorView(), R.id.tech_img));
		step.findViewById(R.id.next).performClick();
		assertEquals("cache_4000800_2_3.jpeg", imageFile(step.getWindow().getDecorView(), R.id.tech_img));

		// A recent complete batch of icons is not fetched again, and stored items ignore clicks.
		Files.delete(lessons.resolve("icons/4000800.jpeg"));
		// The icon file is gone, yet no alert appears, which shows the icons were not fetched
		// again.
		list = openDownloadTab(startApp());
		assertEquals(R.drawable.accept, state(list.getChildAt(0)));
		click(list, 0);
		assertEquals(R.drawable.accept, state(list.getChildAt(0)));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void failedListOrIconDownloadShowsAlertAndListIsTriedAgainOnResume() throws Exception {
		Path list = lessons.resolve("list.xml");
		// The list is moved aside rather than deleted, so it can be put back later in the test.
		Path saved = Files.move(list, lessons.resolve("list.saved"));
		Files.delete(lessons.resolve("icons/4000727.jpeg"));
		TabController host = startApp();
		host.getTabHost().setCurrentTab(1);
		idle();
		assertEquals("Can not download items list.", latestAlertTitle());

		Files.move(saved, list);
		// Leaving the tab and returning resumes Download, which fetches the list again.
		host.getTabHost().setCurrentTab(0);
		host.getTabHost().setCurrentTab(1);
		idle();
		assertEquals("Can not download items images.", latestAlertTitle());

		// The icon fails again: that batch is not recorded as complete.
		host.getTabHost().setCurrentTab(0);
		host.getTabHost().setCurrentTab(1);
		idle();
		assertEquals(0, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getLong("lastItemsListImagesDownloaded", 0));
	}

	@Test
	public void failedLessonDownloadShowsWarningAndCanBeTriedAgain() throws Exception {
		Path details = lessons.resolve("details/ident/4000800.xml");
		// The original details are kept so they can be written back after the failure.
		String xml = new String(Files.readAllBytes(details), "UTF-8");
		ListView list = openDownloadTab(startApp());
		View row = list.getChildAt(0);

		// The details fail while the row is reused for another item: the row keeps that item's
		// state, and the failed item shows warning when drawn again.
		Files.delete(details);
		// There is no idle() between the click and the rebinding, so the failure is handled only
		// after the row already shows item 1.
		list.performItemClick(row, 0, 0);
		list.getAdapter().getView(1, row, list);
		idle();
		assertEquals(R.drawable.accept, state(row));
		list.getAdapter().getView(0, row, list);
		assertEquals(R.drawable.warning, state(row));

		Files.write(details, xml.getBytes("UTF-8"));
		// A missing step image still leaves the item marked with a warning.
		Files.delete(lessons.resolve("images/cache_4000800_2_3.jpeg"));
		click(list, 0);
		assertEquals(R.drawable.warning, state(row));

		// An image name that climbs out of the images folder fails the download and writes nothing
		// outside that folder.
		Files.write(details, xml.replace("image=\"cache_4000800_1_1.jpeg\"", "image=\"../outside.jpeg\"").getBytes("UTF-8"));
		click(list, 0);
		assertEquals(R.drawable.warning, state(row));
		assertFalse(new File(Utils.getStoragePath() + app.getPackageName() + "/outside.jpeg").exists());
		SQLiteDatabase db = new DbOpenHelper(app).getReadableDatabase();
		// No lesson_item row means nothing of the failed lesson was stored.
		assertEquals("0", query(db, "SELECT count(*) FROM lesson_item WHERE ident=4000800"));
		db.close();
	}

	/**
	 * setup runs create, start and resume; idle then runs the work they posted.
	 */
	private TabController startApp() {
		TabController host = Robolectric.buildActivity(TabController.class).setup().get();
		idle();
		return host;
	}

	/** The host sets a tab activity's parent only when told. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T tab(TabController host, String tag) {
		// Activities started by the tab host are looked up by their tab tags.
		Activity child = host.getLocalActivityManager().getActivity(tag);
		shadowOf(child).setParent(host);
		return (T) child;
	}

	private ListView openDownloadTab(TabController host) {
		host.getTabHost().setCurrentTab(1);
		idle();
		return (ListView) tab(host, "download").findViewById(R.id.items_list);
	}

	private LesonStep openLesson(int category, int position) {
		Intent intent = new Intent(app, LesonsList.class).putExtra("ident", category);
		// position is the row in that category's lesson list, in the list's own order.
		ListView list = Robolectric.buildActivity(LesonsList.class, intent).setup().get().getListView();
		idle();
		click(list, position);
		// Builds the LesonStep screen from the intent that the lesson row started.
		return Robolectric.buildActivity(LesonStep.class, nextStarted()).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(ListView list, int position) {
		// The child view is indexed from the first visible row, while position is the adapter
		// position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	private Intent nextStarted() {
		// Robolectric removes the returned intent from its queue, so each call yields the next
		// started activity.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String latestAlertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert must still be showing, or the test fails before its title is read.
		assertTrue(alert.isShowing());
		return shadowOf(alert).getTitle().toString();
	}

	private static void assertRow(View row, int icon, String firstLine, String secondLine) {
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(firstLine, text(row, R.id.firstLine));
		assertEquals(secondLine, text(row, R.id.secondLine));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int state(View row) {
		// The button's background resource id stands for the row's state, such as add, accept or
		// warning.
		return shadowOf(row.findViewById(R.id.button).getBackground()).getCreatedFromResId();
	}

	/** The name of the cached file an image view shows; the file must be there. */
	private static String imageFile(View view, int id) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable();
		// The bitmap records the file it was decoded from, and only that file's name is returned.
		File file = new File(shadowOf(drawable.getBitmap()).getCreatedFromPath());
		assertTrue(file.length() > 0);
		return file.getName();
	}

	private static String categoryName(DbOpenHelper helper) {
		String name = query(helper.getReadableDatabase(), "SELECT name FROM lesson_category WHERE ident=21");
		// The helper is closed after each read, so the next createDataBase or read opens the
		// database again.
		helper.close();
		return name;
	}

	private static String query(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		// Only the first column of the first row is read, so count(*) results come back as text
		// such as "2".
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}
}
