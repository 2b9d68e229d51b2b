/*
 * Holds the views of one sticker pack row: the root, title, publisher, file size, add button and
 * the strip of preview images. The lookups by id run once per holder, so binding code can reuse
 * them. An id missing from the layout leaves its field null.
 */
package online.elsavik;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class StickerPackViewHolder extends RecyclerView.ViewHolder {
    View rootView;

    TextView title;
    TextView publisher;
    TextView fileSize;
    ImageView addButton;
    LinearLayout imageList;

    StickerPackViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        title = itemView.findViewById(R.id.sticker_pack_title);
        publisher = itemView.findViewById(R.id.sticker_pack_publisher);
        fileSize = itemView.findViewById(R.id.sticker_pack_filesize);
        addButton = itemView.findViewById(R.id.add_button_on_list);
        imageList = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
    }
}
