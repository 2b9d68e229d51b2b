/*
 * Shows a pack's stickers as a grid of square animated images, where a tap plays one sticker and
 * stops the others. onCreateViewHolder sizes and pads each cell. onBindViewHolder loads the
 * sticker through Fresco from its no-cache content URI and stores the holder on the Sticker.
 * playAnimationAt later walks those stored holders to start or stop animations. The Sticker
 * objects are therefore state shared between binding and tap handling.
 */
package online.elsavik;

import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerViewHolder> {

    private final LayoutInflater inflater;
    private final int imageSize;
    private int padding;
    private final int placeholderRes;
    /**
     * Caps the item count when positive. Zero, the value the constructor sets, means every sticker
     * is shown.
     */
    private int maxCount;
    private StickerPack pack;

    StickerAdapter(LayoutInflater layoutInflater, int placeholderRes, int imageSize, int padding, StickerPack pack) {
        this.imageSize = imageSize;
        this.padding = padding;
        this.maxCount = 0;
        this.inflater = layoutInflater;
        this.placeholderRes = placeholderRes;
        this.pack = pack;
    }

    private void onStickerClick(int position, View view) {
        playAnimationAt(position);
    }

    @Override
    public int getItemCount() {
        // Example: 30 stickers with maxCount 12 give 12, and with maxCount 0 they give 30.
        int count = pack.getStickers().size();
        if (maxCount > 0) {
            count = Math.min(count, maxCount);
        }
        return count;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, final int position) {
        // The placeholder shows until the controller below finishes loading. It also hides the
        // previous sticker when a holder is reused.
        holder.image.setImageResource(placeholderRes);
        // Positions 0 to 3, the first four cells, start animating as soon as they load. The others
        // wait for a tap.
        boolean playImmediately = position <= 3;
        final Sticker sticker = pack.getStickers().get(position);
        // Records which cell shows this sticker so that playAnimationAt can reach its animation.
        sticker.viewHolder = holder;
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(StickerPackQuery.assetNoCacheUri(pack.identifier, sticker.imageFileName))
                .setAutoPlayAnimations(playImmediately)
                .build();
        // The lambda captures the position bound now. Rebinding replaces the listener, so a tap
        // names the sticker currently shown.
        holder.image.setOnClickListener((view) -> onStickerClick(position, view));
        holder.image.setController(controller);
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.sticker_image, parent, false);
        StickerViewHolder viewHolder = new StickerViewHolder(view);
        ViewGroup.LayoutParams layoutParams = viewHolder.image.getLayoutParams();
        // Width and height both use imageSize, so every cell is square whatever the layout file
        // says.
        layoutParams.height = this.imageSize;
        layoutParams.width = this.imageSize;
        viewHolder.image.setLayoutParams(layoutParams);
        viewHolder.image.setPadding(padding, padding, padding, padding);
        return viewHolder;
    }

    /**
     * Starts the tapped sticker and stops any other that is running. Stickers never bound have no
     * holder and are skipped. A recycled holder also stays on the sticker that it showed before,
     * so the tapped cell's holder is never stopped.
     */
    public void playAnimationAt(int position) {
        List<Sticker> list = pack.getStickers();
        for (int i = 0; i < list.size(); i++) {
            StickerViewHolder holder = list.get(i).viewHolder;
            if (holder != null) {
                Animatable animatable = holder.image.getController().getAnimatable();
                if (animatable != null) {
                    if (position == i) {
                        animatable.start();
                    } else if (animatable.isRunning() && holder != list.get(position).viewHolder) {
                        animatable.stop();
                    }
                }
            }
        }
    }
}
