/*
 * Holds one sticker's file name and emoji list, which are fixed at construction, and a size and
 * view holder that other code sets later; size reads 0 until setSize runs.
 */
package online.elsavik;

import java.util.List;

/**
 * One sticker of a pack: its asset file name, its emojis and, once read, its size in bytes.
 */
public class Sticker {
    final String imageFileName;
    final List<String> emojis;
    long size;
    // the cell that shows this sticker, set when StickerAdapter binds it
    StickerViewHolder viewHolder;

    Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    void setSize(long size) {
        this.size = size;
    }
}
