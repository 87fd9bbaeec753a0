/*
 * Builds a scrolling home screen of image tiles at run time and places it inside a container found
 * in the host activity. onCreateView only inflates the fragment's layout; onActivityCreated then
 * scales swipe distances to screen density, fills a RelativeLayout with tiles, wraps it in a new
 * ScrollView and attaches that to the container. Tile clicks either send a broadcast whose action
 * names a destination, open a web page, or open an external app by URI, with a store-page prompt
 * when that app is missing; some clicks also log an analytics event first. A touch listener on the
 * tile layout turns horizontal drags into SWIPED_LEFT or SWIPED_RIGHT broadcasts, using the static
 * scrolling flag and the oldScroll and scrollPosition fields to hold back swipes during vertical
 * scrolling.
 */
package com.brilerex.beaverdambaptistchurch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;

/**
 * The swipe handling lives in the anonymous listener stored in gestureListener; the class's own
 * onTouch returns false, so it consumes nothing it receives.
 */
public class HomeFragment extends Fragment implements android.widget.AdapterView.OnItemClickListener, android.media.MediaPlayer.OnCompletionListener, OnTouchListener{

    /**
     * Scroll value taken on ACTION_UP and compared with oldScroll to decide whether the gesture
     * was a scroll.
     */
    float scrollPosition = 0;

    /**
     * Scroll value taken on ACTION_DOWN; an absolute difference from scrollPosition above 20 marks
     * the gesture as scrolling.
     */
    float oldScroll = 0;

    /**
     * The ScrollView built in onActivityCreated; the touch listener reads its scroll offset and
     * layout params, so it must be set before touches arrive.
     */
    ScrollView sv;

    /**
     * Static, so it is shared by every instance of this class; cleared on each ACTION_DOWN, set on
     * ACTION_CANCEL or a large scroll change, and while true no swipe broadcast is sent.
     */
    public static boolean scrolling;

    /**
     * Pixel thresholds scaled from density-independent values in onActivityCreated; of the three,
     * the touch listener compares only REL_SWIPE_MIN_DISTANCE.
     */
    int REL_SWIPE_MIN_DISTANCE;
    int REL_SWIPE_MAX_OFF_PATH;
    int REL_SWIPE_THRESHOLD_VELOCITY;

    @Override
    public void onCompletion(MediaPlayer player) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {



        return false;
    }

    /**
     * The inflated home_fragment layout, kept after onCreateView returns it.
     */
    View view;

    /**
     * Holds the anonymous listener attached to the tile layout, assigned in the same expression
     * that sets it.
     */
    public OnTouchListener gestureListener;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; attaching here as well would give the view a parent too early.
        view = inflater.inflate(R.layout.home_fragment, container, false);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The tile container is found below through getActivity().findViewById, which searches the
        // activity's hierarchy, so the fragment's inflated view must already be attached; that
        // holds by this callback.
        super.onActivityCreated(savedInstanceState);

        /*Get Context*/

        Context context = getActivity();

