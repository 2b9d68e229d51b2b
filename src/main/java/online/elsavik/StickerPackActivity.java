/*
 * Finds the pack named in the intent among all packs that StickerPackQuery returns and closes the
 * screen when none matches. Otherwise it fills a StickerPackViewHolder built over the whole
 * content view and a four-column grid served by StickerAdapter. The add button passes the pack's
 * name and identifier to StickerBackup.enableStickerPack.
 */
package online.elsavik;

import android.os.Bundle;
import android.text.format.Formatter;

import androidx.recyclerview.widget.GridLayoutManager;

import startup.StartupTasks;

/**
 * Shows one pack, named by the intent's "sticker_pack_id" extra: its details, an add button and
 * the grid of its sticker previews.
 */
public class StickerPackActivity extends BaseStickerActivity {
    private static final int COLUMNS = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the previews' SimpleDraweeViews need Fresco before the layout inflates
        StartupTasks.run(this);
        setContentView(R.layout.activity_sticker_pack);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String identifier = getIntent().getStringExtra("sticker_pack_id");
        StickerPack pack = null;
        // The loop does not stop at a match, so with duplicate identifiers the last one wins. A
        // missing extra matches nothing, and the activity finishes.
        for (StickerPack candidate : StickerPackQuery.fetchPacks(this, null)) {
            if (candidate.identifier.equals(identifier)) {
                pack = candidate;
            }
        }
        if (pack == null) {
            finish();
            return;
        }
        // This is a final copy for the click lambda, because pack itself is reassigned in the
        // loop.
        final StickerPack shown = pack;

        StickerPackViewHolder holder = new StickerPackViewHolder(findViewById(android.R.id.content));
        holder.title.setText(pack.name);
        holder.publisher.setText(pack.publisher);
        // Stickers whose size was never set add 0 to the total.
        long size = 0;
        for (Sticker sticker : pack.getStickers()) {
            size += sticker.size;
        }
        holder.fileSize.setText(Formatter.formatShortFileSize(this, size));
        holder.addButton.setOnClickListener(v -> new StickerBackup(this).enableStickerPack(shown.name, shown.identifier));

        // Each cell is a quarter of the screen width, so a width of 1080 px gives 270 px cells;
        // the adapter also receives a tenth of that, 27.
        int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        BottomFadingRecyclerView grid = holder.imageList.findViewById(R.id.sticker_list);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        grid.setAdapter(new StickerAdapter(getLayoutInflater(), R.drawable.sticker_placeholder, cellSize, cellSize / 10, pack));
    }
}
