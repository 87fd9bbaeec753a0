/*
 * Shows a live-stream page in an embedded WebView, covered by a centred spinner until loading
 * settles, and turns horizontal swipes on that WebView into broadcasts. onCreateView inflates the
 * layout first. onActivityCreated then finds the views through the activity, adds the spinner,
 * scales the swipe threshold to screen density, loads the page and attaches a touch listener and a
 * page client. The touch listener keeps its own x positions. The fragment fields hold the vertical
 * scroll offsets and the static scrolling flag, and together these decide whether a finished
 * gesture was a swipe or a scroll.
 */
package com.brilerex.beaverdambaptistchurch;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LiveStreamFragment extends Fragment implements AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener, View.OnTouchListener {
    View view;
    /**
     * Set when a gesture is cancelled or when the page scrolled more than the limit during it;
     * while true, the finished gesture sends no swipe broadcast. It is static, so every instance
     * shares it and other classes can read it.
     */
    public static boolean scrolling;
    /**
     * Vertical scroll offsets of the WebView, taken at the last up event and the last down event;
     * their difference tells a scroll from a swipe.
     */
    float scrollPosition = 0, oldScroll = 0;
    /**
     * Swipe limits in pixels, scaled from screen density in onActivityCreated.
     */
    int REL_SWIPE_MIN_DISTANCE, REL_SWIPE_MAX_OFF_PATH, REL_SWIPE_THRESHOLD_VELOCITY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.live_stream_fragment, container, false);
        return view;
    }

    public View.OnTouchListener gestureListener;

    /**
     * Views are looked up through the activity rather than the fragment's own view, so the layout
     * inflated in onCreateView must already be in the activity's view tree.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TextView descriptionText = (TextView) getActivity().findViewById(R.id.descriptionText);

        final TextView giveButtonView = (TextView) getActivity().findViewById(R.id.giveButtonTextView);

        final RelativeLayout vimeoCover = (RelativeLayout) getActivity().findViewById(R.id.vimeoCover);
        RelativeLayout mainLayout = (RelativeLayout) getActivity().findViewById(R.id.mainLayout);

        // Uses the Holo dialog theme on API 11 and up, and the older light theme below that, so
        // the spinner follows the platform style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            loadingSpinner = new ProgressBar(contextThemeWrapper);
        } else {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light_NoTitleBar);
            loadingSpinner = new ProgressBar(contextThemeWrapper);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The spinner sits centred over the cover until onPageFinished hides it.
        vimeoCover.addView(loadingSpinner, params);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts density-independent values to pixels as value × dpi / 160, adding 0.5 to round.
        // At 320 dpi, 120 becomes 240.5 and is cut to 240 pixels; at 160 dpi it stays 120.
        REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_MAX_OFF_PATH = (int) (250 * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) (200 * dm.densityDpi / 160.0f + 0.5);

        final WebView webview = (WebView) getActivity().findViewById(R.id.webview);
        webview.loadUrl("https://player.vimeo.com/video/237458358");

        webview.getSettings().setJavaScriptEnabled(true);

        // Returns false for every event except the up event of a detected swipe, so the WebView
        // still receives touches and can scroll; a swipe's up event is consumed.
        webview.setOnTouchListener(new View.OnTouchListener() {
            private int padding = 0;
            private int initialx = 0;
            private int currentx = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each new gesture starts fresh: x positions are reset and the current scroll
                // offset is saved for comparison at the up event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    padding = 0;
                    scrolling = false;
                    initialx = (int) event.getX();
                    currentx = (int) event.getX();
                    oldScroll = webview.getScrollY();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    currentx = (int) event.getX();
                }
                // A cancelled gesture, such as one a parent view takes over, is marked as
                // scrolling so no swipe fires from it.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    scrolling = true;
                    initialx = 0;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollPosition = webview.getScrollY();

                    if (scrolling) {
                        Log.v("Scroll Check", "Was Scrolling");
                    }

                    // A change of more than 20 pixels between down and up counts as a scroll, not a
                    // swipe.
                    float scrollDifference = scrollPosition - oldScroll;
                    if (scrollDifference < 0) {
                        scrollDifference = -scrollDifference;
                    }

                    if (scrollDifference > 20) {
                        scrolling = true;
                    }

                    if (initialx == 0) {
                        Log.v("Returned", "Falsed");

                    }
                    // Left swipe: the finger ended more than the minimum distance left of where it
                    // started. At 160 dpi the minimum is 120, so a down at x=400 and an up at
                    // x=250 (difference 150) broadcasts SWIPED_LEFT.
                    if ((initialx - currentx) > REL_SWIPE_MIN_DISTANCE && !scrolling) {

                        Intent intent = new Intent();
                        intent.setAction("SWIPED_LEFT");
                        getActivity().sendBroadcast(intent);

                        padding = 0;
                        initialx = 0;
                        currentx = 0;
                        return true;
                    }
                    // Mirror case for a right swipe: currentx minus initialx is above the minimum,
                    // for example a move from 100 to 260.
                    if ((-initialx + currentx) > REL_SWIPE_MIN_DISTANCE && !scrolling) {

                        Log.v("Swiped Right", "Media Swiped Right");
                        Intent intent = new Intent();
                        intent.setAction("SWIPED_RIGHT");
                        getActivity().sendBroadcast(intent);

                        padding = 0;
                        initialx = 0;
                        currentx = 0;
                        return true;
                    }
                    if (scrolling) {
                        Log.v("Flipped Scrolling", "Flipped");
                    }

                    // A finished gesture that was not a swipe still clears the positions, so stale
                    // values cannot carry into the next gesture.
                    padding = 0;
                    initialx = 0;
                    currentx = 0;

                }

                return false;
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                try {
                    Log.v("URL", "LOADEDED URL: " + url);
                    // Hides the spinner 2.5 seconds after each page finishes. The task is posted
                    // to the spinner's message queue, so it runs on the UI thread.
                    loadingSpinner.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                loadingSpinner.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.v("Crash Point", "Crasher Point for Calendar");
                            }
                        }
                    }, 2500);
                } catch (Exception e) {


                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link inside this same WebView and returns true, so the system does
                // not hand the URL to another app.
                view.loadUrl(url);
                return true;
            }
        });

    }

    /**
     * Makes the main layout visible again; the activity must contain a view with that id.
     */
    public void checkForActive() {
        RelativeLayout loadingView = (RelativeLayout) getActivity().findViewById(R.id.mainLayout);
        loadingView.setVisibility(View.VISIBLE);

    }

    /**
     * Reuses the back button's own click handler, so calling this behaves exactly like tapping the
     * button.
     */
    public void backIntercepted() {
        Button back = (Button) getActivity().findViewById(R.id.backToSeriesButton);
        back.performClick();
    }

    /**
     * Created in onActivityCreated and read later by the page-finished callback.
     */
    ProgressBar loadingSpinner;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }
}
