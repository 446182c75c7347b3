/*
 * Shows game entries in a RecyclerView, kept in order by a SortedList whose callback turns each
 * insert, remove, move and change into a notification on this adapter. Display settings come from
 * default shared preferences: the view type picks list or card layouts and the title size, and the
 * box-art flag lets box art win over other images. Row clicks open the entry and the option button
 * shows its menu, both through the hosting MainActivity. Deletion removes the file through the
 * storage manager before dropping the row.
 */
package com.multi.emulator.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.multi.emulator.MainActivity;
import com.multi.emulator.R;
import com.multi.emulator.StoragePathManager;
import com.multi.emulator.utility.EmulatorUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {
    private Bitmap unarchiveIcon;
    private Bitmap noImageIcon;
    private Bitmap folderIcon;
    private Bitmap upIcon;
    private LayoutInflater inflater;
    private StoragePathManager fileManager;
    private Context context;
    private SortedList<GameEntry> items;
    private boolean showBoxArt;
    private String viewType;

    public MainAdapter(Context context, List<GameEntry> items) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        fileManager = new StoragePathManager(this.context);
        // The callback gets this adapter so SortedList changes become RecyclerView notifications;
        // addAll sorts the first entries.
        this.items = new SortedList<>(GameEntry.class, new SortedCallback(this));
        this.items.addAll(items);

        // Each icon is decoded on its own, so running out of memory on one leaves only that icon
        // null, and binding then shows no picture for that kind of row.
        try {
            unarchiveIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.unarchive);
        } catch (OutOfMemoryError e) {
            unarchiveIcon = null;
            System.gc();
        }

        try {
            noImageIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.noimage);
        } catch (OutOfMemoryError e) {
            noImageIcon = null;
            System.gc();
        }

        try {
            folderIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.folder);
        } catch (OutOfMemoryError e) {
            folderIcon = null;
            System.gc();
        }

        try {
            upIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.up);
        } catch (OutOfMemoryError e) {
            upIcon = null;
            System.gc();
        }

        loadPreferences();
    }

    /**
     * Caches the box-art flag (off by default) and the view type (simple_list by default); binding
     * and holder creation use these cached values until the next call.
     */
    private void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        showBoxArt = sharedPreferences.getBoolean("key_settings_display_enable_box_art", false);
        viewType = sharedPreferences.getString("key_settings_display_view_type", "simple_list");
    }

    /**
     * Returns the title's first character as the fast-scroll label, or an empty string for an
     * empty title or a position past the end.
     */
    @Override
    public String getSectionName(int position) {
        String result = "";

        if (items != null && items.size() > position) {
            String title = items.get(position).title;

            if (title.length() < 1) {
                return result;
            }

            result = title.substring(0, 1);
        }

        return result;
    }

    public GameEntry getItem(int position) {
        return items.get(position);
    }

    public void loadThumbnail(int position) {
        if (items == null || items.size() <= position) {
            return;
        }

        GameEntry entry = items.get(position);
        String title = entry.title;

        // Rereads the settings so a box-art flag changed since construction applies to the rebind
        // below.
        loadPreferences();

        // The entry's image is the quick-save picture, as in a freshly loaded list; the binding
        // draws existing box art before it. No picture clears the entry's image.
        entry.imagePath = fileManager.getStatePath(title, 0);
        notifyItemChanged(position);
    }

    public void deleteItem(int position) {
        if (items == null || items.size() <= position) {
            return;
        }

        GameEntry entry = items.get(position);
        String path = entry.filePath;

        // A failed removal is only logged; the row is still dropped from the list.
        try {
            fileManager.removeRom(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // SortedList notifies the removal itself.
        items.remove(entry);
        // Click listeners keep the position captured at bind time, so rows from the removed
        // position onward are rebound to refresh it.
        notifyItemRangeChanged(position, getItemCount());
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    /**
     * Every position is its own view type, so a holder is reused only for the same position;
     * onCreateViewHolder ignores this value and takes the layout from the cached setting.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final CardViewHolder cardHolder = (CardViewHolder) holder;
        // The entry comes from the holder's adapter position rather than the passed index, and the
        // click handlers pass this same position along as the bound position.
        final int boundPosition = holder.getAdapterPosition();
        final GameEntry entry = items.get(boundPosition);
        String title = entry.title;

        cardHolder.title.setText(title);

        String boxArtPath = fileManager.getBoxArtPath(title);
        Bitmap bitmap;

        // Image order is box art when enabled and a path is returned, then the up or folder icon,
        // then for entries with no image the archive icon for ECM, 7z, zip or RAR titles or the
        // placeholder otherwise, and else the entry's own image. A folder with box art shows the
        // box art. An icon that failed to decode is null and clears the image.
        if (showBoxArt && boxArtPath != null)
            bitmap = EmulatorUtils.loadSampledBitmap(boxArtPath);
        else if (entry.isUpEntry)
            bitmap = upIcon;
        else if (entry.isFolder)
            bitmap = folderIcon;
        else if (entry.imagePath == null)
            if (EmulatorUtils.isEcmFile(title) || EmulatorUtils.is7zFile(title) || EmulatorUtils.isZipFile(title)
                    || EmulatorUtils.isRarFile(title))
                bitmap = unarchiveIcon;
            else
                bitmap = noImageIcon;
        else
            bitmap = EmulatorUtils.loadSampledBitmap(entry.imagePath);

        ((ImageView) cardHolder.card.findViewById(R.id.cardArticleImage)).setImageBitmap(bitmap);

        // setClipToOutline exists from API 21, so older devices keep the image unclipped.
        if (Build.VERSION.SDK_INT >= 21) {
            cardHolder.card.findViewById(R.id.cardArticleImage).setClipToOutline(true);
        }

        View.OnClickListener optionClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof MainActivity) {
                    // Read at click time because the row may have moved since binding; a negative
                    // position means the holder is no longer bound to an item.
                    int position = cardHolder.getAdapterPosition();

                    if (items == null || position < 0) {
                        return;
                    }

                    ((MainActivity) context).showRomPopupMenu(v, items.get(position), boundPosition);
                }
            }
        };

        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof MainActivity) {
                    // Same check as the option handler; the item comes from the current position
                    // while boundPosition is passed as it was captured.
                    int position = cardHolder.getAdapterPosition();

                    if (items == null || position < 0) {
                        return;
                    }

                    ((MainActivity) context).openRom(items.get(position), boundPosition);
                }
            }
        };

        cardHolder.card.setOnClickListener(itemClick);

        // Only file entries get the option menu; INVISIBLE rather than GONE keeps the same row
        // layout for folders and the up entry.
        if (!entry.isUpEntry && !entry.isFolder) {
            cardHolder.card.findViewById(R.id.cardArticleOptionMenu).setVisibility(View.VISIBLE);
            cardHolder.card.findViewById(R.id.cardArticleOptionMenu).setOnClickListener(optionClick);
        } else
            cardHolder.card.findViewById(R.id.cardArticleOptionMenu).setVisibility(View.INVISIBLE);

        // Card layouts also open the option menu from the title and size the title text by grid
        // variant; any other value keeps the layout's text size.
        if (!viewType.equals("simple_list")) {
            cardHolder.card.findViewById(R.id.cardArticleTitle).setOnClickListener(optionClick);
            TextView textView = (TextView) cardHolder.card.findViewById(R.id.cardArticleTitle);

            switch (viewType) {
                case "grid":
                    textView.setTextSize(12.0f);
                    break;
                case "grid_small":
                    textView.setTextSize(7.0f);
                    break;
                case "grid_large":
                    textView.setTextSize(18.0f);
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;

        // Uses the cached setting, not the viewType parameter, which here is the position.
        if (this.viewType.equals("simple_list"))
            v = inflater.inflate(R.layout.activity_main_view_list, viewGroup, false);
        else
            v = inflater.inflate(R.layout.activity_main_view_card, viewGroup, false);

        return new CardViewHolder(v);
    }

    /**
     * Both views are looked up once by ID, so the list and card layouts must each define
     * cardArticleTitle and cardView.
     */
    private static class CardViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView card;

        public CardViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.cardArticleTitle);
            card = (CardView) itemView.findViewById(R.id.cardView);
        }
    }

    private static class SortedCallback extends SortedList.Callback<GameEntry> {
        private RecyclerView.Adapter adapter;

        SortedCallback(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Up entries sort before all others and tie with each other; the rest compare titles
         * without extension, ignoring case. Example: "b.zip" against "A.nes" compares "b" with
         * "A", so "A.nes" comes first.
         */
        public int compareEntries(GameEntry left, GameEntry right) {
            if (left.isUpEntry && !right.isUpEntry)
                return -1;
            else if (left.isUpEntry)
                return 0;
            else if (right.isUpEntry)
                return 1;

            return left.getSortTitle().compareToIgnoreCase(right.getSortTitle());
        }

        @Override
        public boolean areContentsTheSame(GameEntry oldItem, GameEntry newItem) {
            return hasSameContent(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(GameEntry item1, GameEntry item2) {
            return isSameItem(item1, item2);
        }

        /**
         * Entries with equal titles count as the same item for SortedList.
         */
        public boolean isSameItem(GameEntry item1, GameEntry item2) {
            return item1.title.equals(item2.title);
        }

        /**
         * Always false, so whenever SortedList matches an existing item during an add or update it
         * reports the row as changed and it is rebound.
         */
        public boolean hasSameContent(GameEntry item1, GameEntry item2) {
            return false;
        }

        @Override
        public int compare(GameEntry o1, GameEntry o2) {
            return compareEntries(o1, o2);
        }

        /**
         * Each callback forwards SortedList's range to the matching adapter notification.
         */
        @Override
        public void onChanged(int position, int count) {
            adapter.notifyItemRangeChanged(position, count);
        }

        @Override
        public void onInserted(int position, int count) {
            adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onRemoved(int position, int count) {
            adapter.notifyItemRangeRemoved(position, count);
        }
    }
}
