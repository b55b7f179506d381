package com.km.photolayers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.km.photolayers.R;
import com.km.photolayers.bean.ImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;

/**
 * Grid cells of the saved creations: the thumbnail, loaded by the shared image loader, and the
 * title under it.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {

    private int mLayoutId;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    public GridViewAdapter(Context context, int layoutId, ArrayList<ImageItem> items) {
        super(context, layoutId, items);
        mLayoutId = layoutId;
        mImageLoader = ImageLoader.getInstance();
        // While a thumbnail loads the cell shows the loader drawable, and a missing or unreadable
        // file falls back to the stock gallery icon.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loader)
                .showImageOnFail(android.R.drawable.ic_menu_gallery)
                .showImageForEmptyUri(android.R.drawable.ic_menu_gallery)
                .cacheInMemory(true)
                .build();
    }

    /** Shows the given list in place of the current one. */
    public void updateItems(ArrayList<ImageItem> items) {
        // Without this, clear and addAll would each refresh the grid; notifyDataSetChanged below
        // refreshes once and turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    /** Drops the thumbnails of the shown items from the loader's memory cache. */
    public void cleanMemory() {
        for (int i = 0; i < getCount(); i++) {
            // The key must match the URI built in getView exactly, or nothing is evicted.
            MemoryCacheUtils.removeFromCache("file://" + getItem(i).getImagePath(), mImageLoader.getMemoryCache());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell already carries its ViewHolder, so the findViewById lookups run only
        // once for each inflated cell.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageItem item = getItem(position);
        holder.title.setText(item.getTitle());
        // The loader ties the request to the ImageView, so a recycled cell ends up with the
        // picture of its new item.
        mImageLoader.displayImage("file://" + item.getImagePath(), holder.image, mOptions);
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView title;
    }
}
