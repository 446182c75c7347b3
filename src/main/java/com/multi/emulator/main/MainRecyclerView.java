/*
 * Fast-scroll list of game entries that uses a linear layout for the simple_list view type and a
 * grid otherwise, with grid columns sized from the measured width. setItems installs a new
 * MainAdapter, an optional swipe-to-delete helper and the scroll position that saveScrollPosition
 * stored. Width changes in onMeasure and calls to updateLayout or refreshAll recompute the column
 * count from the view type setting.
 */
package com.multi.emulator.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;

import com.multi.emulator.checks.CoreSettings;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MainRecyclerView extends FastScrollRecyclerView {
	private Context context;
	private GridLayoutManager layoutManager;
	private int spanCount;
	private int viewWidth;
	private ItemTouchHelper helper;

	public MainRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Starting columns before any width is known; the first measure replaces them.
		spanCount = 2;
		setupLayoutManager(spanCount);
	}

	public void saveScrollPosition() {
		RecyclerView.LayoutManager manager = getLayoutManager();
		int position;

		// GridLayoutManager extends LinearLayoutManager, so both modes report their first visible
		// row; any other manager saves 0.
		if (manager != null && manager instanceof LinearLayoutManager)
			position = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
		else
			position = 0;

		CoreSettings settings = new CoreSettings(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(settings.getKey("GAME_LIST_POSITION"), position);
		editor.apply();
	}

	public void refreshItem(int position) {
		MainAdapter adapter = (MainAdapter) getAdapter();

		if (adapter == null)
			return;

		adapter.loadThumbnail(position);
	}

	/**
	 * Applies changed display settings. The adapter caches the view type and box-art flag when it
	 * is built, so a new one is made over the current entries, after a new layout manager.
	 */
	public void refreshAll() {
		MainAdapter adapter = (MainAdapter) getAdapter();

		if (adapter == null)
			return;

		List<GameEntry> items = new ArrayList<>();
		// Copies the entries in their sorted order; the new adapter sorts them again.
		for (int i = 0; i < adapter.getItemCount(); i++)
			items.add(adapter.getItem(i));
		updateSpanCount();
		setupLayoutManager(spanCount);
		setAdapter(new MainAdapter(this.context, items));
	}

	public void setItems(Context context, List<GameEntry> list, boolean readOnly) {
		if (helper != null) {
			// Detach the previous swipe helper by moving it to a throwaway view
			RecyclerView view = new RecyclerView(getContext()) {
				@Override
				public View findChildViewUnder(final float x, final float y) {
					return super.findChildViewUnder(x, y);
				}
			};

			helper.attachToRecyclerView(view);
			helper = null;
		}

		// Read-only lists get no helper, so their rows cannot be swiped away.
		if (!readOnly) {
			// No drag directions are given, only left and right swipes, and a swipe deletes the
			// row and its file through removeItem.
			helper = new ItemTouchHelper(
					new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
						@Override
						public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
								RecyclerView.ViewHolder target) {
							return true;
						}

						@Override
						public void onSwiped(RecyclerView.ViewHolder holder, int dir) {
							int position = holder.getAdapterPosition();
							removeItem(position);
						}
					});

			helper.attachToRecyclerView(this);
		}

		// Zeroing the width makes the next measure recompute columns; until then updateLayout
		// works from width 0, which gives 1 column, or 2 for grid_small.
		viewWidth = 0;
		this.context = context;
		setAdapter(new MainAdapter(this.context, list));
		updateLayout();

		CoreSettings settings = new CoreSettings(this.context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

		int position = prefs.getInt(settings.getKey("GAME_LIST_POSITION"), 0);

		// Position 0 is already the top, and positions past the new list's end are skipped.
		if (position > 0 && position < list.size())
			scrollToPosition(position);
	}

	public void updateLayout() {
		updateSpanCount();

		// List mode gets a new LinearLayoutManager each time; grid mode reuses the grid manager in
		// use and only changes its columns.
		if (getViewType().equals("simple_list") || layoutManager == null || getLayoutManager() != layoutManager)
			setupLayoutManager(spanCount);
		else
			layoutManager.setSpanCount(spanCount);
	}

	public void removeItem(int position) {
		MainAdapter adapter = (MainAdapter) getAdapter();

		if (adapter == null)
			return;

		adapter.deleteItem(position);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		// Columns are recomputed only when the width changes; list mode has no columns to set.
		if (viewWidth != getMeasuredWidth()) {
			viewWidth = getMeasuredWidth();
			updateSpanCount();

			if (!getViewType().equals("simple_list") && layoutManager != null)
				layoutManager.setSpanCount(spanCount);
		}
	}

	private void updateSpanCount() {
		float density = getResources().getDisplayMetrics().density;
		// Columns are the width divided by 144 dp, then shifted by view type. Example: 1080 px at
		// density 3 gives 1080 / 432 = 2.5, truncated to 2; grid_small makes it 4 and grid_large
		// makes it 0, which is raised to 1.
		int value = (int) (viewWidth / (144.0f * density));
		int delta = 0;

		switch (getViewType()) {
		case "grid_small":
			delta = 2;
			break;
		case "grid_large":
			delta = -2;
			break;
		}

		value += delta;

		spanCount = Math.max(1, value);
	}

	private String getViewType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("key_settings_display_view_type", "simple_list");
	}

	/**
	 * Only the grid manager is kept in layoutManager, so after a switch to list mode the field
	 * still holds the old grid; updateLayout compares it with the installed manager before reusing
	 * it.
	 */
	private void setupLayoutManager(int spanCount) {
		String viewType = getViewType();

		if (viewType.equals("simple_list"))
			setLayoutManager(new LinearLayoutManager(context));
		else {
			layoutManager = new GridLayoutManager(context, spanCount);
			setLayoutManager(layoutManager);
		}

		setHasFixedSize(true);
	}
}
