package com.km.photolayers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.km.photolayers.R;
import com.km.photolayers.draw.Layer;

import java.util.ArrayList;

/**
 * One row a layer, row 0 the background. The adapter keeps the list it is handed (PhotoLayerView's
 * own list), so it never copies or clears it.
 */
public class LayerListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int mLayoutId;
	private ArrayList<Layer> mLayers;

	public LayerListAdapter(Context context, int layoutId, ArrayList<Layer> layers) {
		mInflater = LayoutInflater.from(context);
		mLayoutId = layoutId;
		mLayers = layers;
	}

	public void updateItems(ArrayList<Layer> layers) {
		mLayers = layers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLayers.size();
	}

	@Override
	public Layer getItem(int position) {
		return mLayers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(mLayoutId, parent, false);
		}
		Layer layer = mLayers.get(position);
		ImageView picture = (ImageView) row.findViewById(R.id.imageview_layer);
		// The background has only a thumb, the photo layers only their ImageObject.
		if (layer.getThumb() != null) {
			picture.setImageBitmap(layer.getThumb());
		} else {
			picture.setImageBitmap(layer.getImageObject().getBitmap());
		}
		row.setBackgroundResource(layer.isSelected() ? R.drawable.layer_selected : 0);
		return row;
	}
}
