/*
 * Prints, rather than asserts, what EntryActivity loads or starts on launch and what
 * BackupActivity shows. Its output therefore depends on whether anything in the test environment
 * handles web links.
 */
package online.elsavik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example: starts the app's screens in Robolectric the way Android does and
 * prints what they show. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // NEW_TASK matters here: without it, EntryActivity finishes and relaunches itself instead
        // of showing the site.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
        WebView webView = entry.findViewById(R.id.web_view);
        // This is null, and prints as "null", when the site loaded in the WebView and no other
        // activity started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("EntryActivity WebView: " + (webView == null ? "none" : shadowOf(webView).getLastLoadedUrl()));
        System.out.println("EntryActivity started: " + started);

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        System.out.println("BackupActivity installed packs: " + ((TextView) backup.findViewById(R.id.totalPack)).getText()
                + ", button: " + ((Button) backup.findViewById(R.id.backupButton)).getText());
    }
}
