/*
 * Fetches a podcast RSS feed, parses every item into static lists indexed by item order, and fills
 * MainActivity.seriesBitmapArray with one entry per distinct series. onStartCommand starts
 * DoBackgroundTask. At each closing item tag, its doInBackground appends the values gathered from
 * that item's inner tags, pads lists that fell short and launches a DownloadImageTask for each new
 * series. DownloadImage swaps a series' placeholder bitmap for the downloaded one and broadcasts
 * GOT_NEW_RSS_IMAGE. onPostExecute sets gotAllSermonInfo, broadcasts RSS_RETRIEVED and stops the
 * service. The instance fields ending in Here, and the sermon fields, carry each item's values
 * from its inner tags to its closing tag.
 */
package com.brilerex.beaverdambaptistchurch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastService extends Service {

    /**
     * Indexed by item order: padding at each closing item tag tops up descriptions, lengths,
     * dates, links, series, speaker and vimeoLink when they are shorter than titles, so index i
     * lines up across them.
     */
    public static List titles;
    public static List descriptions;
    public static List lengths;
    public static List dates;
    public static List links;
    public static List vimeoLink;
    public static List bibleLink;
    public static List series;
    public static List speaker;
    public static List seriesImage;
    /**
     * Distinct series names in first-seen order; its size is checked against maxSeries whenever an
     * item opens.
     */
    public static List listOfSeries;
    /**
     * Decoded at the start of each fetch and stored in each new series entry until that series'
     * own image replaces it.
     */
    public static Bitmap placeholder;


    public static Context context;
    /**
     * Raised once per image task started and lowered at the end of every DownloadImage call.
     */
    int podcastPicCountdown = 0;
    /**
     * False while a fetch is parsing; set to true in onPostExecute just before RSS_RETRIEVED is
     * broadcast.
     */
    public static boolean gotAllSermonInfo;
    /**
     * Parsing stops when an item opens while listOfSeries already holds more than 99 names, that
     * is, 100 or more.
     */
    int maxSeries = 99;

    DateFormat df1, df2;

    /**
     * Per-item values: default values hold until an inner tag overrides them, and they are reset
     * at each closing item tag.
     */
    String seriesNameHere = "Stand Alone";
    String seriesImageHere = "StandAlone.jpg";
    String sermonNotes = "N/A";
    String sermonVideo = "N/A";
    String sermonDescription = "N/A";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("Starting Service", "Starting Podcast Servie");
        // From API 11, plain execute() runs tasks one at a time, so the pool executor keeps this
        // task and the image tasks it launches from waiting on each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new DoBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"http://church.example/podcast/feed.xml");
        } else {
            new DoBackgroundTask().execute("http://church.example/podcast/feed.xml");

        }

        return START_STICKY;
    }


    /**
     * Returns the response stream only for HTTP 200 and null for any other status; throws
     * IOException for non-HTTP URLs or when connecting fails.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException
    {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception ex)
        {
            Log.d("Networking", ex.getLocalizedMessage());
            throw new IOException("Error connection");
        }
        return in;
    }

    private class DoBackgroundTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {

            // New lists on each run, so code still holding references from a previous fetch keeps
            // the old data.
            titles = new ArrayList();
            links = new ArrayList();
            descriptions = new ArrayList();
            lengths = new ArrayList();
            dates = new ArrayList();
            series = new ArrayList();
            seriesImage = new ArrayList();
            speaker = new ArrayList();
            vimeoLink = new ArrayList();
            bibleLink = new ArrayList();
            listOfSeries = new ArrayList();

            Log.v("Setting Sermon", "Setting Sermon to False");
            gotAllSermonInfo=false;

                placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.beaver_dam_placeholder);


                // Emptied before parsing so series entries from an earlier fetch do not remain.
                MainActivity.seriesBitmapArray.clear();

            InputStream feed = null;
            try {


                URL sourceUrl = new URL(urls[0]);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser parser = factory.newPullParser();
                // The stream is kept in feed so the finally block can close it on every exit path.
                parser.setInput(feed = sourceUrl.openConnection()
                        .getInputStream(), "UTF-8");
                int eventType = parser.getEventType();
                // True only between an opening and closing item tag, so channel-level title,
                // author, summary and date tags are ignored.
                boolean itemTagReached = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {

                        if (parser.getName().equalsIgnoreCase("item")) {
                            itemTagReached = true;
                            // This early return still runs the finally block, but it skips setting
                            // failedToGetPodcasts below; the lists keep the items parsed so far.
                            if (listOfSeries.size() > maxSeries) {
                                return "nothing";
                            }

                        } else if (parser.getName().equalsIgnoreCase("title")) {

                            if (itemTagReached) {

                                // Titles look like "Sermon title | Series name"
                                String[] parts = parser.nextText().split(" \\| ");

                                // Example: "Grace Abounds | Romans" yields title "Grace Abounds"
                                // and series "Romans"; a title without " | " is kept whole and the
                                // series falls back to "Stand Alone".
                                titles.add(parts[0]);
                                if (parts.length > 1) {
                                    seriesNameHere = parts[1];
                                } else {
                                    seriesNameHere = "Stand Alone";
                                }

                            }

                        } else if (parser.getName().equalsIgnoreCase(
                                "itunes:duration")) {

                            if (itemTagReached) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag.
                                lengths.add(parser.nextText());
                            }

                        } else if (parser.getName().equalsIgnoreCase(
                                "itunes:author")) {

                            if (itemTagReached) {

                                speaker.add(parser.nextText());
                            }

                        } else if (parser.getName().equalsIgnoreCase(
                                "itunes:summary")) {

                            if (itemTagReached) {
                                String thisSummary = parser.nextText();


                                String picTitle ="";

                                // Each match overwrites seriesImageHere, so the last match wins.
                                // Because .* is greedy and stops only at a line break, one match
                                // spans from the first http URL to the last .png or .jpg on that
                                // line.
                                String regex = "https?:\\/\\/.*\\.(?:png|jpg)";
                                Matcher m = Pattern.compile(regex).matcher(thisSummary);
                                while (m.find()) {
                                    picTitle = m.group(0);


                                    Log.v("Got Series Image URL", "Got Series Image URL: "+picTitle);
                                    seriesImageHere = picTitle;
                                }




                                // Broad URL pattern. A match becomes the notes link only when
                                // picTitle holds neither jpg nor png, meaning no image URL was
                                // found in this summary, and the last such match wins. If an image
                                // was found, sermonNotes stays "N/A".
                                regex = "(?i)\\b((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?\u00c7\u00c8\u00d2\u00d3\u00d4\u00d5]))";
                                m = Pattern.compile(regex).matcher(thisSummary);
                                while (m.find()) {
                                    String url= m.group(0);

                                    Log.v("Got Event URL","Got Event URL: "+url);

                                    if (!picTitle.contains("jpg")&&!picTitle.contains("png")) {
                                        sermonNotes = url;
                                    }

                                }

                            }
                        } else if (parser.getName().equalsIgnoreCase("pubDate")) {

                            if (itemTagReached) {
                                try {

                                    // Rewrites a timestamp like "EEE, dd MMM yyyy HH:mm:ss ZZZZ"
                                    // as "MMM dd yyyy". On a parse failure nothing is added here,
                                    // and the padding at the item's end fills in "N/A".
                                    df1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ");
                                    df2 = new SimpleDateFormat("MMM dd yyyy");

                                    Date tempDate = df1.parse(parser.nextText());


                                    dates.add(df2.format(tempDate));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                }

                            }


                        } else if (parser.getName().equalsIgnoreCase(
                                "enclosure")) {
                            if (itemTagReached) {
                                // Takes the enclosure's url attribute, which the parser returns as
                                // null when it is absent.
                                links.add(parser.getAttributeValue(null, "url"));

                            }

                        }

                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Closing an item commits the carried values; these four lists get one
                        // entry per item whether or not a title was seen.
                        if (parser.getName().equalsIgnoreCase("item")) {
                            descriptions.add(sermonDescription);
                            vimeoLink.add(sermonVideo);
                            bibleLink.add(sermonNotes);
                            series.add(seriesNameHere);

                            boolean foundSeries = false;

                            // Linear scan with equals, so series names must match exactly,
                            // including case.
                            for (int seriesInArray = 0; seriesInArray < listOfSeries.size(); seriesInArray++) {

                                if(listOfSeries.get(seriesInArray).equals(seriesNameHere))
                                {
                                    foundSeries = true;
                                }

                            }

                            if (!foundSeries) {

                                Log.v("And we'll add new series", "Series: "+seriesNameHere+" with an image which is: "+seriesImageHere);
                                // Only the first item of a series decides its image URL. The entry
                                // holds {image URL, placeholder bitmap, series name}, and
                                // DownloadImage later replaces the bitmap.
                                listOfSeries.add(seriesNameHere);

                                Object[] seriesBitmapLink = new Object[3];
                                seriesBitmapLink[0] = seriesImageHere;
                                seriesBitmapLink[1] = placeholder;
                                seriesBitmapLink[2] = seriesNameHere;
                                MainActivity.seriesBitmapArray.add(seriesBitmapLink);

                                podcastPicCountdown++;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, seriesImageHere);
                                } else {
                                    new DownloadImageTask().execute(seriesImageHere);
                                }

                            }


                            // Resetting after the adds above means the next item starts from the
                            // defaults and never inherits this item's series, notes or image.
                            sermonDescription = "N/A";

                            seriesNameHere = "Stand Alone";
                            sermonVideo = "N/A";

                            sermonNotes = "N/A";
                            seriesImageHere = "StandAlone.jpg";

                            // Pad the lists so each item keeps an entry at the same index
                            if (descriptions.size() < titles.size()) {
                                descriptions.add("");
                            }
                            // Each list is topped up by at most one entry per item. For example,
                            // an item without itunes:duration leaves lengths one short of titles,
                            // so "N/A" fills that item's slot.
                            if (lengths.size() < titles.size()) {
                                lengths.add("N/A");
                            }
                            if (dates.size() < titles.size()) {
                                dates.add("N/A");

                            }
                            if (links.size() < titles.size()) {
                                // A fixed web address fills the slot when an item had no enclosure
                                // tag.
                                links.add("http://www.google.com");

                            }
                            if (series.size() < titles.size()) {
                                series.add("N/A");

                            }
                            if (speaker.size() < titles.size()) {
                                speaker.add("N/A");

                            }
                            if (vimeoLink.size() < titles.size()) {
                                vimeoLink.add("N/A");
                            }
                            // Cleared so tags between items are ignored until the next item opens.
                            itemTagReached = false;
                        }

                    }

                    eventType = parser.next();

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (feed != null) feed.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // Also true after a network or parse exception, since such a failure leaves titles
            // empty or partial.
            if (titles.size()<1)
                MainActivity.failedToGetPodcasts=true;
            else MainActivity.failedToGetPodcasts=false;

            return titles.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            try {



                // Set before broadcasting so receivers see the flag already true; image tasks may
                // still be running at this point.
                gotAllSermonInfo=true;
                Intent intent = new Intent();
                intent.setAction("RSS_RETRIEVED");
                getBaseContext().sendBroadcast(intent);

                Log.v("Series Count", "Series: "+series.size());
            }catch (Exception e){
                e.printStackTrace();
            }

            stopSelf();
        }

    }

    /**
     * Downloads each given URL in turn on a worker thread, but returns at the first one containing
     * StandAlone.jpg, so the default image is never fetched.
     */
    private class DownloadImageTask extends AsyncTask<String, Bitmap, String> {
        protected String doInBackground(String... seriesPics) {

            for(int i=0;i<seriesPics.length;i++) {

                Log.v("Download Image", "Downloading Series Image: "+seriesPics[0]+" with url length: "+seriesPics[0].length());


                if(seriesPics[i].contains("StandAlone.jpg"))
                {
                    return  "";
                }
                else DownloadImage(seriesPics[i]);

            }
            return "";
        }

        protected void onProgressUpdate(Bitmap... seriesImageLoaded) {
        }

        protected void onPostExecute(Object[] seriesImageURLAndBitmap) {

        }

    }

    /**
     * Blocking GET and decode. If any step fails, bitmap stays null and the series keeps its
     * placeholder, yet the countdown is still lowered and the broadcast still sent.
     */
    private Object[] DownloadImage(String URL) {

        Bitmap bitmap = null;

        InputStream in = null;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpUriRequest request = new HttpGet(URL);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();

            // Buffer the entity so the whole image is read before decoding
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

            in = bufHttpEntity.getContent();

            // decodeStream gives null for data it cannot decode, which leaves the placeholder in
            // place.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            in = null;

        } catch (IOException e) {
            Log.d("NetworkingActivity", e.getLocalizedMessage());
        } catch (Exception e) {
            Log.v("Other Exception type for photos", "Catch?");
        }
        client.getConnectionManager().shutdown();



        if (bitmap != null) {


            // Replace the placeholder of every series that uses this image URL
            for (int i = 0; i < MainActivity.seriesBitmapArray.size(); i++)
            {

                // Every entry whose stored URL equals this one is replaced by a new array, keeping
                // its series name, so series that share an image all get the bitmap.
                if(MainActivity.seriesBitmapArray.get(i)[0].equals(URL))
                {
                    Object[] seriesBitmapLink = new Object[3];
                    seriesBitmapLink[0] = URL;
                    seriesBitmapLink[1] = bitmap;
                    seriesBitmapLink[2] = MainActivity.seriesBitmapArray.get(i)[2];
                    MainActivity.seriesBitmapArray.set(i,seriesBitmapLink);

                }

            }

        }
        Log.v("Got to end of retrieval","For url: "+URL);
        // Lowered on every call, successful or not.
        podcastPicCountdown = podcastPicCountdown - 1;

        Intent intent = new Intent();
        intent.setAction("GOT_NEW_RSS_IMAGE");
        getBaseContext().sendBroadcast(intent);

        return new Object[] {URL, URL};
    }

    public InputStream getInputStream(URL url) {
        try {
            return url.openConnection().getInputStream();
        } catch (IOException e) {
            // A failed open returns null rather than throwing, so callers must check for null.
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
