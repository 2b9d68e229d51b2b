/*
 * Measures at the ad size times the screen density, so 320 by 50 dp at density 2 gives 640 by 100
 * px.
 */
package ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view. The ad service is not rebuilt here: the view takes the
 * size that it is given and loads no ad.
 */
public class AdView extends View {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        // no ad service to ask for this unit
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void loadAd(AdRequest request) {
        // no ad service to load from
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }
}
