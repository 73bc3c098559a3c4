/*
 * Shows a splash layout and, when a connected network exists, opens MainActivity after about two
 * seconds from a background thread. Without a connection it shows the connection-failed dialog,
 * and the thread is never started.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

public class SplashScreen extends Activity {

    Thread mSplashThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Inside the anonymous Thread, this refers to the thread, so the activity is captured here
        // to serve as the Intent's context.
        final SplashScreen sPlashScreen = this;

        // Shows the splash for a while, then opens the main activity
        mSplashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The thread waits on its own monitor for 2000 ms; an interrupt ends the wait
                    // early, and the code still goes on to open the next activity.
                    synchronized(this) {
                        // Wait given period of time
                        wait(2000);
                    }
                }
                catch(InterruptedException ex) {
                }
                // Finishing the splash first keeps it out of the back stack once MainActivity
                // opens.
                finish();

                // Run next activity
                Intent intent = new Intent();
                intent.setClass(sPlashScreen, MainActivity.class);
                startActivity(intent);
            }
        };

        if(!checkInternetConnection()) {
            Dialog.connectionFailed(this);
        }
        else {
            mSplashThread.start();
        }
    }

    public boolean checkInternetConnection() {
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check runs first and short-circuits, so with no active network the result is
        // false without calling isAvailable or isConnected.
        return (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected());
    }
}
