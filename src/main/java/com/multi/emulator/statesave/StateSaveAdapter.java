/*
 * Binds GameEntry state slots to rows of R.layout.item_state_save and routes taps back to
 * StateSaveActivity. A click calls selectSlot and a long press calls confirmDelete, each with the
 * row's current adapter position. The entries list is the activity's own object, not a copy, so
 * changes the activity makes appear once the adapter is notified. Thumbnails are decoded with
 * EmulatorUtils.loadSampledBitmap inside each bind, on the thread that binds the row.
 */
package com.multi.emulator.statesave;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.multi.emulator.R;
import com.multi.emulator.StateSaveActivity;
import com.multi.emulator.main.GameEntry;
import com.multi.emulator.utility.EmulatorUtils;

import java.util.List;

/**
 * One row per state slot: thumbnail, title, date label and file path. A tap selects the slot and
 * a long press asks to delete it.
 */
public class StateSaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private StateSaveActivity activity;
    private List<GameEntry> items;

    public StateSaveAdapter(StateSaveActivity activity, List<GameEntry> items) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final SlotViewHolder slotHolder = (SlotViewHolder) holder;
        // Each bind sets all four views, including a null bitmap for slots without an image. A
        // recycled row therefore never keeps the previous slot's thumbnail or text.
        GameEntry entry = items.get(i);

        slotHolder.title.setText(entry.title);
        slotHolder.label.setText(entry.label);
        slotHolder.path.setText(entry.filePath);
        // A slot without a thumbnail shows no image.
        slotHolder.image.setImageBitmap(entry.imagePath == null ? null
                : EmulatorUtils.loadSampledBitmap(entry.imagePath));

        // The position is read at click time; -1 (holder no longer in the list) is refused by
        // selectSlot and confirmDelete.
        slotHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectSlot(slotHolder.getAdapterPosition());
            }
        });
        slotHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.confirmDelete(slotHolder.getAdapterPosition());
                // Returning true consumes the long press, so the row's plain click listener does
                // not also fire and select the slot that is being deleted.
                return true;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SlotViewHolder(inflater.inflate(R.layout.item_state_save, viewGroup, false));
    }

    /**
     * Looks up the four views once per inflated row, so binding needs no findViewById calls.
     */
    private static class SlotViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView label;
        TextView path;

        public SlotViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.iv_state_image);
            title = (TextView) itemView.findViewById(R.id.tv_state_title);
            label = (TextView) itemView.findViewById(R.id.tv_state_label);
            path = (TextView) itemView.findViewById(R.id.tv_state_path);
        }
    }
}
