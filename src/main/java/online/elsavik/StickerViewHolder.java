/*
 * Keeps the single preview image view of a sticker cell, found once when the holder is built.
 */
package online.elsavik;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

public class StickerViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView image;

    StickerViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.sticker_preview);
    }
}
