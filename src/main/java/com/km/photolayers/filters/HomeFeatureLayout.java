/*
 * Builds a horizontal strip of filter previews and reports which one the user picks.
 * setFeatureItems stores the inputs, rebuilds one row of items sized to a quarter of the given
 * screen width, and then creates the fling detector. Every touch reaches that detector through
 * dispatchTouchEvent. A tap on an item, or a fling, updates mActiveFeature and passes it to the
 * onItemLocked listener. Flings move the index by one and notify the listener at most once every
 * two seconds.
 */
package com.km.photolayers.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.km.photolayers.R;
import com.km.photolayers.cutpaste.Constant;

import java.util.ArrayList;

public class HomeFeatureLayout extends HorizontalScrollView {

	/**
	 * Time of the last fling that reached the listener. Because it starts at construction time,
	 * flings in the first two seconds only move the index and send no notification.
	 */
	private long mLastSwipe = System.currentTimeMillis();
	
	/**
	 * Callback that receives the index of the item chosen by a tap or a fling.
	 */
	public interface onItemLocked {
		void onEffectLockedinCenter(int selectedItemIndex);
	}

	/**
	 * Holds the name list passed to setFeatureItems. The fling handler reads only its size, to
	 * clamp the index.
	 */
	private ArrayList mItems = null;
	private onItemLocked mListener;
	/**
	 * Index of the current item, kept between 0 and the item count minus one.
	 */
	private int mActiveFeature = 0;
	/**
	 * A fling counts only when the horizontal travel is more than this many pixels and the
	 * horizontal speed is above SWIPE_THRESHOLD_VELOCITY pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	/**
	 * Minimum gap between two notifications sent by flings. Taps are not throttled.
	 */
	private static final int TIME_THRESHOLD_SWIPE = 2000; //milli second
	private GestureDetector mGestureDetector;
	private Point point;
	private EffectsLoader mEffectsLoader;
	private Context context;
	private Bitmap bitmap,transparent;
	
	
	public HomeFeatureLayout(Context context) {
		super(context);
	}

	public HomeFeatureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeFeatureLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	public void setOnItemLockedListener(onItemLocked mListener) {
		this.mListener = mListener;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The fling detector sees every touch, also those starting on an item.
		if (mGestureDetector != null) mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Adds one item per name, each showing its filter preview
	 */
	public void setFeatureItems(final Context context,EffectsLoader mEffectsLoader,Bitmap bitmap,Bitmap transparent, ArrayList<String> mListNames,Point point,Constant.FILTERS[] filterList ) {
		// mListener must be set before an item is tapped or flung, because both handlers call it
		// directly.
		this.context=context;
		this.mEffectsLoader=mEffectsLoader;
		this.bitmap=bitmap;
		this.mItems=mListNames;
		this.transparent=transparent;
		this.point=point;
		this.mActiveFeature = 0;
		// Clears the previous wrapper, so repeated calls rebuild the strip instead of stacking new
		// items on the old ones.
		removeAllViews();
		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		addView(internalWrapper);
		// Four items fill the width. For example, point.x of 1080 gives items 270 px wide and 153
		// px tall (270 × 0.57).
		int featureWidth = point.x/4;
		for (int i = 0; i < mListNames.size(); i++) {
			RelativeLayout mView =  (RelativeLayout) View.inflate(getContext(), R.layout.layout_effect_item,null);
			ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(featureWidth, (int)((featureWidth*.57)));
			mView.setLayoutParams(param);
			TextView catName = (TextView) mView.findViewById(R.id.textView_cat_name);
			
			try {
				catName.setText(mListNames.get(i));
			} catch (Exception e) {
				catName.setText("");
			}
			ImageButton imgIcon = (ImageButton) mView.findViewById(R.id.imageViewCategoryIcon);
			ProgressBar mProgressBar =(ProgressBar) mView.findViewById(R.id.progressBar1);
			// The view id is the item index, which the click handler reads back as the selected
			// feature.
			imgIcon.setId(i);
			imgIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mActiveFeature=v.getId();
					mListener.onEffectLockedinCenter(mActiveFeature);
				}
			});
			// filterList is indexed in step with the names, so it needs at least as many entries
			// as mListNames. The plain bitmap is shown first, before DisplayImage gets the filter,
			// the button and its progress bar.
			imgIcon.setImageBitmap(bitmap);
			imgIcon.setTag(filterList[i]);
			
			mEffectsLoader.DisplayImage(filterList[i], "", context, imgIcon, mProgressBar);
			
			internalWrapper.addView(mView);
		}
		mActiveFeature=0;
		// mActiveFeature is 0 here, so every rebuild scrolls the strip back to its start.
		int scrollTo = mActiveFeature * featureWidth;
		smoothScrollTo(scrollTo, 0);
		// If the user swipes
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		

	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Moves one item forward, clamped at the end. With 5 items, index 4 stays 4.
					mActiveFeature = (mActiveFeature < mItems.size() - 1) ? mActiveFeature + 1 : mItems.size() - 1;
					// A throttled fling still changes the index. Only the notification is skipped,
					// so the next notified fling reports every move made since.
					if(System.currentTimeMillis()-mLastSwipe>TIME_THRESHOLD_SWIPE)
					{
						mLastSwipe= System.currentTimeMillis();
						mListener.onEffectLockedinCenter(mActiveFeature);
					}
					return true;

				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					
					// Moves one item back, clamped at 0.
					mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;					
						if(System.currentTimeMillis()-mLastSwipe>TIME_THRESHOLD_SWIPE)
						{
							mLastSwipe= System.currentTimeMillis();
							mListener.onEffectLockedinCenter(mActiveFeature);
						}
						
					return true;

				}
			} catch (Exception e) {
				// nothing
			}
			// dispatchTouchEvent ignores this result, so the scroll view handles the touch the
			// same way whether or not a fling was recognised.
			return false;
		}
	}

}
