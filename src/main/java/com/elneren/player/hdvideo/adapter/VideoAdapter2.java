/*
 * Binds a list of MediaItem rows to a ListView, inflating item_video and filling in the title and
 * a "size, two spaces, date" line. setFilter and removeItem swap or shrink the list and tell the
 * view; updateList only swaps. Ids are list positions, so they change whenever the list is sorted
 * or filtered.
 */
package com.elneren.player.hdvideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneren.player.hdvideo.R;
import com.elneren.player.hdvideo.model.MediaItem;

import java.util.List;

/**
 * Shows the list that it is given (the very list, so sorting it in place shows), a row per video
 * with its title, size and date.
 */
public class VideoAdapter2 extends BaseAdapter {
    private final Context context;
    private List<MediaItem> items;

    public VideoAdapter2(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and both texts are set on every call, so a reused row
        // never keeps another item's text.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        MediaItem item = items.get(position);
        ((TextView) row.findViewById(R.id.video_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.video_details)).setText(item.getSize() + "  " + item.getDate());
        return row;
    }

    public void setFilter(List<MediaItem> filtered) {
        items = filtered;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Removes from the very list object that was passed in, so the caller's list loses the
        // element too. The position must lie within 0 to getCount() - 1, or List.remove throws.
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Shows the list without notifying: DeleteTask notifies right after.
     */
    public void updateList(List<MediaItem> list) {
        items = list;
    }
}
