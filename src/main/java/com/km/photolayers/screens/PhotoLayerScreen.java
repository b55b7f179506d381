/*
 * Hosts the layer editor: PhotoLayerView draws a background and a stack of photo layers, and a
 * list beside it shows one row per layer. After the view's first layout, the path from the
 * launching intent is decoded off the UI thread and set as the picture. Later edits go out to
 * other screens (gallery, crop, cut, effects, text and draw) through startActivityForResult and
 * come back through onActivityResult, which starts one of three AsyncTasks to decode the returned
 * file. mLayerSelectionIndex picks the layer each tool acts on, parentRequest records what a crop
 * was for, and isSavedClicked decides whether a finished save is read back into a layer. Each path
 * that changes the layers then creates the list adapter if absent or else refreshes it.
 */
package com.km.photolayers.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.adapter.LayerListAdapter;
import com.km.photolayers.crop.CropImage;
import com.km.photolayers.customgallery.GalleryActivity;
import com.km.photolayers.cutpaste.BitmapUtil;
import com.km.photolayers.draw.ImageObject;
import com.km.photolayers.draw.Layer;
import com.km.photolayers.utils.OnImageSavedListener;
import com.km.photolayers.utils.ProcessProgressDialog;
import com.km.photolayers.utils.SaveTask;
import com.km.photolayers.view.PhotoLayerView;

