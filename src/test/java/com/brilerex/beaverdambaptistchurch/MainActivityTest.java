/*
 * Drives MainActivity end to end under Robolectric against TestServer, with a fresh server and
 * activity for each test. Tests tap home tiles by index, swipe by feeding touch events through the
 * activity, and run services through AndroidHost so that network results and broadcasts arrive
 * before the asserts. Each tap is judged by the activity it started, a dialog, or the recorded
 * broadcasts. MainActivity's static fields are not tied to one activity, so setUp resets
 * mailChimpLink to keep an earlier test's link out.
 */
package com.brilerex.beaverdambaptistchurch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two sermons whose titles split at "|" into title and series; only the first has a pubDate,
     * and both have an enclosure URL that becomes the row's link.
     */
    static final String FEED = "<rss><channel><item><title>Grace | Romans</title><itunes:author>Ann Lee</itunes:author>"
            + "<pubDate>Sun, 05 Mar 2023 10:00:00 +0000</pubDate><enclosure url=\"http://church.example/a.mp3\"/></item>"
            + "<item><title>Hope | Romans</title><itunes:author>Bo Kim</itunes:author>"
            + "<enclosure url=\"http://church.example/b.mp3\"/></item></channel></rss>";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        MainActivity.mailChimpLink = null;
        // setup runs create, start and resume; the services it starts are only recorded, not run,
        // until AndroidHost.runStartedServices.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * The tiles sit two levels below addToScrollActualMedia, inside the first child of a
     * ScrollView, so a tile's index is its child position.
     */
    ViewGroup tiles() {
        ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(R.id.addToScrollActualMedia)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    /**
     * Returns the activity the tap started, or null when the tap only showed a dialog or sent a
     * broadcast; idling first lets posted click work finish.
     */
    Intent tap(int tile) {
        tiles().getChildAt(tile).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Every broadcast the app has sent since the test began, in order, with repeats kept.
     */
    List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Home-screen gestures go to the activity's window, as a finger's do; the WebView gets its own. */
    void swipe(View view, int fromX, int toX, int scrollDuring) {
        // Down at fromX, then move and up at toX, all at y 150; scrollDuring scrolls the parent
        // just before the up, which simulates a scroll mixed into the gesture.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            if (action == MotionEvent.ACTION_UP) {
                ((View) view.getParent()).scrollBy(0, scrollDuring);
            }
            // Down time and event time are both 0, so only the x travel matters: 300 to 20 is 280
            // px to the left.
            MotionEvent event = MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? fromX : toX, 150, 0);
            if (view instanceof WebView) {
                view.dispatchTouchEvent(event);
            } else {
                // Going through the activity exercises its dispatchTouchEvent forwarding to the
                // home gesture listener.
                activity.dispatchTouchEvent(event);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * With the app absent, the tap starts nothing and shows a dialog whose positive button opens
     * storeLink; once a package of that name is installed, the same tile opens appLink directly.
     */
    void checkAppTile(int tile, String packageName, String appLink, String storeLink) {
        assertNull(tap(tile));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(storeLink, shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering the package makes the tile's installed check pass on the second tap.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(app);
        Intent opened = tap(tile);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(appLink, opened.getDataString());
    }

    @Test
    public void startShowsEightTilesSizedFromTheScreenWidth() {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, MainActivity.Measuredwidth);
        // Squares are half the width and strips are width*250/1536 high; on a 1080 px screen that
        // gives 540x540 squares and 1080x175 strips (270000/1536 rounded down), so tile 3 starts
        // at 540+175 = 715 and tiles 6 and 7 at 1080+350 = 1430.
        int half = width / 2, strip = width * 250 / 1536;
        int[] lefts = {0, half, 0, 0, half, 0, 0, half};
        int[] tops = {0, 0, half, half + strip, half + strip, width + strip, width + 2 * strip, width + 2 * strip};
        ViewGroup tiles = tiles();
        assertEquals(8, tiles.getChildCount());
        for (int i = 0; i < 8; i++) {
            View tile = tiles.getChildAt(i);
            boolean isStrip = i == 2 || i == 5;
            assertEquals(isStrip ? width : half, tile.getWidth());
            assertEquals(isStrip ? strip : half, tile.getHeight());
            assertEquals(lefts[i], tile.getLeft());
            assertEquals(tops[i], tile.getTop());
        }
    }

    @Test
    public void bibleTileOpensTheAppOrOffersTheDownload() {
        checkAppTile(0, "com.sirma.mobile.bible.android", "youversion://bible",
                "https://play.google.com/store/apps/details?id=com.sirma.mobile.bible.android&hl=en");
    }

    @Test
    public void worshipPlaylistTileOpensThePlaylistOrOffersTheApp() {
        checkAppTile(6, "com.spotify.music", "spotify://user/EXAMPLE_USER/playlist/EXAMPLE_PLAYLIST",
                "https://play.google.com/store/apps/details?id=com.spotify.music&hl=en");
    }

    @Test
    public void connectCardTileOpensTheForm() {
        // Tile 1 opens its web form directly, with no dialog.
        assertEquals("https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform", tap(1).getDataString());
    }

    @Test
    public void calendarContactAndGivingTilesSendTheirBroadcasts() {
        // Tiles 4, 5 and 7 start no activity; they only broadcast.
        assertNull(tap(4));
        assertNull(tap(5));
        assertNull(tap(7));
        assertTrue(broadcasts().containsAll(Arrays.asList("HOME_TO_CALENDAR", "HOME_TO_CONNECT", "HOME_TO_GIVE")));
    }

    @Test
    public void weeklyMessagesTileShowsTheSermonListFromTheFeed() throws Exception {
        // Tile 2 sends HOME_TO_MEDIA; before any service has run, the list shows zero rows and
        // hides the container.
        assertNull(tap(2));
        ListView list = (ListView) activity.findViewById(R.id.media_list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.defaultContainer).getVisibility());

        // The list refreshes when the feed arrives
        TestServer.put("church.example/podcast/feed.xml", FEED);
        // Running the services parses FEED and broadcasts RSS_RETRIEVED, which refills the visible
        // list: two items give two rows.
        AndroidHost.runStartedServices();
        assertEquals(2, list.getAdapter().getCount());
        // Idling lets the ListView lay out its rows so getChildAt can return them.
        shadowOf(getMainLooper()).idle();
        View row = list.getChildAt(1);
        // The title keeps only the text before the first "|", so "Hope | Romans" shows as Hope.
        assertEquals("Hope", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Bo Kim", ((TextView) row.findViewById(R.id.message)).getText().toString());
        // The feed's pubDate is reformatted to month, day and year.
        assertEquals("Mar 05 2023", ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());

        // Row 1 becomes selected and its enclosure URL is opened.
        shadowOf(list).performItemClick(1);
        assertEquals(1, ((MediaArrayAdapter) list.getAdapter()).getSelectedPosition());
        assertEquals("http://church.example/b.mp3", shadowOf(activity).getNextStartedActivity().getDataString());

        // Back with the list visible only hides the list, and the activity stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.defaultContainer).getVisibility());
    }

    @Test
    public void sermonNotesTileOpensTheNewsletterOnceALinkIsKnown() throws Exception {
        // Before MailChimpService runs, mailChimpLink is null and the tap opens nothing; with no
        // feed served the service stores "blank", which the receiver also skips.
        assertNull(tap(3));
        AndroidHost.runStartedServices();
        assertEquals("blank", MainActivity.mailChimpLink);
        assertNull(tap(3));

        TestServer.put("us5.campaign-archive1.com/feed", "<rss><channel><item><link>http://news.example/1</link></item></channel></rss>");
        // Once the feed answers, a new run stores the first item's link and the same tile then
        // opens it.
        Robolectric.buildService(MailChimpService.class).create().startCommand(0, 1);
        AndroidHost.settle();
        assertEquals("http://news.example/1", tap(3).getDataString());
    }

    @Test
    public void swipesMoveBetweenHomeAndLiveStream() {
        ViewGroup tiles = tiles();
        // A tap still opens its tile, and a gesture that also scrolled more than 20 px is no swipe
        swipe(tiles, 50, 50, 0);
        // At x 50, y 150 the touch lands on tile 0, and its dialog shows that the tap reached the
        // tile.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A 100 px scroll goes past the limit, so no SWIPED_LEFT is sent and no WebView appears.
        swipe(tiles, 300, 20, 100);
        assertFalse(broadcasts().contains("SWIPED_LEFT"));
        assertNull(activity.findViewById(R.id.webview));

        // The same travel with no scroll is a left swipe, and SWIPED_LEFT swaps in
        // LiveStreamFragment.
        swipe(tiles, 300, 20, 0);
        WebView webview = (WebView) activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());

        // A right swipe sent to the WebView itself, 20 to 300, returns home with the same number
        // of tiles.
        swipe(webview, 20, 300, 0);
        assertNull(activity.findViewById(R.id.webview));
        assertEquals(tiles.getChildCount(), tiles().getChildCount());
    }

    @Test
    public void liveStreamPlaysTheVideoAndBackReturnsHome() {
        swipe(tiles(), 300, 20, 0);
        WebView webview = (WebView) activity.findViewById(R.id.webview);
        // The live stream loads a fixed video page with JavaScript enabled.
        assertEquals("https://player.vimeo.com/video/237458358", shadowOf(webview).getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadowOf(webview).getWebViewClient();
        View spinner = ((ViewGroup) activity.findViewById(R.id.vimeoCover)).getChildAt(1);
        // After the page finishes, the spinner (second child of vimeoCover) is still visible at
        // 2400 ms and gone by 2500 ms, so it is hidden after a delay in that range.
        client.onPageFinished(webview, "https://player.vimeo.com/video/237458358");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, spinner.getVisibility());

        // The client keeps navigation inside the WebView: it returns true and loads the URL
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://player.vimeo.com/other"));
        assertEquals("https://player.vimeo.com/other", shadowOf(webview).getLastLoadedUrl());

        // A back press on the live stream goes to its own handler, which leads home instead of
        // closing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.webview));
        assertEquals(8, tiles().getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedRenewalClosesTheApp() throws Exception {
        // While no renewal page is served, the check sends no RENEWAL_FAILED and the activity
        // stays open.
        AndroidHost.runStartedServices();
        assertFalse(broadcasts().contains("RENEWAL_FAILED"));
        assertFalse(activity.isFinishing());

        // Served this body, the service broadcasts RENEWAL_FAILED and the activity finishes.
        TestServer.put("vendor.example/info/renew_check.php", "ExampleRenewalToken\n");
        Robolectric.buildService(RenewCheckService.class).create().startCommand(0, 1);
        AndroidHost.settle();
        assertTrue(activity.isFinishing());
        // Destroying runs onDestroy, which has to unregister the receiver so that none is left.
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
