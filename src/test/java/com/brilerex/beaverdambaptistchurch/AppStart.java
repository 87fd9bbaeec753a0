/*
 * Prints the app's first screen and the services' results as plain text, in two phases. The view
 * tree is printed after the activity has settled, before any service has run, so it shows the
 * screen as it is before network data arrives. Only then does AndroidHost.runStartedServices run
 * and settle the services MainActivity started, and the static results they left are printed.
 */
package com.brilerex.beaverdambaptistchurch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, run by stubs/start.sh against the stub server (not part of the
 * test suite): builds MainActivity, runs the services that it started and prints what a user
 * would see and what each service delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during setup run before the tree is printed.
        AndroidHost.settle();
        System.out.println("== Screen (" + MainActivity.Measuredwidth + " px wide)");
        print(activity.findViewById(android.R.id.content), "");

        AndroidHost.runStartedServices();
        System.out.println("== Sermons");
        // PodcastService's lists are parallel, so each line joins the six lists at one index.
        for (int i = 0; i < PodcastService.titles.size(); i++) {
            System.out.println(PodcastService.titles.get(i) + " | " + PodcastService.series.get(i) + " | "
                    + PodcastService.speaker.get(i) + " | " + PodcastService.dates.get(i) + " | "
                    + PodcastService.lengths.get(i) + " | " + PodcastService.links.get(i));
        }
        System.out.println("== Series and their images");
        for (Object[] series : MainActivity.seriesBitmapArray) {
            // Each entry is [image URL, bitmap, series name]; the identity check against
            // PodcastService.placeholder marks a series whose image was never downloaded.
            Bitmap image = (Bitmap) series[1];
            System.out.println(series[2] + " | " + series[0] + " | " + image.getWidth() + "x" + image.getHeight()
                    + (image == PodcastService.placeholder ? " placeholder" : " downloaded"));
        }
        System.out.println("== Newsletter link: " + MainActivity.mailChimpLink);
        System.out.println("== Photo links: " + PhotoService.links);
        // RENEWAL_FAILED makes MainActivity call finish, and isFinishing reports that.
        System.out.println("== Renewal check: " + (activity.isFinishing()
                ? "refused (RENEWAL_FAILED), the app closed" : "passed, the app is open"));
    }

    static void print(View view, String indent) {
        // Only ids with a nonzero top byte, such as 0x7f0a0012, are looked up by name, because
        // getResourceEntryName throws for no-id (-1) and generated ids, and those print as
        // numbers.
        String id = view.getId() > 0 && (view.getId() >>> 24) != 0
                ? view.getResources().getResourceEntryName(view.getId()) : String.valueOf(view.getId());
        String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // For an image, the name of the resource it was built from replaces any text, and a
            // non-positive id prints nothing.
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            shown = image > 0 ? " " + view.getResources().getResourceEntryName(image) : "";
        }
        // "hidden" also covers views whose ancestor is hidden, because isShown checks the whole
        // parent chain.
        System.out.println(indent + view.getClass().getSimpleName() + " id=" + id + shown + " "
                + view.getWidth() + "x" + view.getHeight() + (view.isShown() ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            // Recurses into each child with two more spaces of indent per level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
