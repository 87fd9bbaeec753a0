/*
 * Fetches an XML feed in the background each time the service is started and publishes the link of
 * its first item to a static field on MainActivity. onStartCommand launches a DoBackgroundTask.
 * Its doInBackground parses the feed on a worker thread into the service's fields, and
 * onPostExecute copies the result on the main thread. The service and every task it starts share
 * these fields.
 */
package com.brilerex.beaverdambaptistchurch;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MailChimpService extends Service{

    /**
     * Counts the link tags seen inside items during the current parse; each run resets it to zero.
     */
    int itemCount = 0;
    /**
     * Latest link found. If a fetch or parse fails, it keeps its previous value, which starts as
     * "blank".
     */
    String mailChimpLink = "blank";
    public MailChimpService() {
        super();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("Starting MailChimp Check", "Checking for MailChimp Link");
        // On API 11 and up, plain execute runs tasks one after another on a single serial
        // executor, so the thread pool is named to let this task run alongside others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new DoBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://us5.campaign-archive1.com/feed?u=YOUR_MAILCHIMP_USER_ID&id=YOUR_MAILCHIMP_LIST_ID");
        } else {
            new DoBackgroundTask().execute("http://us5.campaign-archive1.com/feed?u=YOUR_MAILCHIMP_USER_ID&id=YOUR_MAILCHIMP_LIST_ID");
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public class DoBackgroundTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                itemCount = 0;
                URL url = new URL(urls[0]);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(url.openConnection().getInputStream(), "UTF-8");
                boolean insideItem = false;

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // The item flag keeps channel-level link tags, which sit outside any item,
                        // from being counted.
                        if (xpp.getName().equalsIgnoreCase("item")) {
                            insideItem = true;
                        } else if (xpp.getName().equalsIgnoreCase("link") && insideItem) {
                            try {
                                itemCount++;
                                // Only the first item's link is kept: with three items, itemCount
                                // reaches 3 but mailChimpLink holds the link from item 1. nextText
                                // moves the parser to the link's end tag.
                                if (itemCount == 1)
                                    mailChimpLink = xpp.nextText();
                            } catch (Exception e) {
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG
                            && xpp.getName().equalsIgnoreCase("item")) {
                        insideItem = false;
                    }
                    eventType = xpp.next();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // onPostExecute reads the field, not this return value.
            return "Filler";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.v("MailChimp Link", "MailChimp Link: "+mailChimpLink);
            MainActivity.mailChimpLink = mailChimpLink;

        }
    }


}
