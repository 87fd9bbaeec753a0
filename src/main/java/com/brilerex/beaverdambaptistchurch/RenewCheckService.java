/*
 * On start, reads the first line from a renewal-check endpoint on a background task; when that
 * line equals a fixed token, it broadcasts RENEWAL_FAILED, and otherwise it sends nothing.
 * renewalString is written in doInBackground and read in onPostExecute on the main thread. Nothing
 * in this class stops the service.
 */
package com.brilerex.beaverdambaptistchurch;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class RenewCheckService extends Service {

    /**
     * Keeps "blank" when the request or read fails, which never matches the token, so no broadcast
     * goes out.
     */
    String renewalString = "blank";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v("Starting Renew Check", "Checking for renewal status");



        // API level 11 is Honeycomb, where plain execute() became serial, hence the explicit
        // thread-pool executor.
        if (Build.VERSION.SDK_INT >= 11) {
            new DoBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"http://vendor.example/info/renew_check.php?renewal_key=com.brilerex.BeaverDamBaptistChurch");
        } else {
            new DoBackgroundTask().execute("http://vendor.example/info/renew_check.php?renewal_key=com.brilerex.BeaverDamBaptistChurch");

        }

        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class DoBackgroundTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                URL yahoo = new URL(params[0]);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                yahoo.openStream()));

                // readLine returns null for an empty body; calling toString on it then throws, and
                // the catch leaves renewalString unchanged.
                renewalString = in.readLine().toString();
                Log.v("Renew Check Result", "1");
                Log.v("Renew Check Result", "2");

                    in.close();
            } catch (Exception ex){
                Log.v("Renew Check Issue", "Bummer");
                ex.printStackTrace();

            }

            // onPostExecute ignores this value and reads renewalString instead.
            return "Filler";
        }

        @Override
        protected void onPostExecute(String s) {
            Log.v("Renewal String", renewalString);
            // The server answers with this value once the subscription has lapsed
            if (renewalString.equals("ExampleRenewalToken"))
            {

                // Sent only on an exact, case-sensitive match of the whole first line.
                Intent renewalShutdown = new Intent();
                renewalShutdown.setAction("RENEWAL_FAILED");
                getBaseContext().sendBroadcast(renewalShutdown);


            }


        }
    }


}
