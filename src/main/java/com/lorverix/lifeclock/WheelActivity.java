/*
 * Lets the user pick one sport name on a cyclic wheel and returns it to the caller as the
 * "content" extra. The result code is SuperAwesomeCardFragment.ADD_SPORTS_REQCODE rather than
 * RESULT_OK, because that fragment's onActivityResult switches on the result code to add the
 * sport.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;

import com.lorverix.lifeclock.view.StrericWheelAdapter;
import com.lorverix.lifeclock.view.WheelView;

public class WheelActivity extends Activity {
	private boolean wheelScrolled = false;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout inflates under the transparent
        // style.
        setTheme(R.style.Transparent); 
        setContentView(R.layout.wheel);
        initWheel(R.id.passw_1, new String[]{
				getString(R.string.bike),
				getString(R.string.football),
				getString(R.string.pingpang),
				getString(R.string.swim),
				getString(R.string.tennis),
				getString(R.string.badminton),
				getString(R.string.basketball),
				getString(R.string.volleyball),
				getString(R.string.squash),
				getString(R.string.skating),
				getString(R.string.hiphop),
				getString(R.string.mountaineering),
				getString(R.string.golf)});
     
		
		Button btn = (Button) findViewById(R.id.pwd_status);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println(getWheelValue(R.id.passw_1));
				Intent intent = new Intent();
				intent.putExtra("content", getWheelValue(R.id.passw_1));
				// The request code is reused as the result code, which is the value the fragment's
				// switch matches.
				setResult(SuperAwesomeCardFragment.ADD_SPORTS_REQCODE, intent);
				finish();
			}
		});

    }

    /**
     * Returns the entry at the wheel's current index, taken from the adapter that initWheel
     * installed.
     */
    private String getWheelValue(int id) {
        WheelView wheel = getWheel(id);
        return wheel.getCurrentItemValue();
    }

    private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }

    /**
     * The wheel starts at the first entry, and the cyclic setting lets scrolling wrap from the
     * last entry back to the first.
     */
    private void initWheel(int id, String[] strContents) {
        WheelView wheel = getWheel(id);
        wheel.setAdapter(new StrericWheelAdapter(strContents));
        wheel.setCurrentItem(0);
        wheel.setCyclic(true);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }
}
