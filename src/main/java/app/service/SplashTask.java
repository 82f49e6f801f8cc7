/*
 * Background task for the splash screen. In the background it opens the database manager if the
 * activity has none yet, and hands it to the activity. On failure it shows the returned message on
 * the splash text view, and that view update is posted through runOnUiThread. The result step then
 * calls the activity's initialize.
 */
package app.service;

import android.util.Pair;
import android.widget.TextView;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.MainActivity;
import com.peltarel.pschyrembel.R;

/**
 * Loads the database behind the splash screen, then always calls initialize.
 */
public class SplashTask extends AsyncTaskRunner {

    @Override
    protected Object doInBackground(Object[] params) {
        return loadSplash((Void[]) params);
    }

    @Override
    protected void onResult(Object result) {
        onSplashDone((Void) result);
    }

    protected Void loadSplash(Void... none) {
        MainActivity activity = DGApplication.getMainActivity();
        if (activity != null && !activity.isDatabaseReady()) {
            // The pair holds the manager or null, plus a message for the splash text when loading
            // failed.
            final Pair<DatabaseManager, String> state = DatabaseManager.getInstance(DGApplication.getAppContext());

            if (state.first != null) {
                activity.setDatabaseManager(state.first);
            } else {
                TextView splashText = (TextView) activity.findViewById(R.id.splash_text);
                if (splashText != null) {
                    // A null or empty message leaves the splash text unchanged.
                    if (state.second != null && !state.second.isEmpty()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                splashText.setText(state.second);
                            }
                        });
                    }
                }
            }

        }

        return null;
    }

    protected void onSplashDone(Void unused) {
        // The base onResult runs first, before the activity's initialize is called.
        super.onResult(unused);

        MainActivity activity = DGApplication.getMainActivity();
        if (activity != null) {
            activity.initialize();
        }
    }

}
