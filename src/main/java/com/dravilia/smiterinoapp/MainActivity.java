/*
 * Runs one timed round of a smite game. A round number is picked at random, and its config and
 * video are loaded from the app's files folder, or downloaded there first through DownloadTask.
 * ready() then parses the config into a time window and parallel position lists, and playRound()
 * starts the video. The first touch that smite() accepts, or the video's end, sets score_type and
 * timediff. fadeOut() then hands both, with monster, to the Score activity. The canSmite flag is
 * shared by these steps, so only one of them ends the round.
 */
package com.dravilia.smiterinoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Read from the config in ready(); the value 2 selects a different vertical offset for the
     * smite animation in smite().
     */
    int monster = 0;
    /**
     * Math.ceil maps Math.random() * 131, which lies in [0, 131), to a round from 1 to 131; 0
     * results only if Math.random returns exactly 0.
     */
    int roundNum = (int) Math.ceil(Math.random() * 131);
    /**
     * Appended to the round's folder, so both files sit under getFilesDir()/roundNum.
     */
    String configName = "/config.json";
    String videoName = "/round_video.mp4";
    /**
     * timeArray, pixX and pixY are filled together in ready(), so the same index in each describes
     * one point of the video.
     */
    ArrayList<Float> timeArray;
    ArrayList<Integer> pixX;
    ArrayList<Integer> pixY;
    /**
     * Bounds of the scoring window, compared directly with VideoView.getCurrentPosition(), which
     * is in milliseconds.
     */
    float minTime;
    float maxTime;

    /**
     * True only between playRound() starting the video and the first smite or completion;
     * whichever clears it first ends the round.
     */
    boolean canSmite = false;
    ProgressDialog mProgressDialog;

    //Values passed to the score window
    int score_type;
    /**
     * Distance in milliseconds from the scoring window, or into it, depending on score_type.
     */
    int timediff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //checks whether loading and playing the video is needed.
        String config_source = "http://www.videorounds.example/app2/" + roundNum + configName;
        String video_source = "http://www.videorounds.example/app2/" + roundNum  + videoName;
        String[] download_urls = {config_source, video_source};
        // The folder must exist before DownloadTask opens a FileOutputStream inside it.
        File round_folder = new File(getFilesDir() + "/" + roundNum);
        if(!round_folder.exists()) {
            round_folder.mkdir();
        }

        timeArray = new ArrayList<>();
        pixX = new ArrayList<>();
        pixY = new ArrayList<>();

        // Only the video is checked, because DownloadTask fetches the config first; a finished
        // video file therefore means the config was also written.
        File f = new File(getFilesDir()+"/"+roundNum+videoName);
        if(f.exists()){
            ready();
        }else {
            if(isNetworkAvailable(getApplicationContext())) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(R.string.diag_download));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);

                // execute this when the downloader must be fired
                final DownloadTask downloadTask = new DownloadTask(this);
                // The dialog is shown from onPreExecute, so the cancel listener set below is in
                // place before the user can cancel.
                downloadTask.execute(download_urls);

                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only stops the task; onCancelled then releases the wake lock, and the
                        // start button never appears for this round.
                        downloadTask.cancel(true);
                    }
                });
            }else{
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                dlgAlert.setMessage(getResources().getString(R.string.diag_download_error));
                dlgAlert.setTitle(getResources().getString(R.string.diag_download_error_title));
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // With no network the round cannot be loaded, so the activity
                                // closes when the alert is confirmed.
                                kill_activity();
                            }
                        });
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            }

        }
    }

    //loads the contents of config.json and converts it to a string
    public String loadJSON() {
        String json = null;
        File config = new File(getFilesDir().toString()+"/"+roundNum+configName);
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(config));
            // The whole file is read into one buffer sized by available(), and then decoded as
            // UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            // A null return makes the JSONObject constructor in ready() fail.
            return null;
        }
        return json;

    }

    void ready(){
        // Called both when the files already exist and after a successful download.
        AdManager.requestNewAd();
        //parses json, initializes arrays
        TextView txt_smite = findViewById(R.id.txt_smitedamage);
        try{
            JSONObject obj = new JSONObject(loadJSON());
            txt_smite.setText(obj.getString("smitedamage"));
            minTime = Float.parseFloat(obj.getString("timemin"));
            maxTime = Float.parseFloat(obj.getString("timemax"));
            monster = Integer.parseInt(obj.getString("monster"));
            // The loop starts at index 1, so entry 0 of each array is not loaded; the three arrays
            // are read with the same index and are expected to have at least the length of "time".
            for (int i = 1; i < (obj.getJSONArray("time")).length(); i++) {
                timeArray.add(Float.parseFloat(obj.getJSONArray("time").getString(i)));
                pixX.add(obj.getJSONArray("pixX").getInt(i));
                pixY.add(obj.getJSONArray("pixY").getInt(i));
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        final VideoView main_video = findViewById(R.id.video_main);

        main_video.setVideoPath(getFilesDir()+"/"+roundNum+videoName);
        main_video.seekTo(1);
        // Touches reach smite() at once, but they do nothing until playRound() sets canSmite.
        main_video.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent){
                smite(view);
                return true;
            }
        });
        Button start = findViewById(R.id.btn_start);
        start.setVisibility(View.VISIBLE);
    }

    public void playRound(View v){
        VideoView main_video = findViewById(R.id.video_main);
        // The path is set again here, and start() below plays from the beginning of that file.
        main_video.setVideoPath(getFilesDir()+"/"+roundNum+videoName);
        TextView txt_smite = findViewById(R.id.txt_smitedamage);
        txt_smite.setVisibility(View.VISIBLE);
        Button bt = findViewById(R.id.btn_start);
        bt.setVisibility(View.INVISIBLE);
        Button bt_smite = findViewById(R.id.btn_smite);
        bt_smite.setVisibility(View.VISIBLE);
        bt_smite.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent){
                smite(view);
                return true;
            }
        });
        ImageView blackmask = findViewById(R.id.black_mask);
        blackmask.setVisibility(View.INVISIBLE);

        main_video.start();
        // Set only after start(), so a touch that arrives earlier is ignored.
        canSmite = true;
        main_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Type 3 means no smite happened; timediff keeps its previous value, which is 0 on
                // a fresh activity.
                if(canSmite){
                    canSmite = false;
                    score_type = 3;
                    fadeOut();
                }
            }
        });
    }

    /**
     * Called from touches on both the video and the smite button; clearing canSmite first means a
     * second touch, or the completion listener, cannot score again.
     */
    public void smite(View v){
        if(canSmite) {
            canSmite = false;
            VideoView video = findViewById(R.id.video_main);
            // The position is read before fadeOut starts its thread, so the score uses the moment
            // of the touch.
            int smiteTime = video.getCurrentPosition();
            fadeOut();
            // syncs the smite animation with the video when the player is close enough
            if (smiteTime <= maxTime) {

                ImageView smiteView = findViewById(R.id.smite_view);

                float videoHeight = video.getHeight();
                // Layout pixels are scaled from a 480-high reference; for example, a 960-high
                // video gives 2, and so a 202 by 800 smite view.
                float scalingFactor = videoHeight / 480;
                smiteView.getLayoutParams().height = Math.round(400 * scalingFactor);
                smiteView.getLayoutParams().width = Math.round(101 * scalingFactor);
                smiteView.requestLayout();

                // Uses the first entry whose time has already been reached, so the time entries
                // are expected in descending order; if none match, the view keeps its earlier
                // position.
                for (int i = 0; i < timeArray.size(); i++) {
                    if (smiteTime >= timeArray.get(i)) {
                        float viewX = video.getX();
                        // The 50 offset centres the view's reference width of 101 on the point;
                        // for example, pixX 300 at factor 2 with viewX 0 gives 600 + 0 - 100 =
                        // 500.
                        float smiteX = Math.round(pixX.get(i) * scalingFactor + viewX - (50 * scalingFactor));
                        smiteView.setX(smiteX);
                        if (monster == 2) {
                            float viewY = video.getY();
                            float smiteY = Math.round(pixY.get(i) * scalingFactor + viewY - (100 * scalingFactor));
                            smiteView.setY(smiteY);
                        } else {
                            float viewY = video.getY();
                            float smiteY = Math.round(pixY.get(i) * scalingFactor + viewY - (236 * scalingFactor));
                            smiteView.setY(smiteY);
                        }
                        break; //breaks the loop when the correct time is found
                    }
                }

                // The view's background must be an AnimationDrawable, or this cast throws.
                AnimationDrawable frameAnimation = (AnimationDrawable) smiteView.getBackground();
                smiteView.setVisibility(View.VISIBLE);
                frameAnimation.start();
                MediaPlayer mp = MediaPlayer.create(this, R.raw.sfx_smite);
                // Each sound gets its own MediaPlayer, which releases itself when playback ends.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
            //chooses score type and difference
            if (smiteTime < minTime) {
                score_type = 0;
                timediff = (int) Math.ceil(minTime) - smiteTime;
            } else if (smiteTime <= maxTime) {
                score_type = 1;
                // On time example: minTime 1200.4 and smiteTime 1500 give 1500 - 1200 = 300,
                // measured from the window start.
                timediff = smiteTime - (int) Math.floor(minTime);
                MediaPlayer mp = MediaPlayer.create(this, R.raw.sfx_positive);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();

            } else {
                score_type = 2;
                // Late example: maxTime 1800.5 and smiteTime 1900 give ceil(99.5) = 100.
                timediff = (int) Math.ceil(smiteTime - maxTime);
            }
        }
    }

    void fadeOut(){
        // The fields below are set when the thread is created, on the calling thread; the alpha
        // changes are posted to the UI thread because views may only change there.
        new Thread()
        {
            float alph = 0;
            ImageView iview = findViewById(R.id.fade_mask);
            VideoView vview = findViewById(R.id.video_main);
            public void run() {
                // Every 50 ms, alph rises by 0.075, so the mask becomes opaque after about 14
                // steps, roughly 700 ms.
                while( alph < 1 ){
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alph += 0.075;
                                iview.setAlpha(alph);
                            }
                        });
                        sleep(50);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //Score Intent
                vview.stopPlayback();
                Intent i = new Intent(getApplicationContext(),Score.class);
                i.putExtra("time", timediff);
                i.putExtra("type", score_type);
                i.putExtra("monster", monster);
                startActivity(i);
            }
        }.start();
    }


    // checks if there is an internet connection
    public boolean isInternetAvailable() {
        try {
            // This needs a DNS lookup; any exception, such as no network, gives false.
            InetAddress ipAddr = InetAddress.getByName("google.com");

            return !ipAddr.equals("");

        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns true when either the mobile or the Wi-Fi network reports CONNECTED.
     */
    public boolean isMobileOrWifiConnected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

// test for connection
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                ||  cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }else
            return false;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection; a connecting network also counts as
        // available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    void kill_activity()
    {
        finish();
    }

    /**
     * Downloads the given URLs one after another on a background thread, while the activity's
     * progress dialog shows progress.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {


        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected String doInBackground(String... f_url) {

            int count;

            try {
                // Index 0 is saved as the config, and every later index as the video, so onCreate
                // passes the config URL first.
                for (int i=0; i<f_url.length;i++){
                    URL url = new URL(f_url[i]);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // getting file length
                    int lengthOfFile = connection.getContentLength();

                    // Progress is counted in units of 1000 bytes; an unknown length of -1 gives a
                    // maximum of 0.
                    mProgressDialog.setMax(lengthOfFile/1000);
                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // Output stream to write file
                    System.out.println("Data::"+ f_url[i]);
                    String fileName;
                    switch(i){
                        case 0:
                            fileName = configName;
                            break;
                        default:
                            fileName = videoName;
                    }
                    // Written under a second name first, so a broken download is not taken for a
                    // whole file.
                    String path = context.getFilesDir().toString()+"/"+roundNum+fileName;
                    File part = new File(path+".part");
                    OutputStream output = new FileOutputStream(part);

                    byte data[] = new byte[1024];
                    long total = 0;
                    // Data is copied in chunks of up to 1024 bytes, and the running total is
                    // published after each chunk.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress((int) (total / 1000));
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    // The file receives its final name only after its stream closes without an
                    // exception.
                    part.renameTo(new File(path));
                }
            } catch (Exception e) {
                // Any failure stops the remaining downloads, so a failed config fetch also skips
                // the video.
                Log.e("Error: ", e.getMessage());
                // a non-null result tells onPostExecute that the download failed
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the download even if the screen
            // turns off. It is released in onPostExecute, or in onCancelled.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The lock taken in onPreExecute is released here on each finished run, whether it
            // succeeded or failed.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
                Toast.makeText(context,getResources().getString(R.string.diag_download_error)+""+result, Toast.LENGTH_LONG).show();
            else
                ready();
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so the lock must also be released here.
            mWakeLock.release();
        }

    }

}
