/*
 * Backs a RecyclerView of screenshot files. The activity passes a list of path strings, each bound
 * cell loads its file through Picasso into a single ImageView, and a tap hands that path back to
 * ScreenshotActivity.showScreenshotDialog. The adapter keeps the given list itself, not a copy, so
 * the activity's later changes to that list show up once the adapter is notified.
 */
package com.multi.emulator.screenshot;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.multi.emulator.R;
import com.multi.emulator.ScreenshotActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * One image cell per screenshot path. A tap opens the preview dialog of that image.
 */
public class ScreenshotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private ScreenshotActivity activity;
    private List<String> items;

    public ScreenshotAdapter(ScreenshotActivity activity, List<String> items) {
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
        final ImageViewHolder imageHolder = (ImageViewHolder) holder;

        // The path string is wrapped in a File so Picasso reads the image from local storage.
        Picasso.with(activity).load(new File(items.get(i))).into(imageHolder.image);

        imageHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from i, so rows moved or
                // removed since binding still open the right path. A value of -1 means the holder
                // has left the list, and the tap is ignored.
                int position = imageHolder.getAdapterPosition();
                if (position < 0) {
                    return;
                }

                activity.showScreenshotDialog(items.get(position));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ImageViewHolder(inflater.inflate(R.layout.item_screenshot, viewGroup, false));
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.iv_screenshot);
        }
    }
}
