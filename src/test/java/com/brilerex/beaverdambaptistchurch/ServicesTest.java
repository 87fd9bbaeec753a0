/*
 * Runs each background service on its own against TestServer and checks the broadcasts it sends
 * and the static results it leaves on PodcastService, PhotoService and MainActivity. run starts a
 * service and waits in AndroidHost.settle until its AsyncTasks and posted broadcasts are done, so
 * the asserts see finished state. Because the results are static, tests that run a service twice
 * use this to check what the second run changes or keeps.
 */
package com.brilerex.beaverdambaptistchurch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The key TestServer uses for the podcast feed; nothing is served there until a test puts a
     * page.
     */
    static final String PODCAST = "church.example/podcast/feed.xml";

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    static <T extends Service> ServiceController<T> run(Class<T> service) throws Exception {
        // Starts with flags 0 and startId 1, as the first start of a service would.
        ServiceController<T> controller = Robolectric.buildService(service, new Intent()).create().startCommand(0, 1);
        AndroidHost.settle();
        return controller;
    }

    /**
     * True if any broadcast with this action has been sent since the test began, including one
     * from an earlier run in the same test.
     */
    static boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void podcastFeedIsParsedIndexForIndex() throws Exception {
        // The channel's own title and author are not taken as an item. A title with two "|" keeps
        // its first two parts as title and series, and a title without "|" goes to Stand Alone. A
        // missing author, duration or enclosure, or an unparseable pubDate, becomes N/A, and a
        // missing enclosure gives a fixed fallback link.
        TestServer.put(PODCAST, "<rss><channel><title>Channel</title><itunes:author>Office</itunes:author>"
                + "<item><title>Grace | Romans | Part 2</title><itunes:author>Ann Lee</itunes:author>"
                + "<itunes:duration>38:12</itunes:duration><pubDate>Sun, 05 Mar 2023 10:00:00 +0000</pubDate>"
                + "<enclosure url=\"http://church.example/a.mp3\"/>"
                + "<itunes:summary>Art: http://church.example/romans.png</itunes:summary></item>"
                + "<item><title>Hope | Romans</title><pubDate>yesterday</pubDate>"
                + "<itunes:summary>http://church.example/romans.png</itunes:summary></item>"
                + "<item><title>Thanks</title><itunes:author>Bo Kim</itunes:author>"
                + "<itunes:summary>Notes at http://church.example/notes.pdf</itunes:summary></item></channel></rss>");
        // The served image is the app's own 48 px icon, so the decoded bitmap can be told apart
        // from the placeholder.
        TestServer.pages.put("church.example/romans.png",
                Files.readAllBytes(Paths.get("src/main/res/drawable/sermons_icon.png")));
        run(PodcastService.class);

        assertEquals(Arrays.asList("Grace", "Hope", "Thanks"), PodcastService.titles);
        assertEquals(Arrays.asList("Romans", "Romans", "Stand Alone"), PodcastService.series);
        assertEquals(Arrays.asList("Ann Lee", "N/A", "Bo Kim"), PodcastService.speaker);
        assertEquals(Arrays.asList("Mar 05 2023", "N/A", "N/A"), PodcastService.dates);
        assertEquals(Arrays.asList("38:12", "N/A", "N/A"), PodcastService.lengths);
        assertEquals(Arrays.asList("http://church.example/a.mp3", "http://www.google.com", "http://www.google.com"),
                PodcastService.links);
        assertEquals(Arrays.asList("N/A", "N/A", "http://church.example/notes.pdf"), PodcastService.bibleLink);
        // Each series appears once, in the order first seen: Romans from two items, then Stand
        // Alone.
        assertEquals(Arrays.asList("Romans", "Stand Alone"), PodcastService.listOfSeries);

        List<Object[]> series = MainActivity.seriesBitmapArray;
        assertEquals(2, series.size());
        assertEquals("http://church.example/romans.png", series.get(0)[0]);
        assertEquals("Romans", series.get(0)[2]);
        assertNotSame(PodcastService.placeholder, series.get(0)[1]);
        assertEquals(48, ((Bitmap) series.get(0)[1]).getWidth());
        // Stand Alone has no image URL of its own, so it gets a fixed file name and the shared
        // placeholder bitmap.
        assertEquals("StandAlone.jpg", series.get(1)[0]);
        assertSame(PodcastService.placeholder, series.get(1)[1]);
        // Two items share romans.png, yet it is requested once, so series images are fetched per
        // series, not per item.
        assertEquals(1, TestServer.requests.stream().filter(page -> page.endsWith("romans.png")).count());

        assertFalse(MainActivity.failedToGetPodcasts);
        assertTrue(PodcastService.gotAllSermonInfo);
        assertTrue(broadcast("RSS_RETRIEVED"));
        assertTrue(broadcast("GOT_NEW_RSS_IMAGE"));
    }

    @Test
    public void sermonInfoIsNotCompleteWhileTheFeedIsStillBeingRead() throws Exception {
        // The feed is streamed in two halves, and the connection is held open after the first item
        // until the latch opens, so the test can inspect state in the middle of the parse.
        TestServer.pages.put("church.example/romans.png",
                Files.readAllBytes(Paths.get("src/main/res/drawable/sermons_icon.png")));
        CountDownLatch imageDone = new CountDownLatch(1);
        // This /podcast/ context is more specific than TestServer's "/" route, so it answers the
        // feed; a length of 0 means chunked, which lets the first half reach the client early.
        TestServer.http.createContext("/podcast/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(("<rss><channel><item><title>Grace | Romans</title>"
                        + "<itunes:summary>http://church.example/romans.png</itunes:summary></item>\n").getBytes());
                out.flush();
                imageDone.await(20, TimeUnit.SECONDS);
                out.write("<item><title>Hope | Romans</title></item></channel></rss>".getBytes());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        Robolectric.buildService(PodcastService.class, new Intent()).create().startCommand(0, 1);
        // Polls up to 1000 times at 20 ms, about 20 seconds, for the first series image to be
        // announced.
        for (int wait = 0; wait < 1000 && !broadcast("GOT_NEW_RSS_IMAGE"); wait++) {
            Thread.sleep(20);
        }
        assertTrue(broadcast("GOT_NEW_RSS_IMAGE"));
        // The image broadcast arrives while the feed is still open and gotAllSermonInfo is still
        // false, which is what keeps MainActivity's list empty until the parse ends.
        assertFalse(PodcastService.gotAllSermonInfo);

        imageDone.countDown();
        AndroidHost.settle();
        assertTrue(PodcastService.gotAllSermonInfo);
        assertEquals(Arrays.asList("Grace", "Hope"), PodcastService.titles);
    }

    @Test
    public void emptyOrUnreachablePodcastFeedIsAFailure() throws Exception {
        // With nothing served, the fetch fails and sets failedToGetPodcasts, and RSS_RETRIEVED is
        // still sent.
        run(PodcastService.class);
        assertTrue(MainActivity.failedToGetPodcasts);
        assertTrue(broadcast("RSS_RETRIEVED"));

        TestServer.put(PODCAST, "<rss><channel><item><title>One</title></item></channel></rss>");
        run(PodcastService.class);
        assertFalse(MainActivity.failedToGetPodcasts);
        // A channel with no items is also a failure, and it clears the titles left by the previous
        // run.
        TestServer.put(PODCAST, "<rss><channel><title>Nothing yet</title></channel></rss>");
        run(PodcastService.class);
        assertTrue(MainActivity.failedToGetPodcasts);
        assertTrue(PodcastService.titles.isEmpty());
    }

    @Test
    public void photoLinksPointAtTheSmallSize() throws Exception {
        String photos = "graph.facebook.com/000000000000000/photos";
        TestServer.put(photos, "{\"data\": [{\"source\": \"https://cdn.example/s720x720/a.jpg\"},"
                + " {\"source\": \"https://cdn.example/s2048x2048/b.jpg\"}, {\"source\": \"https://cdn.example/s480x480/c.jpg\"}]}");
        // Set to true, the service neither requests the photo page nor broadcasts.
        MainActivity.loggedIntoTwitterSession = true;
        run(PhotoService.class);
        assertFalse(TestServer.requests.contains(photos));
        assertFalse(broadcast("PHOTO_RETRIEVED"));

        MainActivity.loggedIntoTwitterSession = false;
        run(PhotoService.class);
        // Every size segment is rewritten to s320x320 whatever its dimensions, so s2048x2048/b.jpg
        // becomes s320x320/b.jpg.
        assertEquals(Arrays.asList("https://cdn.example/s320x320/a.jpg", "https://cdn.example/s320x320/b.jpg",
                "https://cdn.example/s320x320/c.jpg"), PhotoService.links);
        assertTrue(broadcast("PHOTO_RETRIEVED"));
    }

    @Test
    public void newsletterLinkIsTheFirstItemsAndSurvivesAFailedFetch() throws Exception {
        String feed = "us5.campaign-archive1.com/feed";
        // The channel's own link is skipped, and the first item's link wins over later ones.
        TestServer.put(feed, "<rss><channel><link>http://news.example/</link>"
                + "<item><title>Dec</title><link>http://news.example/dec</link></item>"
                + "<item><link>http://news.example/nov</link></item></channel></rss>");
        ServiceController<MailChimpService> service = run(MailChimpService.class);
        assertEquals("http://news.example/dec", MainActivity.mailChimpLink);

        // Removing the page makes the next fetch return 404, and the static is cleared so the
        // check shows that the service itself puts the earlier link back.
        TestServer.pages.remove(feed);
        MainActivity.mailChimpLink = null;
        // A second start of the same instance, with startId 2.
        service.startCommand(0, 2);
        AndroidHost.settle();
        assertEquals("http://news.example/dec", MainActivity.mailChimpLink);
    }
}
