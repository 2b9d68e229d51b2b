/*
 * Each launch adds one full-screen image view over the activity's content. destroy removes it if
 * it is still attached and drops the reference, so calling destroy before any launch, or twice,
 * does nothing.
 */
package splashscreens;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Small working replacement for the browser helper library's splash screen. While the Trusted Web
 * Activity launches, the activity shows the logo on the given colour; destroy removes it. The
 * splash is not handed on to the browser, so the matrix, the fade-out and the file provider are
 * not used.
 */
public class PwaWrapperSplashScreenStrategy {
    private final Activity activity;
    private final int drawableId;
    private final int backgroundColor;
    private final ImageView.ScaleType scaleType;
    private ImageView splashView;

    public PwaWrapperSplashScreenStrategy(Activity activity, int drawableId, int backgroundColor,
                                          ImageView.ScaleType scaleType, Matrix transformationMatrix,
                                          int fadeOutDurationMillis, String fileProviderAuthority) {
        this.activity = activity;
        this.drawableId = drawableId;
        this.backgroundColor = backgroundColor;
        this.scaleType = scaleType;
    }

    public void onTwaLaunchInitiated() {
        splashView = new ImageView(activity);
        splashView.setImageResource(drawableId);
        splashView.setBackgroundColor(backgroundColor);
        splashView.setScaleType(scaleType);
        activity.addContentView(splashView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onActivityEnterAnimationComplete() {
        // the splash shows as soon as the launch starts, so there is nothing to wait for
    }

    public void destroy() {
        if (splashView != null && splashView.getParent() != null) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        splashView = null;
    }
}
