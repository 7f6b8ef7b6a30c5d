/*
 * Keeps one SurfaceView per user in insertion order, with the local user's surface moved to the
 * front, and lays them out as equal cells. Each add or remove rebuilds the child list from the
 * map, and adding children makes the framework measure and lay out again. onMeasure and onLayout
 * both work out the grid from the child count. The number of rows is the square root of the count,
 * rounded up, and the number of columns is the count divided by the rows, rounded up.
 */
package com.taltatro.instaconnect_doctor.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.taltatro.instaconnect_doctor.AgoraStats.StatsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the users' video surfaces in equal cells: one fills the container, two are stacked, and
 * more fill a grid of about as many rows as columns. The local user's surface is first.
 */
public class VideoGridContainer extends ViewGroup {

    /**
     * The local surface is stored under this key instead of its own uid, so there is at most one
     * local entry.
     */
    private static final int LOCAL_UID = 0;
    /**
     * Insertion order here becomes the child order and so the cell order, filled row by row.
     */
    private final Map<Integer, SurfaceView> mUserViews = new LinkedHashMap<>();
    private StatsManager mStatsManager;

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatsManager(StatsManager statsManager) {
        mStatsManager = statsManager;
    }

    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal) {
        int key = isLocal ? LOCAL_UID : uid;
        // Removing first makes a re-added remote user move to the end, because putting an existing
        // key into a LinkedHashMap keeps its old position.
        mUserViews.remove(key);
        if (isLocal) {
            // Copies the other entries, clears the map and re-inserts them after the local one, so
            // the local surface comes first in iteration order.
            Map<Integer, SurfaceView> others = new LinkedHashMap<>(mUserViews);
            mUserViews.clear();
            mUserViews.put(key, surface);
            mUserViews.putAll(others);
        } else {
            mUserViews.put(key, surface);
        }
        requestGridLayout();
    }

    public void removeUserVideo(int uid, boolean isLocal) {
        mUserViews.remove(isLocal ? LOCAL_UID : uid);
        requestGridLayout();
    }

    private void requestGridLayout() {
        // Detaches every surface and re-adds them in map order; onLayout places cells by child
        // index, so this order decides each cell.
        removeAllViews();
        for (SurfaceView surface : mUserViews.values()) {
            addView(surface);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full offered size whatever the spec mode; each child is then given an exact
        // cell size, and integer division leaves any leftover pixels unused at the right and
        // bottom.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int rows = rows(count);
        // Ceiling division: 5 children give rows = ceil(sqrt 5) = 3 and columns = (5 + 2) / 3 = 2,
        // so each cell is width/2 by height/3 and the last row holds one cell.
        int columns = (count + rows - 1) / rows;
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height / rows, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int rows = rows(count);
        int columns = (count + rows - 1) / rows;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Child i goes to column i % columns and row i / columns. With 2 columns, child 3 sits
            // in column 1 of row 1.
            int left = (i % columns) * child.getMeasuredWidth();
            int top = (i / columns) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private int rows(int count) {
        return (int) Math.ceil(Math.sqrt(count));
    }
}