public class PhotoLayerScreen extends Activity implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener,
		OnImageSavedListener {

	/**
	 * Request codes for startActivityForResult that onActivityResult dispatches on; the crop code
	 * serves both background and photo picks, and parentRequest tells them apart.
	 */
	private static final int REQUEST_IMAGE_CUT = 1, REQUEST_ADD_TEXT_DRAW = 2, REQUEST_IMAGE_FOR_BG = 3,
			REQUEST_IMAGE_FOR_PHOTO = 4, REQUEST_FILTER = 5, REQUEST_CROP_IMAGE = 6;

	private LinearLayout mFirstPageBottom;
	private LinearLayout mSecondPageBottom;
	private ImageView mBottomToolNext, mBottomToolPre;
	private SeekBar mSeekbarOpacity;
	private PhotoLayerView mPhotoLayerView;
	public LayerListAdapter mLayerAdapter;
	private Bitmap mBgBitmap;
	private ListView mListViewLayers;
	/**
	 * Index into getLayers() of the layer the tools act on, or -1 for none; every tool branch only
	 * acts when it is above 0, so the first row never counts as an editable selection.
	 */
	private int mLayerSelectionIndex = -1;
	private RelativeLayout mLayoutBottomBar;
	/**
	 * Set to REQUEST_IMAGE_FOR_BG or REQUEST_IMAGE_FOR_PHOTO when a crop is launched and read when
	 * the crop returns; BgReadTask and PhotoReadTask reset it to 0.
	 */
	private int parentRequest;
	/**
	 * True after the save button and false after flip; onImageSaved reads the saved file back into
	 * the selected layer only while it is false.
	 */
	private boolean isSavedClicked;
	/**
	 * Shared by the text and draw tools; each launch overwrites its imagepath and isText extras
	 * before starting it.
	 */
	private Intent addtextIntent;
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photolayer_screen);
		imagePath = getIntent().getStringExtra("path");
		initViews();

		// The view has no size before its first layout, and BgReadTask decodes to its width and
		// height, so the background load waits for this callback.
		mPhotoLayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the background load run once rather than on
				// every later layout pass.
				mPhotoLayerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				new BgReadTask().execute(imagePath);
			}
		});
		// Reports a view of this screen to the analytics tracker held by the application.
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("PhotoLayerScreen");
		t.send(new HitBuilders.AppViewBuilder().build());
		// Shows an ad only when the ad manager reports one ready; the same check appears after an
		// edit result and on leaving the screen.
		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
	}

	public void initViews() {

		mPhotoLayerView = (PhotoLayerView) findViewById(R.id.view);
		mPhotoLayerView.setTextMode(true);

		mFirstPageBottom = (LinearLayout) findViewById(R.id.first_page);
		mSecondPageBottom = (LinearLayout) findViewById(R.id.second_page);
		mBottomToolNext = (ImageView) findViewById(R.id.tool_next);
		mLayoutBottomBar = (RelativeLayout) findViewById(R.id.toolsbottombar);
		mBottomToolPre = (ImageView) findViewById(R.id.tool_pre);
		addtextIntent = new Intent(PhotoLayerScreen.this, AddTextScreen.class);

		mListViewLayers = (ListView) findViewById(R.id.listview_layers);
		mListViewLayers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListViewLayers.setOnItemClickListener(this);

		mSeekbarOpacity = (SeekBar) findViewById(R.id.seekBarOpacity);
		// The 0 to 255 range matches the alpha range; the bar holds 255 minus alpha, as
		// changeOpacity shows.
		mSeekbarOpacity.setMax(255);
		mSeekbarOpacity.setOnSeekBarChangeListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_backgrounds:
			// select bg
			Intent intent = new Intent(this, GalleryActivity.class);
			startActivityForResult(intent, REQUEST_IMAGE_FOR_BG);
			break;
		case R.id.btn_add_photo:
			// select photo for a new layer
			Intent intent2 = new Intent(this, GalleryActivity.class);
			startActivityForResult(intent2, REQUEST_IMAGE_FOR_PHOTO);
			break;
		case R.id.btn_save:
			isSavedClicked = true;
			// Saves the whole canvas bitmap; setting isSavedClicked first keeps onImageSaved from
			// loading that file into a layer.
			new SaveTask(PhotoLayerScreen.this, mPhotoLayerView.getBitmap(), false).execute();
			break;

		case R.id.btn_opacity:
			if (mSeekbarOpacity.getVisibility() == View.VISIBLE) {
				mSeekbarOpacity.setVisibility(View.INVISIBLE);
			} else {
				// Opening the bar syncs it to the layer's inverted alpha: a layer at alpha 200
				// shows progress 55.
				if (mLayerSelectionIndex > 0) {
					Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
					ImageObject img = layer.getImageObject();
					mSeekbarOpacity.setProgress((255 - img.getAlpha()));
					mSeekbarOpacity.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(this, "Please select layer to Add Opacity", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btn_erase:
			mSeekbarOpacity.setVisibility(View.INVISIBLE);
			// erase
			if (mLayerSelectionIndex > 0) {
				invokeEraseModule();
			} else {
				Toast.makeText(this, "Please select layer to Erase", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_flip:
			// flip
			isSavedClicked = false;
			mSeekbarOpacity.setVisibility(View.INVISIBLE);
			if (mLayerSelectionIndex > 0) {
				Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
				ImageObject img = layer.getImageObject();
				// The mirrored copy replaces the layer bitmap at once; it is also saved, and with
				// isSavedClicked cleared above, onImageSaved reads that saved file back into the
				// selected layer.
				Bitmap flipBitmap = flipImage(img.getBitmap());
				img.setBitmap(flipBitmap);
				new SaveTask(PhotoLayerScreen.this, flipBitmap, true).execute();
			} else {
				Toast.makeText(this, "Please select layer to Flip", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_filters:
			// filters
			mSeekbarOpacity.setVisibility(View.INVISIBLE);
			if (mLayerSelectionIndex > 0) {
				Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
				ImageObject img = layer.getImageObject();
				Intent intentfilters = new Intent(PhotoLayerScreen.this, EffectsActivity.class);
				// The effects screen gets the layer's source file path, and its output returns as
				// REQUEST_FILTER and replaces the layer's bitmap and url.
				intentfilters.putExtra("imagepath", img.getImageUrl());
				startActivityForResult(intentfilters, REQUEST_FILTER);
			} else {
				Toast.makeText(this, "Please select layer to Add Filter", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_duplicate:
			// duplicate
			if (mLayerSelectionIndex > 0) {
				Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
				duplicateLayer(layer);
				// The duplicate is appended last, so clicking that row selects the new copy and
				// runs onItemClick's border and list updates.
				mListViewLayers.performItemClick(mListViewLayers.getAdapter().getView(mPhotoLayerView.getLayers().size() - 1, null, null), mPhotoLayerView.getLayers().size() - 1,
						mListViewLayers.getAdapter().getItemId(mPhotoLayerView.getLayers().size() - 1));
			} else {
				Toast.makeText(this, "Please select layer to Duplicate", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btn_draw:

			if (mLayerSelectionIndex > 0) {
				Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
				ImageObject img = layer.getImageObject();
				// Draw and add-text differ only in the isText extra; both use the same request
				// code and come back through ResultReadTask(false).
				addtextIntent.putExtra("imagepath", img.getImageUrl());
				addtextIntent.putExtra("isText", false);
				startActivityForResult(addtextIntent, REQUEST_ADD_TEXT_DRAW);
			} else {
				Toast.makeText(this, "Please select layer to Draw", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_addtext:
			// open addtextscreen activity

			if (mLayerSelectionIndex > 0) {
				Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
				ImageObject img = layer.getImageObject();
				addtextIntent.putExtra("imagepath", img.getImageUrl());
				addtextIntent.putExtra("isText", true);
				startActivityForResult(addtextIntent, REQUEST_ADD_TEXT_DRAW);
			} else {
				Toast.makeText(this, "Please select layer to Add Text", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btn_deletelayer:
			// confirm and delete the selected layer
			if (mLayerSelectionIndex > 0) {
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.layout_dialog_deletelayerconfirmation);
				dialog.setCancelable(true);
				TextView txtdone = (TextView) dialog.findViewById(R.id.button_done);
				TextView txtclose = (TextView) dialog.findViewById(R.id.button_close);
				txtdone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Rechecked when confirmed; the layer deleted is the one selected at that
						// moment, not when the dialog opened.
						if (mLayerSelectionIndex > 0) {
							Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
							deleteLayer(layer);
							dialog.dismiss();
						}

					}
				});
				txtclose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});

				dialog.show();
			} else {
				Toast.makeText(this, "Please select layer to delete", Toast.LENGTH_SHORT).show();
			}

			break;
		// Switches the bottom bar to its second page and hides the opacity bar; tool_pre swaps
		// back to the first page.
		case R.id.tool_next:
			mSeekbarOpacity.setVisibility(View.INVISIBLE);
			mSecondPageBottom.setVisibility(View.VISIBLE);
			mFirstPageBottom.setVisibility(View.GONE);
			mBottomToolNext.setVisibility(View.GONE);
			mBottomToolPre.setVisibility(View.VISIBLE);
			break;
		case R.id.tool_pre:
			mSecondPageBottom.setVisibility(View.GONE);
			mFirstPageBottom.setVisibility(View.VISIBLE);
			mBottomToolNext.setVisibility(View.VISIBLE);
			mBottomToolPre.setVisibility(View.GONE);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent is ignored with no message; a non-OK result that carries data shows
		// the "Photo not selected" toast.
		if (data != null) {
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case REQUEST_IMAGE_CUT:
					String cutimagepath = data.getStringExtra("imagepath");

					new ResultReadTask(true).execute(cutimagepath);
					break;
				case REQUEST_ADD_TEXT_DRAW:
					String textdrawimagepath = data.getStringExtra("imagepath");
					new ResultReadTask(false).execute(textdrawimagepath);
					break;
				case REQUEST_IMAGE_FOR_BG: {
					String imagePath = data.getStringExtra("path");
					if (imagePath != null) {
						Intent intentCrop = new Intent().setClass(this, CropImage.class);
						intentCrop.putExtra("image-path", imagePath);
						// Background crops target the full screen size in pixels.
						intentCrop.putExtra("CropX", getScreenSize().x);
						intentCrop.putExtra("CropY", getScreenSize().y);
						startActivityForResult(intentCrop, REQUEST_CROP_IMAGE);
						// Results arrive later on the UI thread, so setting this after the launch
						// still puts it in place before REQUEST_CROP_IMAGE is handled.
						parentRequest = REQUEST_IMAGE_FOR_BG;
					} else {
						Toast.makeText(this, "Selected photo does not exist", Toast.LENGTH_LONG).show();
					}
					break;
				}
				case REQUEST_IMAGE_FOR_PHOTO: {
					String imagePath = data.getStringExtra("path");
					if (imagePath != null) {
						Intent intentCrop = new Intent().setClass(this, CropImage.class);
						intentCrop.putExtra("image-path", imagePath);
						// New photo crops target the width and height of the first layer's
						// thumbnail.
						intentCrop.putExtra("CropX", mPhotoLayerView.getLayers().get(0).getThumb().getWidth());
						intentCrop.putExtra("CropY", mPhotoLayerView.getLayers().get(0).getThumb().getHeight());
						startActivityForResult(intentCrop, REQUEST_CROP_IMAGE);
						parentRequest = REQUEST_IMAGE_FOR_PHOTO;
					} else {
						Toast.makeText(this, "Selected photo does not exist", Toast.LENGTH_LONG).show();
					}

					break;
				}
				case REQUEST_FILTER:
					String filterimagepath = data.getStringExtra("imagepath");
					new ResultReadTask(false).execute(filterimagepath);
					break;

				// An empty or null path shows a toast and leaves parentRequest unchanged.
				case REQUEST_CROP_IMAGE:
					String imagepath = data.getStringExtra("path");
					if (!TextUtils.isEmpty(imagepath)) {
						// A parentRequest of 0 or any other value matches neither case, so the
						// cropped file is not loaded.
						switch (parentRequest) {
						case REQUEST_IMAGE_FOR_BG:
							new BgReadTask().execute(imagepath);
							break;
						case REQUEST_IMAGE_FOR_PHOTO:
							new PhotoReadTask().execute(imagepath);
							break;
						}
					} else {
						Toast.makeText(this, "Selected photo does not exist", Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}

			} else {
				Toast.makeText(this, "Photo not selected", Toast.LENGTH_LONG).show();
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void invokeEraseModule() {
		if (mLayerSelectionIndex > 0) {
			Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
			ImageObject img = layer.getImageObject();
			// Opens the cut screen in cut mode on the layer's source file; its result returns as
			// REQUEST_IMAGE_CUT and is refitted into the layer's current bounds.
			Intent intent = new Intent(this, StickerActivity.class);
			intent.putExtra("url", img.getImageUrl());
			intent.putExtra("iscut", true);
			intent.putExtra("iscollage", false);
			startActivityForResult(intent, REQUEST_IMAGE_CUT);
		}
	}

	// flips the bitmap horizontally
	private Bitmap flipImage(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		Matrix matrix = new Matrix();

		// Scaling x by -1 mirrors the image; createBitmap with this matrix places the result back
		// at the origin, so a w by h bitmap returns as w by h, reversed left to right.
		matrix.preScale(-1.0f, 1.0f);

		return Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
	}

	private Bitmap changeOpacity(int value) {

		// Progress maps inversely to alpha: 0 leaves the layer at 255 (opaque) and 255 makes it
		// fully transparent, so progress 100 sets alpha 155; callers check that the index is above
		// 0 first.
		Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
		ImageObject img = layer.getImageObject();
		img.setAlpha(255 - value);
		mPhotoLayerView.invalidate();
		return null;

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is ignored, so the setProgress call when the bar opens also comes here and
		// writes back 255 - (255 - alpha), the same alpha.
		if (mLayerSelectionIndex > 0) {
			changeOpacity(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Decodes the given path at the view's size on a worker thread into mBgBitmap, then on the UI
	 * thread sets it as the picture and rebuilds the layer list.
	 */
	private class BgReadTask extends AsyncTask<String, Void, Void> {
		ProcessProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			pDialog = new ProcessProgressDialog(PhotoLayerScreen.this);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			mBgBitmap = BitmapUtil.getBitmapFromUri(PhotoLayerScreen.this, mPhotoLayerView.getWidth(), mPhotoLayerView.getHeight(), true, null, params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mPhotoLayerView.setPicture(mBgBitmap);
			// Clears the crop origin so a later crop result does not reuse it.
			parentRequest = 0;
			if (mLayerAdapter == null) {
				mLayerAdapter = new LayerListAdapter(PhotoLayerScreen.this, R.layout.layer_item, mPhotoLayerView.getLayers());
				mListViewLayers.setAdapter(mLayerAdapter);
			} else {
				mLayerAdapter.updateItems(mPhotoLayerView.getLayers());
			}
			pDialog.dismissDialog();
			super.onPostExecute(result);
		}
	}

	/**
	 * Decodes a cropped photo at the background rectangle's size and adds it as a new layer,
	 * centred and scaled to fit that rectangle.
	 */
	private class PhotoReadTask extends AsyncTask<String, Void, Bitmap> {
		ProcessProgressDialog pDialog;
		private String path;

		@Override
		protected void onPreExecute() {
			pDialog = new ProcessProgressDialog(PhotoLayerScreen.this);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept in a field so onPostExecute can store it as the new layer's image url.
			path = params[0];
			RectF bgRect = mPhotoLayerView.getBackgroundRect();
			return BitmapUtil.getBitmapFromUri(PhotoLayerScreen.this, (int) bgRect.width(), (int) bgRect.height(), true, null, path);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			parentRequest = 0;
			ImageObject img = new ImageObject(result, PhotoLayerScreen.this.getResources());
			img.setSticker(false);
			img.setImageUrl(path);
			img.setBorderColor(Color.parseColor("#de338b"));
			img.setBorderSize(10);
			mPhotoLayerView.init(img);
			RectF bgRect = mPhotoLayerView.getBackgroundRect();
			RectF photoRect = new RectF(0, 0, result.getWidth(), result.getHeight());
			Matrix matrix = new Matrix();
			// CENTER keeps the aspect ratio: a 400 by 200 photo fitted into an 800 by 800
			// background at the origin scales by min(2, 4) = 2 to 800 by 400 and is moved 200
			// down, giving (0, 200, 800, 600).
			matrix.setRectToRect(photoRect, bgRect, Matrix.ScaleToFit.CENTER);
			RectF layerRect = new RectF(photoRect);
			matrix.mapRect(layerRect);
			mPhotoLayerView.loadImages(getBaseContext(), false, layerRect);
			mPhotoLayerView.invalidate();
			// The new layer is last in the list, so clicking the last row selects it and gives it
			// the border.
			mListViewLayers.performItemClick(mListViewLayers.getAdapter().getView(mPhotoLayerView.getLayers().size() - 1, null, null), mPhotoLayerView.getLayers().size() - 1, mListViewLayers
					.getAdapter().getItemId(mPhotoLayerView.getLayers().size() - 1));
			mListViewLayers.smoothScrollToPosition(mPhotoLayerView.getLayers().size() - 1);
			if (mLayerAdapter == null) {
				mLayerAdapter = new LayerListAdapter(PhotoLayerScreen.this, R.layout.layer_item, mPhotoLayerView.getLayers());
				mListViewLayers.setAdapter(mLayerAdapter);
			} else {
				mLayerAdapter.updateItems(mPhotoLayerView.getLayers());
			}
			pDialog.dismissDialog();
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads an edited file back into the selected layer; for cut results it also fits the new
	 * bitmap into the layer's old bounds.
	 */
	private class ResultReadTask extends AsyncTask<String, Void, Bitmap> {
		private boolean isCutResult;
		private String inputPath;
		ProcessProgressDialog pDialog;

		public ResultReadTask(boolean isFromCut) {
			this.isCutResult = isFromCut;
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProcessProgressDialog(PhotoLayerScreen.this);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			inputPath = params[0];
			RectF bgRect = mPhotoLayerView.getBackgroundRect();
			return BitmapUtil.getBitmapFromUri(PhotoLayerScreen.this, (int) bgRect.width(), (int) bgRect.height(), true, null, params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Uses the selection current when decoding finishes, so the result goes to whichever
			// layer is selected at that point.
			Layer layer = mPhotoLayerView.getLayers().get(mLayerSelectionIndex);
			ImageObject img = layer.getImageObject();
			img.setBitmap(result);
			img.setImageUrl(inputPath);
			img.setBorderColor(Color.parseColor("#de338b"));
			img.setBorderSize(10);
			if (isCutResult) {
				// Cut output can differ in size from the old bitmap; fitting it with CENTER inside
				// the old min and max box keeps it in the same place on the canvas.
				RectF dst = new RectF(img.getMinX(), img.getMinY(), img.getMaxX(), img.getMaxY());
				RectF photoRect = new RectF(0, 0, result.getWidth(), result.getHeight());
				Matrix matrix = new Matrix();
				matrix.setRectToRect(photoRect, dst, Matrix.ScaleToFit.CENTER);
				RectF layerRect = new RectF(photoRect);
				matrix.mapRect(layerRect);
				// The position and scale are read before load and, when present, set again after
				// it, so the layer keeps its on-screen transform.
				ImageObject.PositionAndScale pos = mPhotoLayerView.getPositionAndScaleObj(img);
				img.load(getResources(), layerRect);
				if (pos != null) {
					img.setPos(pos);
				}
			}
			mPhotoLayerView.invalidate();
			if (mLayerAdapter == null) {
				mLayerAdapter = new LayerListAdapter(PhotoLayerScreen.this, R.layout.layer_item, mPhotoLayerView.getLayers());
				mListViewLayers.setAdapter(mLayerAdapter);
			} else {
				mLayerAdapter.updateItems(mPhotoLayerView.getLayers());
			}
			pDialog.dismissDialog();
			if (AdMobManager.isReady(getApplication())) {
				AdMobManager.show();
			}
			super.onPostExecute(result);
		}
	}

	public Point getScreenSize() {
		// Display metrics give the full screen size in pixels, which background crops use as their
		// target.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 clears the selection, hides the tool bar and removes every border; any other row
		// selects that layer and borders only it.
		if (position > 0) {
			mLayerSelectionIndex = position;
			mListViewLayers.smoothScrollToPosition(position);
			mLayoutBottomBar.setVisibility(View.VISIBLE);
			// Each selection change hides the opacity bar, so it never shows one layer's value
			// while another is selected.
			mSeekbarOpacity.setVisibility(View.GONE);
			for (Layer layer : mPhotoLayerView.getLayers()) {
				// Matching goes by layer.getPosition(), which deleteLayer keeps equal to each
				// layer's list index.
				if (mLayerSelectionIndex == layer.getPosition()) {
					layer.setSelected(true);
				} else {
					layer.setSelected(false);
				}
				ImageObject img = layer.getImageObject();
				if (img != null) {
					if (mLayerSelectionIndex == layer.getPosition()) {
						img.setBorder(true);
					} else {
						img.setBorder(false);
					}
				}
			}
		} else {
			mLayerSelectionIndex = -1;
			mListViewLayers.smoothScrollToPosition(position);
			mLayoutBottomBar.setVisibility(View.GONE);
			mSeekbarOpacity.setVisibility(View.GONE);
			for (Layer layer : mPhotoLayerView.getLayers()) {
				layer.setSelected(false);
				ImageObject img = layer.getImageObject();
				if (img != null) {
					img.setBorder(false);
				}
			}
		}
		mPhotoLayerView.invalidate();
		if (mLayerAdapter == null) {
			mLayerAdapter = new LayerListAdapter(PhotoLayerScreen.this, R.layout.layer_item, mPhotoLayerView.getLayers());
			mListViewLayers.setAdapter(mLayerAdapter);
		} else {
			mLayerAdapter.updateItems(mPhotoLayerView.getLayers());
		}
	}

	@Override
	public void onImageSaved(String path) {
		// A save started by the save button is not read back; other saves, such as from flip,
		// replace the selected layer with the saved file.
		if (!isSavedClicked) {
			new ResultReadTask(false).execute(path);
		}
	}

	private void duplicateLayer(Layer layer) {
		ImageObject img = layer.getImageObject();
		// Copying into a new mutable ARGB_8888 bitmap gives the duplicate its own pixels, so later
		// pixel edits to one do not show in the other.
		ImageObject duplicateImg = new ImageObject(img.getBitmap().copy(Bitmap.Config.ARGB_8888, true), getResources());
		duplicateImg.setSticker(false);
		// Both layers keep the same source path, so file-based tools on either one start from that
		// file.
		duplicateImg.setImageUrl(img.getImageUrl());
		duplicateImg.setBorderColor(Color.parseColor("#de338b"));
		duplicateImg.setBorderSize(10);
		mPhotoLayerView.init(duplicateImg);
		RectF bgRect = mPhotoLayerView.getBackgroundRect();
		RectF photoRect = new RectF(0, 0, duplicateImg.getBitmap().getWidth(), duplicateImg.getBitmap().getHeight());
		Matrix matrix = new Matrix();
		matrix.setRectToRect(photoRect, bgRect, Matrix.ScaleToFit.CENTER);
		RectF layerRect = new RectF(photoRect);
		matrix.mapRect(layerRect);
		mPhotoLayerView.loadImages(getBaseContext(), false, layerRect);
		mPhotoLayerView.invalidate();
		if (mLayerAdapter == null) {
			mLayerAdapter = new LayerListAdapter(PhotoLayerScreen.this, R.layout.layer_item, mPhotoLayerView.getLayers());
			mListViewLayers.setAdapter(mLayerAdapter);
		} else {
			mLayerAdapter.updateItems(mPhotoLayerView.getLayers());
		}
	}

	private void deleteLayer(Layer layer) {
		// Positions are renumbered after removal so each layer's position equals its index again,
		// which onItemClick relies on.
		mPhotoLayerView.delete(layer);
		for (int i = 0; i < mPhotoLayerView.getLayers().size(); i++) {
			mPhotoLayerView.getLayers().get(i).setPosition(i);
		}
		// With only the first layer left nothing can be selected, so the tools are hidden and the
		// selection is cleared; otherwise the last layer is selected and scrolled into view.
		if (mPhotoLayerView.getLayers().size() <= 1) {
			mLayoutBottomBar.setVisibility(View.GONE);
			mSeekbarOpacity.setVisibility(View.GONE);
		}
		if (mPhotoLayerView.getLayers().size() > 1) {
			mListViewLayers.performItemClick(mListViewLayers.getAdapter().getView(mPhotoLayerView.getLayers().size() - 1, null, null), mPhotoLayerView.getLayers().size() - 1, mListViewLayers
					.getAdapter().getItemId(mPhotoLayerView.getLayers().size() - 1));
			mListViewLayers.smoothScrollToPosition(mPhotoLayerView.getLayers().size() - 1);
		} else {
			mLayerSelectionIndex = -1;
		}

		if (mLayerAdapter == null) {
			mLayerAdapter = new LayerListAdapter(PhotoLayerScreen.this, R.layout.layer_item, mPhotoLayerView.getLayers());
			mListViewLayers.setAdapter(mLayerAdapter);
		} else {
			mLayerAdapter.updateItems(mPhotoLayerView.getLayers());
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open opacity bar; only a press without it open leaves the
		// screen, after showing an ad if one is ready.
		if (mSeekbarOpacity.getVisibility() == View.VISIBLE) {
			mSeekbarOpacity.setVisibility(View.GONE);
		} else {
			if (AdMobManager.isReady(getApplication())) {
				AdMobManager.show();
			}
			super.onBackPressed();
		}

	}
}