        /*END Context Get*/


        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts 120 dp to pixels: densityDpi / 160 is the scale, and adding 0.5 before the int
        // cast rounds to nearest; at 480 dpi, 120 * 480 / 160 = 360 px, and at 213 dpi, 159.75 +
        // 0.5 truncates to 160 px.
        REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5);
        // Same conversion for 250 and 200 dp; at 320 dpi they become 500 and 400 px.
        REL_SWIPE_MAX_OFF_PATH = (int) (250 * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) (200 * dm.densityDpi / 160.0f + 0.5);

        /*Screen Size*/
        Point size = new Point();

        WindowManager w = getActivity().getWindowManager();

        // Display.getSize exists only from API level 13, so older devices fall back to the Display
        // width and height getters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            w.getDefaultDisplay().getSize(size);
            int width;
            int height;
            // In landscape the two sizes are swapped so width holds the dimension that is
            // horizontal in portrait; a 1920 by 1080 landscape reading gives width 1080 and height
            // 1920.
            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                width = size.x;
                height = size.y;
            }
            else
            {
                width = size.y;
                height = size.x;
            }
        }
        else
        {
            Display display = w.getDefaultDisplay();
            int width;
            int height;

            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                width = display.getWidth();
                height = display.getHeight();
            }
            else
            {
                width = display.getHeight();
                height = display.getWidth();
            }
        }

        float DP = context.getResources().getDisplayMetrics().density;

        /*END Screen Size*/


        /*Make the Home Tiles*/
        RelativeLayout container2 = (RelativeLayout) getActivity().findViewById(R.id.addToScrollActualMedia);


        // A ScrollView takes a single direct child, so all tiles go into one RelativeLayout that
        // becomes its only child.
        sv = new ScrollView(context);
        LayoutParams LL1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sv.setLayoutParams(LL1);
        sv.setBackgroundColor(Color.TRANSPARENT);
        sv.setVerticalFadingEdgeEnabled(false);

        // WRAP_CONTENT height lets the tile layout grow past the visible area, which is what gives
        // the ScrollView something to scroll.
        RelativeLayout ll2 = new RelativeLayout(context);
        RelativeLayout.LayoutParams ll2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll2.setLayoutParams(ll2Params);
        ll2.setBackgroundColor(Color.TRANSPARENT);


        // Returning true for ACTION_DOWN keeps this layout receiving the rest of the gesture; the
        // ScrollView can still take over a vertical drag, which then reaches this listener as
        // ACTION_CANCEL.
        ll2.setOnTouchListener(gestureListener = new OnTouchListener() {

            private int padding=0;

            // Start x of the gesture and x of the latest move; both are zeroed after each
            // ACTION_UP so the next gesture starts from a clean state.
            private int initialx=0;
            private int currentx=0;

            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // A new gesture clears the scrolling flag and sets currentx equal to initialx,
                    // so a tap with no move measures a distance of zero.
                    padding=0;
                    scrolling = false;
                    initialx=(int) event.getX();
                    currentx=(int) event.getX();

                    // Records the scroll value at the start of the gesture for comparison on
                    // release.
                    oldScroll = sv.getScrollY() / sv.getLayoutParams().height;
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    currentx=(int)event.getX();

                }
                // ACTION_CANCEL arrives when a parent such as the ScrollView takes over the
                // gesture, so the gesture is treated as a scroll and cannot fire a swipe.
                if(event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    scrolling = true;
                    initialx = 0;
                }
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Computed the same way as oldScroll, so the two values are comparable.
                    scrollPosition = sv.getScrollY() / sv.getLayoutParams().height;

                    if(scrolling)
                    {
                        Log.v("Scroll Check", "Was Scrolling");
                    }

                    // The absolute change is compared with 20; for example oldScroll 5 and
                    // scrollPosition 30 give 25, which sets scrolling and blocks both swipe
                    // branches.
                    float positionCheck = scrollPosition - oldScroll;

                    if(positionCheck < 0)
                    {
                        positionCheck = -(positionCheck);
                    }

                    if(positionCheck > 20)
                    {
                        scrolling = true;
                    }

                    if(initialx == 0)
                    {
                        Log.v("Returned", "Falsed");
                    }
                    // A left swipe is leftward travel beyond REL_SWIPE_MIN_DISTANCE; at 480 dpi
                    // the limit is 360 px, so a drag from x 600 to x 200 travels 400 and sends
                    // SWIPED_LEFT. Only the last ACTION_MOVE position counts, not the path
                    // between.
                    if(((initialx-currentx) > REL_SWIPE_MIN_DISTANCE) && scrolling == false)
                    {
                        Intent slidein = new Intent();
                        slidein.setAction("SWIPED_LEFT");
                        getActivity().sendBroadcast(slidein);
                        padding = 0;
                        initialx = 0;
                        currentx = 0;
                        return true;
                    }
                    // Mirror of the left case using currentx minus initialx, so a drag from 200 to
                    // 600 sends SWIPED_RIGHT; both branches clear the x values and return early.
                    if(((-initialx+currentx) > REL_SWIPE_MIN_DISTANCE) && scrolling == false)
                    {
                        Log.v("Swiped Right", "Media Swiped Right");

                        Intent slidein = new Intent();
                        slidein.setAction("SWIPED_RIGHT");
                        getActivity().sendBroadcast(slidein);
                        padding = 0;
                        initialx = 0;
                        currentx = 0;
                        return true;
                    }
                    if(scrolling)
                    {
                        Log.v("Flipped Scrolling", "Flipped");
                    }

                    // Clears the gesture state when neither swipe fired.
                    padding = 0;
                    initialx = 0;
                    currentx = 0;

                }
                // Every action, including ones no branch handles, is reported as consumed.
                return true;
            }
        });

        sv.addView(ll2);

        /*number 1*//*Header*/

        ImageView iv = new ImageView(context);

        // Square tile half of MainActivity.Measuredwidth on each side, so two fit across that
        // width; with 1080 each tile is 540 by 540.
        RelativeLayout.LayoutParams Header = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth/2, MainActivity.Measuredwidth/2);


        // The strip below anchors to this tile through ID 200; the right-hand tile gets no ID
        // because no rule refers to it.
        iv.setId(200);





        iv.setImageResource(R.drawable.mybible_tile);
        iv.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                try
                {
                    // Logged before the install check, so the event is recorded whether the app
                    // opens or the download prompt appears.
                    FlurryAgent.logEvent("Viewed_Youversion");


                    PackageManager manager = getActivity().getPackageManager();
                    try {

                        // getPackageInfo throws NameNotFoundException when the package is not
                        // installed, which sends control to the prompt below; its return value is
                        // not needed.
                        manager.getPackageInfo(
                                "com.sirma.mobile.bible.android", PackageManager.GET_ACTIVITIES);
                        // Opens the installed app through its own URI scheme.
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("youversion://bible"));
                        startActivity(i);
                    } catch (NameNotFoundException e) {


                        //can't find it! Prompt to download.
                        Context contextThemeWrapper;

                        // The Holo dialog theme exists only from API level 11, so older devices
                        // get a plain light theme instead.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar );
                        } else {
                            contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light_NoTitleBar );
                        }

                        // Cancelable, so the back key closes the prompt without opening the store.
                        AlertDialog.Builder ad = new AlertDialog.Builder(contextThemeWrapper);
                        ad.setCancelable(true);
                        ad.setTitle("Download The YouVersion Bible App?");
                        ad.setMessage("Please download the YouVersion Bible App from Google Play. " +
                                "Pressing the Bible Reading button will " +
                                "open directly to the Bible once you have downloaded the app.");
                        ad.setPositiveButton("Download",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();

                                        // Store listing for the same package checked above.
                                        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sirma.mobile.bible.android&hl=en"));
                                        startActivity(i);

                                    }
                                });
                        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });

                        AlertDialog alertDialog = ad.create();
                        alertDialog.show();

                    }
                }
                catch(Exception e)
                {

                }
            }

            ;
        });

        // FIT_XY stretches the image to the exact tile size without keeping its aspect ratio.
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ScaleType.FIT_XY);

        ll2.addView(iv, Header);

        /*number 2*/



        iv = new ImageView(context);

        // Same half-width square, pinned to the right edge so it sits beside tile 200 in the top
        // row.
        Header = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth/2, MainActivity.Measuredwidth/2);

        iv.setImageResource(R.drawable.connectcard_tile);
        iv.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("Viewed_Connect_card");

                // Opens a web form in whichever app handles ACTION_VIEW for an https URI.
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform"));
                startActivity(i);

            }
        });

        iv.setAdjustViewBounds(true);
        iv.setScaleType(ScaleType.FIT_XY);

        Header.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ll2.addView(iv, Header);

        /*number 3*/



        iv = new ImageView(context);

        // Full-width strip whose height keeps a 250 to 1536 ratio; with width 1080, 1080 * 250 =
        // 270000, and integer division by 1536 gives 175 px.
        Header = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth, (MainActivity.Measuredwidth*250)/1536);

        // ID 2000 is the anchor that places the next row of cards below this strip.
        iv.setId(2000);

        iv.setImageResource(R.drawable.weeklymessages_tilestrip);
        iv.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("Viewed_Media");

                // The fragment changes no screen itself; it only broadcasts HOME_TO_MEDIA for
                // whatever receiver listens for that action.
                Intent slidein = new Intent();
                slidein.setAction("HOME_TO_MEDIA");
                getActivity().sendBroadcast(slidein);

            }

            ;
        });

        iv.setAdjustViewBounds(true);

        // Anchored under tile 200 only; the right tile has the same height, so the strip clears
        // the whole top row.
        Header.addRule(RelativeLayout.BELOW, 200);

        iv.setScaleType(ScaleType.FIT_XY);

        ll2.addView(iv, Header);

        /*number 4*/

        RelativeLayout card = new RelativeLayout(context);
        // The click listener sits on the card, and the MATCH_PARENT image inside fills it; ID 201
        // lets card 203 be placed to its right.
        card.setId(201);
        RelativeLayout.LayoutParams cardHeader = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth/2, MainActivity.Measuredwidth/2);
        // Both cards in this row sit below strip 2000.
        cardHeader.addRule(RelativeLayout.BELOW, 2000);
        card.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("Viewed_Sermon_Notes");

                Intent slidein = new Intent();

                slidein.setAction("HOME_TO_NEWSLETTER");

                getActivity().sendBroadcast(slidein);

            }
        });

        iv = new ImageView(context);

        Header = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        iv.setImageResource(R.drawable.sermonnotes_tile);
        iv.setAdjustViewBounds(true);

        iv.setScaleType(ScaleType.FIT_XY);

        card.addView(iv, Header);

        ll2.addView(card, cardHeader);

        /*number 5*/

        card = new RelativeLayout(context);
        card.setId(203);
        cardHeader = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth/2, MainActivity.Measuredwidth/2);
        cardHeader.addRule(RelativeLayout.BELOW, 2000);
        // RIGHT_OF 201 places this card in the right half of the row, beside card 201.
        cardHeader.addRule(RelativeLayout.RIGHT_OF, 201);
        card.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("Viewed_Calendar");

                Intent slidein = new Intent();

                slidein.setAction("HOME_TO_CALENDAR");

                getActivity().sendBroadcast(slidein);

            }
        });

        iv = new ImageView(context);

        Header = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        iv.setImageResource(R.drawable.calendar_tile);
        iv.setAdjustViewBounds(true);

        iv.setScaleType(ScaleType.FIT_XY);

        card.addView(iv, Header);

        ll2.addView(card, cardHeader);

        /*number 6*/

        iv = new ImageView(context);

        // Same 250 to 1536 strip as the one with ID 2000.
        Header = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth, (MainActivity.Measuredwidth*250)/1536);

        iv.setId(2001);

        iv.setImageResource(R.drawable.contact_tilestrip);
        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent slidein = new Intent();

                slidein.setAction("HOME_TO_CONNECT");

                getActivity().sendBroadcast(slidein);

            }
        });

        iv.setAdjustViewBounds(true);

        // Anchored below card 203; card 201 has the same height, so the strip lies under the whole
        // row.
        Header.addRule(RelativeLayout.BELOW, 203);

        iv.setScaleType(ScaleType.FIT_XY);

        ll2.addView(iv, Header);

        /*number 7*/

        card = new RelativeLayout(context);
        // ID 202 is the anchor for card 204's RIGHT_OF rule.
        card.setId(202);
        cardHeader = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth/2, MainActivity.Measuredwidth/2);
        cardHeader.addRule(RelativeLayout.BELOW, 2001);
        card.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                PackageManager manager = getActivity().getPackageManager();
                try {

                    // Same installed-package check as the first tile, here for the playlist app.
                    manager.getPackageInfo(
                            "com.spotify.music", PackageManager.GET_ACTIVITIES);
                    // Opens the playlist directly through the app's URI scheme.
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("spotify://user/EXAMPLE_USER/playlist/EXAMPLE_PLAYLIST"));
                    startActivity(i);
                } catch (NameNotFoundException e) {

                    //can't find it! Prompt to download.
                    Context contextThemeWrapper;

                    // Same theme choice by API level as the first tile's prompt.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar );
                    } else {
                        contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light_NoTitleBar );
                    }

                    AlertDialog.Builder ad = new AlertDialog.Builder(contextThemeWrapper);
                    ad.setCancelable(true);
                    ad.setTitle("You Must Download Spotify To Access The Worship Playlist");
                    ad.setMessage("Once you have downloaded the free Spotify app and set up a free account, this button will allow " +
                            "you to directly access our Worship Playlist. Would you like to view the Spotify app on Google Play so " +
                            "you can download it?");
                    ad.setPositiveButton("View App",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {



                                    // Store listing for the package checked above; the activity is
                                    // started before the dialog is dismissed.
                                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music&hl=en"));
                                    startActivity(i);
                                    dialog.dismiss();

                                }
                            });
                    ad.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    AlertDialog alertDialog = ad.create();
                    alertDialog.show();
                }

            }
        });

        iv = new ImageView(context);

        Header = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        iv.setImageResource(R.drawable.worshipplaylist_tile);
        iv.setAdjustViewBounds(true);

        iv.setScaleType(ScaleType.FIT_XY);

        card.addView(iv, Header);

        ll2.addView(card, cardHeader);

        /*number 8*/

        card = new RelativeLayout(context);
        // ID 204 identifies the last card; no rule in this layout refers to it.
        card.setId(204);
        cardHeader = new RelativeLayout.LayoutParams(MainActivity.Measuredwidth/2, MainActivity.Measuredwidth/2);
        cardHeader.addRule(RelativeLayout.BELOW, 2001);
        card.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent slidein = new Intent();

                slidein.setAction("HOME_TO_GIVE");

                getActivity().sendBroadcast(slidein);

            }
        });
        // Added after the click listener, which is fine because rules take effect only when these
        // params are passed to addView below.
        cardHeader.addRule(RelativeLayout.RIGHT_OF, 202);

        iv = new ImageView(context);

        Header = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        iv.setImageResource(R.drawable.giving_tile);
        iv.setAdjustViewBounds(true);

        iv.setScaleType(ScaleType.FIT_XY);

        card.addView(iv, Header);

        // Last card; only after it does the whole ScrollView go into the activity's container, so
        // the tiles appear together.
        ll2.addView(card, cardHeader);

        /*END Create TILE*/

        container2.addView(sv);

    }

}
