/*
 * Runs the app's one screen, where a fragment container swaps between the home tiles and the live
 * stream and a sermon list can cover that container. onCreate saves the display width in a static
 * field, shows HomeFragment, registers one receiver for six actions and then starts four services.
 * The services report back through that receiver and through the static fields below.
 * shownFragment records which fragment is current, so swipes, back presses and touch forwarding
 * each act only in the matching state. The receiver is unregistered in onDestroy.
 */
package com.brilerex.beaverdambaptistchurch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: stores the screen width, shows the home screen, starts the four services and turns
 * the broadcasts of the pages and services into page changes.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Screen width in pixels, which HomeFragment sizes its tiles from.
     */
    public static int Measuredwidth;
    /**
     * Set by MailChimpService; null or "blank" until a newsletter link is known.
     */
    public static String mailChimpLink;
    /**
     * Read by PhotoService: while it is true, the service neither requests the photo page nor
     * broadcasts PHOTO_RETRIEVED, as ServicesTest checks.
     */
    public static boolean loggedIntoTwitterSession;
    /**
     * Set by PodcastService: true when the feed could not be fetched or held no items, false once
     * a feed yielded at least one item.
     */
    public static boolean failedToGetPodcasts;
    /**
     * One entry per series, [image URL, bitmap, series name], filled by PodcastService.
     */
    public static List<Object[]> seriesBitmapArray = new ArrayList<Object[]>();

    /**
     * The fragment that showFragment last placed in defaultContainer; the receiver, onBackPressed
     * and dispatchTouchEvent branch on its type.
     */
    Fragment shownFragment;
    ListView mediaList;
    /**
     * Replaced by a new adapter on every fillMediaList call, so the selected row resets whenever
     * the list is refilled.
     */
    MediaArrayAdapter mediaAdapter;

    /**
     * Uses the actions added to the filter in onCreate; the dynamic receiver runs on the main
     * thread, so it can swap fragments directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each swipe counts only in the matching state: left on home opens the live stream and
            // right on the live stream returns home; in the other state no later branch matches,
            // so it is ignored.
            if (action.equals("SWIPED_LEFT") && shownFragment instanceof HomeFragment) {
                showLiveStream();
            } else if (action.equals("SWIPED_RIGHT") && shownFragment instanceof LiveStreamFragment) {
                showFragment(new HomeFragment());
            } else if (action.equals("HOME_TO_MEDIA")) {
                // The list is rebuilt before it is shown, so it holds whatever PodcastService has
                // finished parsing, and zero rows before that.
                fillMediaList();
                showMediaList(true);
            } else if (action.equals("RSS_RETRIEVED")) {
                // Refills the list even while it is hidden, so a list that is already open updates
                // when the feed arrives.
                fillMediaList();
            } else if (action.equals("HOME_TO_NEWSLETTER")) {
                // Nothing opens until MailChimpService has found a link.
                if (mailChimpLink != null && !mailChimpLink.equals("blank")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mailChimpLink)));
                }
            } else if (action.equals("RENEWAL_FAILED")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        Measuredwidth = size.x;

        mediaList = (ListView) findViewById(R.id.media_list_view);
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row selected and opens its link; position indexes the same array that
                // fillMediaList gave this adapter.
                mediaAdapter.setSelectedPosition(position);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaAdapter.getItem(position).link)));
            }
        });

        // Sets shownFragment before any broadcast can be handled, so the receiver's type checks
        // always see a fragment.
        showFragment(new HomeFragment());

        IntentFilter filter = new IntentFilter();
        filter.addAction("SWIPED_LEFT");
        filter.addAction("SWIPED_RIGHT");
        filter.addAction("HOME_TO_MEDIA");
        filter.addAction("RSS_RETRIEVED");
        filter.addAction("HOME_TO_NEWSLETTER");
        filter.addAction("RENEWAL_FAILED");
        registerReceiver(receiver, filter);

        // Services start only after the receiver is registered, so their RSS_RETRIEVED or
        // RENEWAL_FAILED broadcasts are not missed.
        startService(new Intent(this, PodcastService.class));
        startService(new Intent(this, PhotoService.class));
        startService(new Intent(this, MailChimpService.class));
        startService(new Intent(this, RenewCheckService.class));
    }

    @Override
    protected void onDestroy() {
        // Without this, the finished activity would keep receiving broadcasts; MainActivityTest
        // checks that no receiver is left after destroy.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sermon list, then goes to the live stream's own handler, and only
        // on home falls to the default, which finishes the activity.
        if (mediaList.getVisibility() == View.VISIBLE) {
            showMediaList(false);
        } else if (shownFragment instanceof LiveStreamFragment) {
            ((LiveStreamFragment) shownFragment).backIntercepted();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The tiles take every touch on the home screen, so the home screen's swipe listener is also
     * handed each one here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Forwarding is skipped while the list covers home, so a swipe over the list cannot open
        // the live stream.
        if (shownFragment instanceof HomeFragment && mediaList.getVisibility() != View.VISIBLE) {
            ((HomeFragment) shownFragment).gestureListener.onTouch(shownFragment.getView(), event);
        }
        // The event is still dispatched as usual, so the tiles keep getting their taps.
        return super.dispatchTouchEvent(event);
    }

    void showFragment(Fragment fragment) {
        // executePendingTransactions applies the replace now, so the new fragment's views exist
        // when the caller looks them up next, as showLiveStream does for backToSeriesButton.
        getSupportFragmentManager().beginTransaction().replace(R.id.defaultContainer, fragment).commit();
        getSupportFragmentManager().executePendingTransactions();
        shownFragment = fragment;
    }

    void showLiveStream() {
        LiveStreamFragment liveStream = new LiveStreamFragment();
        showFragment(liveStream);
        liveStream.checkForActive();
        // Found through the activity because the transaction has already run and the live-stream
        // layout is attached.
        findViewById(R.id.backToSeriesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new HomeFragment());
            }
        });
    }

    void showMediaList(boolean show) {
        // The list and the container are set to opposite states, so exactly one of them is
        // visible.
        mediaList.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.defaultContainer).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * One row for each sermon that PodcastService parsed, empty until its parse has finished.
     */
    void fillMediaList() {
        // Index i across titles, speaker, dates, lengths and links is one sermon, so each row
        // reads all five lists at the same index; two parsed sermons give count 2 and two
        // MediaDetails.
        int count = PodcastService.gotAllSermonInfo ? PodcastService.titles.size() : 0;
        MediaDetails[] media = new MediaDetails[count];
        for (int i = 0; i < count; i++) {
            media[i] = new MediaDetails(R.drawable.sermons_icon, (String) PodcastService.titles.get(i),
                    (String) PodcastService.speaker.get(i), (String) PodcastService.dates.get(i),
                    (String) PodcastService.lengths.get(i), (String) PodcastService.links.get(i));
        }
        mediaAdapter = new MediaArrayAdapter(this, R.layout.media_list_view, media);
        mediaList.setAdapter(mediaAdapter);
    }
}
