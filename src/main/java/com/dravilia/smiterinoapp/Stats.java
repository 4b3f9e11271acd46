/*
 * Shows the attempt statistics that Score stores in the "stats" preferences, without reading the
 * stored total score. onCreate loads the counters and averages once and fills in counts, win and
 * loss shares and mean miss times. On window focus, once views have sizes, onWindowFocusChanged
 * lays four bars over placeholder views, with widths scaled to the largest of the four hit counts.
 */
package com.dravilia.smiterinoapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Stats extends Activity {

	// stats
	int perfect;
	int great;
	int good;
	int bad;
	int tooEarly;
	float tooEarlyMs;
	int tooLate;
	float tooLateMs;
	int tooLateNoSmite;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		
		getStats();
				
		

		TextView tv_perfect = findViewById(R.id.stat_perfect);
        TextView tv_great = findViewById(R.id.stat_great);
        TextView tv_good = findViewById(R.id.stat_good);
        TextView tv_bad = findViewById(R.id.stat_bad);
        TextView tv_total = findViewById(R.id.stat_total);
        TextView tv_wins = findViewById(R.id.stat_wins);
        TextView tv_losses = findViewById(R.id.stat_losses);
        TextView tv_tooEarly = findViewById(R.id.stat_tooEarly);
        TextView tv_tooLate = findViewById(R.id.stat_tooLate);
        
        tv_perfect.setText(Integer.toString(perfect));
        tv_great.setText(Integer.toString(great));
        tv_good.setText(Integer.toString(good));
        tv_bad.setText(Integer.toString(bad));
        // The total counts all seven outcomes, hits and misses alike.
        tv_total.setText(Integer.toString(perfect+great+good+bad+tooEarly+tooLate+tooLateNoSmite));
        if (perfect+great+good+bad+tooEarly+tooLate+tooLateNoSmite==0) {
        	tv_wins.setText("-");	// Prevent division by zero
        	tv_losses.setText("-");	// Prevent division by zero
        } else {
        	// Wins are the four hit grades. Both shares use integer division and truncate, so 3
        	// wins and 4 losses show 42% and 57%, which need not add up to 100.
        	tv_wins.setText(Integer.toString(perfect+great+good+bad)+" ("+Integer.toString(((perfect+great+good+bad)*100)/(perfect+great+good+bad+tooEarly+tooLate+tooLateNoSmite))+"%)");
        	tv_losses.setText(Integer.toString(tooEarly+tooLate+tooLateNoSmite)+" ("+Integer.toString(((tooEarly+tooLate+tooLateNoSmite)*100)/(perfect+great+good+bad+tooEarly+tooLate+tooLateNoSmite))+"%)");
        }
        // Means are rounded to whole milliseconds and stay 0 until a miss of that kind is
        // recorded.
        tv_tooEarly.setText(Integer.toString(tooEarly)+" ("+Integer.toString(Math.round(tooEarlyMs))+" ms)");
        // The count includes no-smite misses, but the mean comes only from timed too-late misses.
        tv_tooLate.setText(Integer.toString(tooLate+tooLateNoSmite)+" ("+Integer.toString(Math.round(tooLateMs))+" ms)");

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	    super.onWindowFocusChanged(hasFocus);
	    
	    // Widths and screen positions are known only after layout, which is why this runs on focus
	    // and not in onCreate; it repeats each time focus returns.
	    if (hasFocus) {

	    	View bar = findViewById(R.id.bar_perfect);
	    	View pos_1 = findViewById(R.id.pos_1);
	    	// pos_1's width is the full scale for all four bars.
	    	int maxWidth = pos_1.getWidth();
	    	int maxData = Math.max(perfect, Math.max(great, Math.max(good, bad)));
	    	int coords[] = new int[2];
	    	pos_1.getLocationOnScreen(coords);
	    	bar.setX(coords[0]);
	    	bar.setY(coords[1]);
	    	if(maxData == 0) {
	    		bar.getLayoutParams().width = 0;
	    	} else {
	    		// Each bar's width is its count's share of the largest count. With perfect 5,
	    		// great 10 and maxWidth 300, perfect gets 150 and great 300. The zero check avoids
	    		// dividing when nothing has been hit yet.
	    		bar.getLayoutParams().width = (perfect * maxWidth)/maxData;
	    	}

	    	bar = findViewById(R.id.bar_great);
	    	findViewById(R.id.pos_2).getLocationOnScreen(coords);
	    	bar.setX(coords[0]);
	    	bar.setY(coords[1]);
	    	if(maxData == 0) {
	    		bar.getLayoutParams().width = 0;
	    	} else {
	    		bar.getLayoutParams().width = (great * maxWidth)/maxData;
	    	}

	    	bar = findViewById(R.id.bar_good);
	    	findViewById(R.id.pos_3).getLocationOnScreen(coords);
	    	bar.setX(coords[0]);
	    	bar.setY(coords[1]);
	    	if(maxData == 0) {
	    		bar.getLayoutParams().width = 0;
	    	} else {
	    		bar.getLayoutParams().width = (good * maxWidth)/maxData;
	    	}

	    	bar = findViewById(R.id.bar_bad);
	    	findViewById(R.id.pos_4).getLocationOnScreen(coords);
	    	bar.setX(coords[0]);
	    	bar.setY(coords[1]);
	    	if(maxData == 0) {
	    		bar.getLayoutParams().width = 0;
	    	} else {
	    		bar.getLayoutParams().width = (bad * maxWidth)/maxData;
	    	}
	    	// The new widths take effect only with another layout pass.
	    	bar.getParent().requestLayout();

	    }
	}
	
    /**
     * Reads the same keys Score writes, defaulting each to 0.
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
 
	}
	
	/**
	 * Closes the screen and returns to whatever opened it.
	 */
	public void goToHome(View view) {
		finish();
	}
}
