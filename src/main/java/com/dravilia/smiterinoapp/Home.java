/*
 * Runs the home screen. It connects a Games API client while the activity is started, reveals
 * achievements and shows the hidden home buttons once sign-in connects or gives up, and opens the
 * leaderboard, achievements, stats, game and about screens from button handlers. It also manages
 * round data: one handler deletes per-round config and video files from app storage, and another
 * enqueues a single archive download with DownloadManager once storage permission is confirmed.
 * When that permission first has to be requested, the download continues in
 * onRequestPermissionsResult instead. Sign-in state lives in three flags that onConnectionFailed,
 * onActivityResult and the sign-in handlers read and reset.
 */
package com.dravilia.smiterinoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.io.File;

public class Home extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a sign-in resolution is in progress; it blocks further attempts until
     * onActivityResult clears it, or until a resolution fails to start.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Lets the first connection failure start sign-in without a click; it is cleared after that
     * first attempt.
     */
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;
    /**
     * Request code that onActivityResult matches to recognise the result of the sign-in
     * resolution.
     */
    private static int RC_SIGN_IN = 9001;
    /**
     * Constructing it builds the shared static interstitial held in AdManager.
     */
    AdManager adManager;

    /**
     * The home buttons stay hidden until Games sign-in either connects or fails, in
     * onConnectionFailed with no resolution or in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        AppRater.app_launched(this);

           /*Interstitial ads*/

        adManager = new AdManager(getApplicationContext());
        // Runs createAd a second time after the constructor did, which replaces the static ad and
        // resets its counter to 1.
        adManager.createAd();
         /*Interstitial ads*/

        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the connection callbacks to the started
        // state of the activity.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reached when sign-in connects; it unhides the buttons and their layout, then reveals
        // five achievements so they appear in the achievements list.
        Button bt_play = findViewById(R.id.btn_play);
        Button bt_about = findViewById(R.id.btn_about);
        Button bt_delete = findViewById(R.id.btn_delete);
        Button bt_download = findViewById(R.id.btn_download);

        bt_play.setVisibility(View.VISIBLE);
        bt_about.setVisibility(View.VISIBLE);
        bt_delete.setVisibility(View.VISIBLE);
        bt_download.setVisibility(View.VISIBLE);
        LinearLayout lay_home_buttons = findViewById(R.id.lay_home_buttons);
        lay_home_buttons.setVisibility(View.VISIBLE);

        Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_first));
        Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_b1));
        Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_h1));
        Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_deal));
        Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_feels));


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolution is already on screen, so this failure is ignored until its result arrives.
        if (mResolvingConnectionFailure) {
            return;
        }
        // A resolution starts only for the first automatic failure or for one that follows
        // signInClicked; any other failure changes nothing and leaves the buttons as they are.
        if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            // If no resolution could be started, the flag is cleared and the buttons are shown
            // here, because onActivityResult will not be called to do it.
            if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult, RC_SIGN_IN, getResources().getString(R.string.signin_other_error))) {
                mResolvingConnectionFailure = false;
                for (int id : new int[]{R.id.btn_play, R.id.btn_about, R.id.btn_delete, R.id.btn_download, R.id.lay_home_buttons})
                    findViewById(id).setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onConnectionSuspended(int i) {

        // Reconnects right away when the connection is suspended.
        mGoogleApiClient.connect();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reached after isStoragePermissionGranted asked for the permission. requestCode is not
        // checked, so any granted first result starts the same archive download that
        // downloadRounds starts directly; an empty or denied result does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // do your work here assuming user has given permission.
            Log.v("DOWNLOAD PERMISSION", "Permission: " + permissions[0] + "was " + grantResults[0]);

            String url = "http://downloads.example/app.zip";

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setDescription("Downloading all rounds");
            request.setTitle("Dravilia");

            // Media scanning and a visible notification are set only on API 11 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            }
            // Saves the archive as app.zip in the public Downloads folder; enqueue returns at
            // once, so the dialog only reports that the download has started.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app.zip");


            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            manager.enqueue(request);

            new AlertDialog.Builder(this)

                    .setTitle(getResources().getString(R.string.diag_download_all_title))
                    .setMessage(getResources().getString(R.string.diag_download_all_start))

                    .setPositiveButton(android.R.string.ok, null)

                    .create().show();


        }

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only the sign-in resolution is handled here; the leaderboard (2) and achievements (4)
        // request codes fall through unhandled.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            // On success the client connects again, which leads to onConnected; otherwise the
            // error is shown and the buttons are unhidden so the screen stays usable without
            // Games.
            if (responseCode == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                BaseGameUtils.showActivityResultError(this, requestCode, responseCode, R.string.signin_error);

                Button bt_play = findViewById(R.id.btn_play);
                Button bt_about = findViewById(R.id.btn_about);
                Button bt_delete = findViewById(R.id.btn_delete);
                Button bt_download = findViewById(R.id.btn_download);

                bt_play.setVisibility(View.VISIBLE);
                bt_about.setVisibility(View.VISIBLE);
                bt_delete.setVisibility(View.VISIBLE);
                bt_download.setVisibility(View.VISIBLE);

                LinearLayout lay_home_buttons = findViewById(R.id.lay_home_buttons);
                lay_home_buttons.setVisibility(View.VISIBLE);
            }

        }

    }

    private void signInClicked() {
        // Marks the attempt as user-started so onConnectionFailed still starts a resolution after
        // the automatic flow is used up.
        mSignInClicked = true;
        mGoogleApiClient.connect();
    }

    private void signOutClicked() {
        mSignInClicked = false;
        Games.signOut(mGoogleApiClient);
    }

    public void goToMainActivity(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void goToStatsActivity(View view) {
        Intent intent = new Intent(this, Stats.class);
        startActivity(intent);
    }

    public void goToRankingActivity(View view) {
        // The leaderboard and achievements screens need a connected client; otherwise a cancelable
        // dialog is shown instead.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getResources().getString(R.string.leaderboard)), 2);
        else
        {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.diag_play_games_rank))
                    .setTitle(getResources().getString(R.string.diag_play_games_rank_title))
                    .setCancelable(true)
                    .create();
            d.show();
        }
    }

    public void goToAchievementsActivity(View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 4);
        else
        {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.diag_play_games_ach))
                    .setTitle(getResources().getString(R.string.diag_play_games_ach_title))
                    .setCancelable(true)
                    .create();
            d.show();
        }
    }


    public void goToAbout(View view) {

        view.playSoundEffect(SoundEffectConstants.CLICK);

        SpannableString s = new SpannableString(getResources().getString(R.string.diag_about));
        // Linkify turns URLs, email addresses, phone numbers and map addresses found in the text
        // into link spans.
        Linkify.addLinks(s, Linkify.ALL);

        AlertDialog d = new AlertDialog.Builder(this)
                .setMessage(s)
                .setTitle(getResources().getString(R.string.diag_about_title))
                .setCancelable(true)
                .create();
        // The dialog's message view exists only after show, so the movement method that makes the
        // links clickable is set afterwards.
        d.show();
        ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void deleteRounds(View view) {

        new AlertDialog.Builder(this)

                .setMessage(getResources().getString(R.string.diag_delete_rounds))
                .setTitle(getResources().getString(R.string.diag_delete_rounds_title))

                .setNegativeButton(android.R.string.cancel, null)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {


                        String configFilename = "/config.json";
                        String videoFilename = "/round_video.mp4";

                        // Rounds are numbered 1 to 131, each in its own folder under the app files
                        // directory. File.delete returns false for a missing file and that result
                        // is ignored, so the success dialog appears even when nothing was deleted.
                        for (int i = 1; i <= 131; i++) {


                            File configFile = new File(getFilesDir().toString() + "/" + i + configFilename);
                            File videoFile = new File(getFilesDir().toString() + "/" + i + videoFilename);

                            configFile.delete();
                            videoFile.delete();
                        }

                        new AlertDialog.Builder(Home.this)

                                .setTitle(getResources().getString(R.string.diag_delete_rounds_title))
                                .setMessage(getResources().getString(R.string.diag_delete_rounds_success))

                                .setPositiveButton(android.R.string.ok, null)

                                .create().show();
                    }


                })

                .create().show();
    }

    public void downloadRounds(View view) {

        new AlertDialog.Builder(this)

                .setMessage(getResources().getString(R.string.diag_download_all))
                .setTitle(getResources().getString(R.string.diag_download_all_title))

                .setNegativeButton(android.R.string.cancel, null)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // When the permission is missing, this returns false after requesting it,
                        // and the download then starts from onRequestPermissionsResult instead.
                        if (isStoragePermissionGranted()) {

                            String url = "http://downloads.example/app.zip";

                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                            request.setDescription("Downloading all rounds");
                            request.setTitle("Dravilia");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                            }
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app.zip");


                            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);

                            new AlertDialog.Builder(Home.this)

                                    .setTitle(getResources().getString(R.string.diag_download_all_title))
                                    .setMessage(getResources().getString(R.string.diag_download_all_start))

                                    .setPositiveButton(android.R.string.ok, null)

                                    .create().show();

                        }
                    }
                })

                .create().show();

    }

    public boolean isStoragePermissionGranted() {

        // Runtime permissions apply only from API 23; older versions grant the permission at
        // install, so true is returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("DOWNLOAD PERMISSION", "Permission is granted");
                return true;

            } else {

                Log.v("DOWNLOAD PERMISSION", "Permission is revoked");
                // Passes request code 1, which onRequestPermissionsResult does not read.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                return false;

            }

        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("DOWNLOAD PERMISSION", "Permission is granted");

            return true;

        }
    }


}
