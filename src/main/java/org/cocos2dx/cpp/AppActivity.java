/*
 * Records in shared preferences whether this activity is on screen, setting the flag on every
 * resume and clearing it on every pause, and hands itself to NotificationsPlugin when constructed.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;

import com.astrobotgames.AgeOfGaints.R;
import com.lorsarix.extensions.NotificationsPlugin;

public class AppActivity extends Activity {

    public AppActivity() {
        new NotificationsPlugin(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAppInForeground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setAppInForeground(false);
    }

    private void setAppInForeground(boolean inForeground) {
        // commit writes synchronously, so the flag is already stored when the lifecycle callback
        // returns and a fired alarm reads the current state.
        getSharedPreferences("com.astrobotgames.AgeOfGaints", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean(getString(R.string.app_in_foreground), inForeground)
                .commit();
    }
}
