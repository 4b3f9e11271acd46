/*
 * Shows the outcome of one attempt and folds it into the running statistics kept in the "stats"
 * preferences. onCreate loads those statistics and reads the attempt's time, type and monster from
 * the intent. It grades the attempt into a point change, stores the new totals, then schedules the
 * image and counting total at 700 ms and the button fade at 1500 ms. A Play Games client,
 * connected in onStart and dropped in onStop, submits the new total to a leaderboard and, once per
 * attempt, updates achievements. The reloaded achievement states then reveal the next step of each
 * chain.
 */
package com.dravilia.smiterinoapp;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.util.Iterator;

public class Score extends Activity
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	/**
	 * Request code that onActivityResult matches to recognise the return from the sign-in flow.
	 */
	private static int RC_SIGN_IN = 9001;
	
	InterstitialAd ad;
	/**
	 * Total points: it holds the stored total until onCreate adds score_inc, and the total after
	 * this attempt from then on.
	 */
	int score;
	/**
	 * Signed change this attempt makes to score: zero or negative for misses, 0 to 400 for hits.
	 */
	int score_inc;
	/**
	 * Outcome code from the intent. 1 is a hit graded by timediff, 0 counts as too early, 2 as too
	 * late and 3 as too late without a smite; any other value leaves score_inc at zero.
	 */
	int score_type;
	/**
	 * Milliseconds from the intent, shown on screen and used to grade hits; setAchievements also
	 * checks it for exactly 1.
	 */
	int timediff;
	int monster;
	Runnable mShowScore;
	Runnable mFadeIn;
	/**
	 * Set once achievements have been sent for this attempt, and carried across recreation through
	 * the saved state.
	 */
	boolean alreadySet = false;
	Handler mHandler = new Handler();
	
	// stats
	int perfect;
	int great;
	int good;
	int bad;
	int tooEarly;
	/**
	 * Running mean of too-early times, weighted by tooEarly so it stays the mean of all of them.
	 */
	float tooEarlyMs;
	int tooLate;
	float tooLateMs;
	/**
	 * Counts case-3 outcomes, which carry no time and so leave both averages alone.
	 */
	int tooLateNoSmite;
	
	/**
	 * Connected in onStart and disconnected in onStop; the score and achievements go out only from
	 * onConnected.
	 */
	private GoogleApiClient mGoogleApiClient;
	private boolean mResolvingConnectionFailure = false;
	private boolean mAutoStartSignInFlow = true;
	private boolean mSignInClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score);

		ad = AdManager.getAd();
		
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Games.API).addScope(Games.SCOPE_GAMES)
		.build();
		
		// Must run before the saved-state check, so the restored pre-attempt total overrides the
		// stored one, which already includes this attempt.
		getStats();
		// A recreated screen shows the same attempt again, from the total before it, and neither
		// stores it nor sends its achievements a second time.
		if (savedInstanceState != null) {
			score = savedInstanceState.getInt("score");
			alreadySet = savedInstanceState.getBoolean("alreadySet");
		}
				
		TextView tv_result = findViewById(R.id.score_text);
		TextView tv_time = findViewById(R.id.score_time);
		TextView tv_current = findViewById(R.id.score_current);
		ImageView iview = findViewById(R.id.score_img);

		// Without extras, time, type and monster stay 0, which the switch treats as a too-early
		// miss of 0 ms.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    timediff = extras.getInt("time");
		    score_type = extras.getInt("type");
		    monster = extras.getInt("monster");
		}
				
		switch (score_type) {
		
			case 0:
				tv_result.setText(getResources().getString(R.string.score_result_0));
				tv_time.setText("- "+ timediff+" ms");
				iview.setImageResource(R.drawable.miss);
				// Folds the new time into the mean before the count grows. With 2 earlier misses
				// averaging 300 ms and a new one of 600 ms, the result is (2*300 + 600)/3 = 400.
				tooEarlyMs = (tooEarly*tooEarlyMs + timediff)/(tooEarly+1);
				tooEarly++;

				// The penalty grows more slowly than the total: 10000 gives 10000^0.75/5 = 200, so
				// -200. The cast truncates toward zero, so totals of 8 or less lose nothing, and
				// the penalty never exceeds the total.
				score_inc = (int) (-(Math.pow(score, 0.75)/5));
				LPtextMiss(score_inc); //make it red
				break;
				
			case 1:
				tv_result.setText(getResources().getString(R.string.score_result_1));
				tv_time.setText("+ "+ timediff+" ms");
				// Lower times score higher: up to 250 ms is worth 400, up to 500 is worth 200, up
				// to 800 is worth 100, and slower hits get 0. For example, 500 ms lands in the
				// second band.
				if (timediff <= 250) {
					iview.setImageResource(R.drawable.perfect);
					perfect++;
					score_inc = 400;
				}
				else if (timediff <= 500) {
					iview.setImageResource(R.drawable.great);
					great++;
					score_inc = 200;
				}
				else if (timediff <= 800) {
					iview.setImageResource(R.drawable.good);
					good++;
					score_inc = 100;
				}
				else {
					iview.setImageResource(R.drawable.bad);
					bad++;
					score_inc = 0;
				}

				LPtextVictory(score_inc); //make it green
				
				break;
				
			case 2:
				tv_result.setText(getResources().getString(R.string.score_result_2));
				tv_time.setText("+ "+ timediff+" ms");
				iview.setImageResource(R.drawable.miss);
				tooLateMs = (tooLate*tooLateMs + timediff)/(tooLate+1);
				tooLate++;
				score_inc = (int) (-(Math.pow(score, 0.75)/5));
				LPtextMiss(score_inc); //make it red
				break;
				
			case 3:
				tv_result.setText(getResources().getString(R.string.score_result_3));
				tv_time.setText(" ");
				iview.setImageResource(R.drawable.miss);
				// No time is recorded here, so tooLateMs stays the mean of case-2 misses only.
				tooLateNoSmite++;
				score_inc = (int) (-(Math.pow(score, 0.75)/5));
				LPtextMiss(score_inc); //make it red
				break;	
	
		}
		
		// Shows the total before the attempt; mShowScore later counts it to the new one.
		tv_current.setText(getResources().getString(R.string.score_total, score));
		
		score += score_inc;
		
		
		// Skipped on recreation, so the attempt's counters and total are not stored twice.
		if (savedInstanceState == null)
			updateStats();
		
		// The image and total views are looked up once, when the runnable is built after
		// setContentView.
		mShowScore = new Runnable() {
			ImageView iview = findViewById(R.id.score_img);
			TextView tview = findViewById(R.id.score_current);

			public void run() {
				iview.setVisibility(View.VISIBLE);
				// score-score_inc recovers the pre-attempt total as the starting point of the
				// count.
				animateTextView(score-score_inc, score, tview);			
				MediaPlayer mp = MediaPlayer.create(Score.this, R.raw.sfx_boom);
				// Releases each player when its sound ends, since every run creates a new one.
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();
			}
		};
		
		mFadeIn = new Runnable(){
		    public void run() {
		    		fadeIn();
		    }
		};
		
		// Image, count and sound appear at 700 ms; the buttons start fading in at 1500 ms, while
		// the 2000 ms count is still running.
		mHandler.postDelayed(mShowScore, 700);
		mHandler.postDelayed(mFadeIn, 1500);		
	}
	
	  @Override
	  protected void onStart() {
	    super.onStart();
	    mGoogleApiClient.connect();
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    mGoogleApiClient.disconnect();
	  }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the total before this attempt, because onCreate adds score_inc again when it
		// rebuilds the screen.
		outState.putInt("score", score - score_inc);
		outState.putBoolean("alreadySet", alreadySet);
	}
	

	@Override
	public void onConnected(Bundle connectionHint) {
		// Submits the total after this attempt; setAchievements guards itself against repeats
		// across reconnects.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			Games.Leaderboards.submitScore(mGoogleApiClient,getResources().getString(R.string.leaderboard), score);
			setAchievements();
		}
	
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once after a suspension, so onConnected runs again.
        mGoogleApiClient.connect();
    }
	
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
            Intent data) {
        // Only the sign-in request is handled here, and both flags are cleared whatever the
        // outcome.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (responseCode == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                // Bring up an error dialog to alert the user that sign-in
                // failed. 
                BaseGameUtils.showActivityResultError(this,
                        requestCode, responseCode, R.string.signin_error);
            }
        }
    }

    private void signInClicked() {
        mSignInClicked = true;
        mGoogleApiClient.connect();
    }

    private void signOutClicked() {
        mSignInClicked = false;
        Games.signOut(mGoogleApiClient);
    }
    
	/**
	 * Finishes this screen before starting MainActivity. It then fetches the current ad again,
	 * instead of reusing the one read in onCreate, and shows it if loaded.
	 */
	public void goToMainActivity(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		finish();
		startActivity(intent);
		// Check for ad
		ad = AdManager.getAd();
		if (ad.isLoaded()) {
		   ad.show();
		}
	}
	
	/**
	 * Finishes back to the previous screen and shows the ad fetched in onCreate if it has loaded.
	 */
	public void goToHome(View view) {
		finish();
		if (ad.isLoaded()) {
		   ad.show();
		}
	}
	
	/**
	 * A worker thread raises both buttons' alpha by 0.05 on the UI thread every 50 ms until it
	 * reaches 1, about twenty steps or one second. The buttons are looked up when the thread
	 * object is built.
	 */
	void fadeIn(){
	    new Thread(){
	        float alph = 0;
	        Button bt_next = findViewById(R.id.btn_next);
	        Button bt_home = findViewById(R.id.btn_home);
	        public void run(){
	            while(alph<1){
	                try {
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run(){                          
	                            alph = (float) (alph + .05);            
	                            bt_next.setAlpha(alph);
	                            bt_home.setAlpha(alph);
	                        }
	                    });
	                    Thread.sleep(50);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                       }
	                   }
	               }.start();
	   }
	
    /**
     * Missing keys read as 0, so the first attempt starts every counter, both averages and the
     * total at zero.
     */
    public void getStats() {
    	
    	SharedPreferences pref = getApplicationContext().getSharedPreferences("stats", MODE_PRIVATE);
    	perfect = pref.getInt("perfect", 0);
    	great = pref.getInt("great", 0);
    	good = pref.getInt("good", 0);
    	bad = pref.getInt("bad", 0);
    	tooEarly = pref.getInt("tooEarly", 0);
    	tooLate = pref.getInt("tooLate", 0);
    	tooLateNoSmite = pref.getInt("tooLateNoSmite", 0);
    	tooEarlyMs = pref.getFloat("tooEarlyMs", 0);
    	tooLateMs = pref.getFloat("tooLateMs", 0);
    	score = pref.getInt("score", 0);
 
	}
    
    /**
     * Writes the same keys getStats reads. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public void updateStats() {
    	
    	SharedPreferences pref = getApplicationContext().getSharedPreferences("stats", MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	
    	editor.putInt("perfect", perfect);
    	editor.putInt("great", great);
    	editor.putInt("good", good);
    	editor.putInt("bad", bad);
    	editor.putInt("tooEarly", tooEarly);
    	editor.putInt("tooLate", tooLate);
    	editor.putInt("tooLateNoSmite", tooLateNoSmite);
    	editor.putFloat("tooEarlyMs", tooEarlyMs);
    	editor.putFloat("tooLateMs", tooLateMs);
    	editor.putInt("score", score);
 
    	editor.apply();
		
	}

	/**
	 * Counts the text from initialValue to finalValue over 2000 ms, formatting each frame's value
	 * with score_total2.
	 */
	public void animateTextView(int initialValue, int finalValue, final TextView textview) {
	   
	    ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
	    valueAnimator.setDuration(2000);
	    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
	        	textview.setText(getResources().getString(R.string.score_total2, valueAnimator.getAnimatedValue().toString()));
	        }
	    });
	    valueAnimator.start();
}
	
	/**
	 * Writes a white "LP:" followed by the change in red. score_inc is already zero or negative,
	 * so it prints as " -200" or " 0".
	 */
	public void LPtextMiss(int score_inc) {
        TextView TV = findViewById(R.id.score_inc);
	    Spannable word = new SpannableString("LP:");
	    word.setSpan(new ForegroundColorSpan(Color.WHITE), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    TV.setText(word);
	    Spannable wordTwo = new SpannableString(" "+score_inc);
	    wordTwo.setSpan(new ForegroundColorSpan(Color.RED), 0, wordTwo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    TV.append(wordTwo);
	}
	
	/**
	 * Same layout in green with an explicit plus sign, so a 0-point hit shows " +0".
	 */
	public void LPtextVictory(int score_inc) {
        TextView TV = findViewById(R.id.score_inc);
	    Spannable word = new SpannableString("LP:");
	    word.setSpan(new ForegroundColorSpan(Color.WHITE), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    TV.setText(word);
	    Spannable wordTwo = new SpannableString(" +"+score_inc);
	    wordTwo.setSpan(new ForegroundColorSpan(Color.GREEN), 0, wordTwo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    TV.append(wordTwo);
	}
	
	/**
	 * Runs only once per attempt, so reconnects and a recreated screen do not count it twice.
	 */
	public void setAchievements(){

		if (!alreadySet){
			alreadySet = true;
		// Hits unlock the first achievement and advance the chain for the monster type. Type 1
		// increments d1 to d3, while types 2 and 3 unlock the first step and reveal and increment
		// the later ones; other monster values add nothing more.
		if (score_type==1){
			Games.Achievements.unlock(mGoogleApiClient, getResources().getString(R.string.ach_first));
			if (timediff==1){
			Games.Achievements.unlock(mGoogleApiClient, getResources().getString(R.string.ach_deal));
			}
			if (monster==1){
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_d1), 1);
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_d2), 1);
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_d3), 1);
			} else if (monster==2){
				Games.Achievements.unlock(mGoogleApiClient, getResources().getString(R.string.ach_b1));
				Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_b2));
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_b2), 1);
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_b3), 1);
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_b4), 1);
			}
			else if (monster==3){
				Games.Achievements.unlock(mGoogleApiClient, getResources().getString(R.string.ach_h1));
				Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_h2));
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_h2), 1);
				Games.Achievements.increment(mGoogleApiClient, getResources().getString(R.string.ach_h3), 1);
			}
		}		
			else if (score_type==0 || score_type==2){
				if (timediff==1){
				Games.Achievements.unlock(mGoogleApiClient, getResources().getString(R.string.ach_feels));
			}
		}
				
		// Loads achievement states without forcing a network refresh and hands them to
		// AchievementClass.
		PendingResult<Achievements.LoadAchievementsResult> p = Games.Achievements.load(mGoogleApiClient, false);
		p.setResultCallback(new AchievementClass());
		}
	}
	
	// Reveals the next achievement of a chain once the previous one is unlocked
	class AchievementClass implements ResultCallback<Achievements.LoadAchievementsResult>{
		
		@Override
		public void onResult(Achievements.LoadAchievementsResult result) {
		    // The chains handled are d1 to d2 to d3, b2 to b3 to b4, and h2 to h3. Each loaded
		    // achievement is compared against every chain link, and an unlocked link reveals the
		    // next one.
		    AchievementBuffer aBuffer = result.getAchievements();
		    Iterator<Achievement> aIterator = aBuffer.iterator();
		     
		    while(aIterator.hasNext()){
		      Achievement ach = aIterator.next();
		      
		     
		      if(getResources().getString(R.string.ach_d1).equals(ach.getAchievementId()))
		      {
		         if(ach.getState()==Achievement.STATE_UNLOCKED)
		         {
		        	 Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_d2));
		         }
		      }
		      if(getResources().getString(R.string.ach_d2).equals(ach.getAchievementId()))
		      {
		         if(ach.getState()==Achievement.STATE_UNLOCKED)
		         {
		        	 Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_d3));
		         }
		      }
		      
		      if(getResources().getString(R.string.ach_b2).equals(ach.getAchievementId()))
		      {
		         if(ach.getState()==Achievement.STATE_UNLOCKED)
		         {
		        	 Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_b3));
		         }
		      }
		      
		      if(getResources().getString(R.string.ach_b3).equals(ach.getAchievementId()))
		      {
		         if(ach.getState()==Achievement.STATE_UNLOCKED)
		         {
		        	 Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_b4));
		         }
		      }
		      
		      if(getResources().getString(R.string.ach_h2).equals(ach.getAchievementId()))
		      {
		         if(ach.getState()==Achievement.STATE_UNLOCKED)
		         {
		        	 Games.Achievements.reveal(mGoogleApiClient, getResources().getString(R.string.ach_h3));
		         }
		      }
		     
		  }

			  // The buffer holds the loaded data and is closed once the loop has read every entry.
			  aBuffer.close();
			  
		}
			 

		
	}
		
	}
