/*
 * Initializes Fresco with the application context at most once per process, so screens can call
 * run on every creation without repeating the setup.
 */
package startup;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/*
    Start-up work that the app's screens need before they inflate their layouts
 */
public class StartupTasks {

    // Fresco must be initialized once before any SimpleDraweeView inflates
    public static void run(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context.getApplicationContext());
        }
    }
}
