/*
 * Loads a photo from the file path in the launching intent into a CutStickerView, and turns each
 * cut the view reports into a clipped PNG taken from the full-resolution file. decodeUri reads the
 * EXIF rotation into the angle field while it builds the on-screen bitmap, and cutAndSave later
 * uses that angle to map the cut back onto the unrotated file, so a photo must be loaded before
 * any cut is handled. A cut first produces a preview in a confirmation dialog. Done saves the PNG
 * and returns its path as the activity result; Advanced saves it and passes the path to
 * EditActivity, whose answer is forwarded back. The shared fields mCroppedBitmap, mImagesize,
 * isAlreadyOpened and filePath carry state between the cut, the dialog and its buttons.
 */
package com.km.photolayers.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.cutpaste.Constant;
import com.km.photolayers.draw.CustomTouch;
import com.km.photolayers.cutpaste.EffectSelectListener;
import com.km.photolayers.draw.ImageObject;
import com.km.photolayers.cutpaste.Util;
import com.km.photolayers.view.CutStickerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the view's listener for cuts and double taps, as a click handler for the info panel, and
 * as the receiver of texture choices.
 */
public class StickerActivity extends Activity implements CutStickerView.ActionListener, View.OnClickListener, EffectSelectListener {

	public static final String EXTRA_RESULT_RETURN = "result return";
	public static final String EXTRA_OPEN_ADVANCE_EDIT = "open advance edit";
	/**
	 * Static, so its value is shared by every instance of this activity. drawShapes picks its
	 * outline from this field, not from the view's own cut mode.
	 */
	public static CUTMODE current_cut_mode = CUTMODE.FREE_FORM;
	private CutStickerView mView;
	private ImageObject mCurrentObject;
	 RelativeLayout mLayoutPaste;
	ImageView mChooseTexture;
	private boolean isPasteListShown;
	private boolean isCutEnable;
	private boolean isCutToolListShown;
	private LinearLayout layoutCutToolModeList;
	/**
	 * Screen size in pixels, set in initViews. convertToImageCoordinate and AddStickers read it to
	 * undo the view's fit-to-screen scaling.
	 */
	private Point screen;
	private RelativeLayout relativeLayoutActivityStickerInfo;
	private TextView textViewActivityStickerInfoSticker;
	private View mViewTexture;
	private static final int STAR_OPP_ANGLE = 72;
	private static final int STAR_ANGLE_HALF = 18;

	private String url;
	private boolean iscut;
	private boolean isCollage;

	LinearLayout mBottomBar;
	/**
	 * EXIF rotation in degrees (0, 90, 180 or 270), set by decodeUri. cutAndSave and
	 * getRotatedRect need it to map display coordinates back onto the stored file.
	 */
	private int angle;
	private DisplayImageOptions options;
	public ImageLoader imageLoader;
	public ProgressDialog pd;
	/**
	 * Written by saveOutput and read by the Done and Advanced handlers after cutAndSave(..., true)
	 * has run.
	 */
	private String filePath;
	/**
	 * Preview produced by cutAndSave. The Done and Close handlers recycle it and set it to null.
	 */
	private Bitmap mCroppedBitmap;
	/**
	 * Acts as a flag: cutAndSave sets 1 when a cut produced a bitmap and 0 when the clamped region
	 * was empty. showConfirmationDialog opens only on a non-zero value.
	 */
	private int mImagesize;
	/**
	 * Keeps a second confirmation dialog from opening while one is still shown; each dialog button
	 * resets it.
	 */
	private boolean isAlreadyOpened;
	private String mLicence;
	private ImageButton mImgBtnPaste;
	private ImageButton mImgBtnSave;
	private LinearLayout containerCategory;

	/**
	 * Starts with the paste list hidden, so the first setViewVisibleHide call in non-cut mode
	 * shows it.
	 */
	public StickerActivity() {
		isPasteListShown = false;
		isCutToolListShown = false;
		isCutEnable = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker);

		initViews();

		// getting intent data
		Intent bundle = getIntent();
		// Any exception while reading extras or starting the load shows a toast and closes the
		// activity before the view flags are applied.
		if (bundle != null) {

			try {
				url = bundle.getStringExtra("url");
				iscut = bundle.getBooleanExtra("iscut",false);
				isCollage = bundle.getBooleanExtra("iscollage", false);
				mLicence = bundle.getStringExtra("licence");
				Log.e("li",""+mLicence);
				Log.e("isCollage", "" + isCollage);
				
				// In collage mode no photo is loaded and the view's mode is not set here.
				if (!isCollage) {
					mView.setMode(iscut);
					loadBitmap(url);
				}

			} catch (Exception e) {
				Toast.makeText(this,"Unable to load photo.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}

		}
		
		// Must run after the extras are read, because it branches on iscut.
		setViewVisibleHide();
		// Sends a screen-view hit to the application's analytics tracker.
		Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName(StickerActivity.class.getSimpleName());
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // AdMob Interstitial
        if(AdMobManager.isReady(getApplication()))
        AdMobManager.show();
	}

	/**
	 * When an interstitial is ready, Back shows it and finishes the activity, consuming the key.
	 * Otherwise, and for every other key, the default handling applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc;
		 if(keyCode == KeyEvent.KEYCODE_BACK)
		 {
			 if(AdMobManager.isReady(getApplication()))
			 {
			 AdMobManager.show();
			 finish();
			 rc = true;
			 }
			 else
			 {
			 rc = super.onKeyDown(keyCode, event); 
			 } 
		}else{
	        
		rc = super.onKeyDown(keyCode, event);
		}
		return rc;
	}

	public void onClickMagnifyingSetting(View v)
	{
		
	}

	/**
	 * Decodes the photo on a background thread with decodeUri while a spinner is shown. A null
	 * result, which includes any exception during decoding, shows a toast and finishes the
	 * activity.
	 */
	private void loadBitmap(String url2) {
		AsyncTask<String, Integer, Bitmap> a = new AsyncTask<String, Integer, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				try {
					bitmap = decodeUri(params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bitmap;
			}

			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(StickerActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Loading...");
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Dismissed before the result is checked, so the spinner closes on both success
				// and failure.
				progressDialog.dismiss();
				if (result != null) {
					mView.setBitmap(result);
					mView.invalidate();
				} else {
					Toast.makeText(StickerActivity.this,"Unable to load the Photo. Please try another photo.", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		};
		a.execute(url2);
	}

	/**
	 * In cut mode only the info text changes. Otherwise the save button is shown and the paste
	 * layout flips between visible and gone on each call.
	 */
	private void setViewVisibleHide() {
		if(iscut){
			textViewActivityStickerInfoSticker.setText(getString(R.string.label_screen_1_cut_message)); 
		}else{
			

			mImgBtnSave.setVisibility(View.VISIBLE);
			
			if(isPasteListShown){
				mLayoutPaste.setVisibility(View.GONE);
				isPasteListShown = false;
			}
			else{
				mLayoutPaste.setVisibility(View.VISIBLE);
				isPasteListShown = true;
			}
		} 
	}

	/**
	 * Set initial views
	 */
	private void initViews() {

		// calculating display size
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display size in pixels, taken once here and reused for every later coordinate
		// conversion.
		screen = getDisplaySize(display);
		imageLoader = ImageLoader.getInstance();
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.loader);
		builder.showImageOnFail(android.R.drawable.ic_menu_gallery);
		builder.showImageForEmptyUri(android.R.drawable.ic_menu_gallery);

		// Image loader options: cached on disk but not in memory, honouring EXIF orientation, with
		// placeholders for the loading, failed and empty-URI states.
		builder.cacheOnDisk(true);
		builder.cacheInMemory(false);
		builder.considerExifParams(true);
		options = builder.build();

		mView = (CutStickerView) findViewById(R.id.sticker);
		mView.setCutMode(CUTMODE.FREE_FORM);
		mView.setOnActionListener(this);

		relativeLayoutActivityStickerInfo = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
		textViewActivityStickerInfoSticker = (TextView) findViewById(R.id.textViewActivityStickerInfoSticker);
		mImgBtnSave = (ImageButton) findViewById(R.id.imageButtonSave);
		mLayoutPaste = (RelativeLayout) findViewById(R.id.layoutPaste);
	}

	/**
	 * Reads the file twice. The first pass decodes only its bounds to choose a power-of-two sample
	 * size; the second decodes the pixels at that size, which are then rotated upright using the
	 * EXIF orientation. It also records that orientation in the angle field as a side effect.
	 */
	private Bitmap decodeUri(String selectedImage) throws FileNotFoundException {

		// initial bitmap preferences
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		File f = new File(selectedImage);
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(f);
		BitmapFactory.decodeStream(in, null, o);
		Util.closeSilently(in);
		// Reset before reading EXIF, so an unreadable tag or an IOException leaves the photo
		// treated as unrotated.
		angle = 0;
		try {
			ExifInterface exif = new ExifInterface(selectedImage);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			if(orientation==ExifInterface.ORIENTATION_ROTATE_90)
				angle=90;
			else if(orientation==ExifInterface.ORIENTATION_ROTATE_180)
				angle = 180;
			else if(orientation==ExifInterface.ORIENTATION_ROTATE_270)
				angle = 270;
			Log.v("KM", "Angle ="+angle);
		} catch (IOException e) {
			
		}
		// The new size we want to scale to
		final int REQUIRED_SIZE = width < height ? width : height;
		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		// The sample size keeps doubling while both halved sides stay at or above the smaller
		// screen side. Example: a 4000x3000 file on a 1080x1920 screen gives 2000x1500 with scale
		// 2, then stops because 1000 < 1080.
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		in = new FileInputStream(f);
		Bitmap cBitmap = BitmapFactory.decodeStream(in, null, o2);
		Util.closeSilently(in);

		// Rotate according to EXIF
		if (angle != 0) {
			// Rotates by the EXIF angle and recycles the unrotated copy, so the view receives the
			// upright bitmap.
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			Bitmap cBitmap2 = Bitmap.createBitmap(cBitmap, 0, 0, cBitmap.getWidth(), cBitmap.getHeight(), matrix, true);
			cBitmap.recycle();
			cBitmap = cBitmap2;
		}

		return cBitmap;

	}

	/**
	 * Uses Display.getSize and falls back to the older width and height getters when that method
	 * is missing at runtime.
	 */
	@SuppressLint("NewApi")
	@Deprecated
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/**
	 * Called by the view when the user finishes a cut. The bounds and path are in view
	 * coordinates, and those are what the confirmation dialog receives.
	 */
	@Override
	public void onCutActionListener(RectF bounds, Path mPath, List<Point> mPoint) {
		Path path = new Path();
		// In shape modes the two corners of the bounds are appended to the caller's point list.
		// convertToImageCoordinate then rewrites every point in that list in place.
		if (mView.getCutMode() != CUTMODE.FREE_FORM) {
			// at the position in coordinate of cropped mBitmap
			mPoint.add(new Point((int) bounds.left, (int) bounds.top));
			mPoint.add(new Point((int) bounds.right, (int) bounds.bottom));
		}

		// at position in coordinate of original mBitmap
		convertToImageCoordinate(mPoint);

		if (mView.getCutMode() == CUTMODE.FREE_FORM) {

			for (int i = 0; i < mPoint.size(); i++) {
				if (i == 0) {
					path.moveTo(mPoint.get(i).x, mPoint.get(i).y);
				} else if (i == mPoint.size() - 1) {
					path.lineTo(mPoint.get(i - 1).x, mPoint.get(i - 1).y);
				} else {
					path.quadTo(mPoint.get(i - 1).x, mPoint.get(i - 1).y, (mPoint.get(i).x + mPoint.get(i - 1).x) / 2, (mPoint.get(i).y + mPoint.get(i - 1).y) / 2);
				}
			}
		} else {
			RectF imageBound = new RectF(mPoint.get(0).x, mPoint.get(0).y, mPoint.get(1).x, mPoint.get(1).y);
			path = drawShapes(imageBound);
			
			
		}

		try {
			showConfirmationDialog(bounds, mPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void onTextureChoose(View v) {

		if (mViewTexture.getVisibility() == View.VISIBLE) {
			mViewTexture.setVisibility(View.INVISIBLE);

		} else {
			mViewTexture.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Runs cutAndSave once without saving so the dialog can show a preview. The buttons then
	 * re-run the cut with saving turned on, or discard it.
	 */
	private void showConfirmationDialog(final RectF bounds, final Path mPath) throws IOException {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_dialog_confirmation);
		TextView done = (TextView) dialog.findViewById(R.id.button_done);
		TextView close = (TextView) dialog.findViewById(R.id.button_close);
		TextView advanced = (TextView) dialog.findViewById(R.id.button_adavanced);
		final ImageView croppedimage = (ImageView) dialog.findViewById(R.id.imageView_cropped);
		
		cutAndSave(bounds, mPath,false);
		// No dialog appears when the cut area was too small; cutAndSave has already shown a toast
		// in that case.
		if (mImagesize != 0) {
		if (!isAlreadyOpened) {
			dialog.show();
			isAlreadyOpened = true;
		}
		}
		croppedimage.setImageBitmap(mCroppedBitmap);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The preview is recycled here because cutAndSave(..., true) decodes the region
				// again and replaces mCroppedBitmap.
				if (mCroppedBitmap!=null){
					mCroppedBitmap.recycle();
					mCroppedBitmap =null;
				}
				try {
					// Saving sets filePath, which the result intent below carries back to the
					// caller.
					cutAndSave(bounds,mPath,true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				dialog.dismiss();
				isAlreadyOpened = false;
				Intent intent = new Intent();
				intent.putExtra("imagepath",filePath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCroppedBitmap!=null){
					mCroppedBitmap.recycle();
					mCroppedBitmap =null;
				}
				// Clears the drawn path so the user can start a new cut on the same photo.
				mView.clearPath();
				dialog.dismiss();
				isAlreadyOpened = false;

			}
		});
		advanced.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Saves first so filePath is set before it is passed to EditActivity. Unlike
					// Done, this handler does not recycle the earlier preview.
					cutAndSave(bounds, mPath, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				isAlreadyOpened = false;
				mView.clearPath();
				dialog.dismiss();
				Intent intent = new Intent(StickerActivity.this, EditActivity.class);
				intent.putExtra("editimagepath",filePath);
				// Request code 101 is the only one onActivityResult handles.
				startActivityForResult(intent, 101);
			}
		});

	}
	/**
	 * When EditActivity returns OK with data, its image path is passed straight back to this
	 * activity's caller and the activity finishes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data!= null && resultCode == RESULT_OK){
		switch (requestCode) {
		case 101:
			String path = data.getStringExtra("imagepath");
			Intent intent = new Intent();
			intent.putExtra("imagepath", path);
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
		}else{
			// Marks the result as cancelled but keeps the activity open, so the user can cut
			// again.
			setResult(RESULT_CANCELED);
		}
	}

	/**
	 * Maps screen points to bitmap pixels, assuming the bitmap fills the screen minus gapRect
	 * margins on both sides. Example: a 1080x1920 screen, gap left 40 and top 160, and a 2000x3000
	 * bitmap give a 1000x1600 area with ratios 2 and 1.875, so (540,960) becomes (1000,1500).
	 */
	private void convertToImageCoordinate(List<Point> mPoint) {

		for (Point point : mPoint) {
			Bitmap bitmap = mView.getBitmap();
			float screenW = screen.x;
			float screenH = screen.y;

			final int intrinsicHeight = bitmap.getHeight();
			final int intrinsicWidth = bitmap.getWidth();
			final int scaledHeight = (int) (screenH - 2*mView.gapRect.top);
			final int scaledWidth = (int) (screenW - 2*mView.gapRect.left);

			final float heightRatio = 1f * intrinsicHeight / scaledHeight;
			final float widthRatio = 1f * intrinsicWidth / scaledWidth;

			float scaledImageOffsetXMin = point.x - mView.gapRect.left;
			float scaledImageOffsetYMin = point.y - mView.gapRect.top;

			point.x = (int) (scaledImageOffsetXMin * widthRatio);
			point.y = (int) (scaledImageOffsetYMin * heightRatio);

		}
	}

	/**
	 * Cuts from the original file, not the on-screen bitmap. It moves the bounds from view to
	 * displayed-image space, scales them to file pixels in the file's own orientation, and clamps
	 * them to the file. It then decodes that region, rotates it upright, and clips it with the
	 * user's path. The result is stored in mCroppedBitmap and, when isdone is true, written out by
	 * saveOutput.
	 */
	private void cutAndSave(RectF bounds, Path mPath,boolean isdone) throws IOException {

		File f = new File(url);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, o);
		FileInputStream in = new FileInputStream(f);
		// A region decoder reads only the selected rectangle, so a large photo is never decoded
		// whole here.
		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
		in.close();

		RectF rectF = new RectF(bounds);
		// dest is where the image is drawn inside the view; subtracting its corner makes the
		// bounds relative to the displayed image.
		rectF.offset(-mView.dest.left, -mView.dest.top);

		Path path = new Path(mPath);
		// The path is made relative to the cut's top-left, matching the origin of the region
		// bitmap built below.
		path.offset(-bounds.left, -bounds.top);

		float scaleFactor;
		// scale by factor
		boolean rotate = (angle == 270 || angle == 90);
		if (rotate) {
			// File pixels per displayed pixel. At 90 or 270 degrees the file's width appears as
			// the display height. Example: a 4000x3000 file at 90 degrees shown 540x720 gives
			// 4000/720 ≈ 5.56.
			scaleFactor = (float) o.outWidth / (float) mView.dest.height();
		} else {
			scaleFactor = (float) o.outWidth / (float) mView.dest.width();
		}

		// Turns the display-space rectangle into the file's unrotated orientation before scaling,
		// because the decoder works in file coordinates.
		rectF = getRotatedRect(rectF, angle, mView.dest.width(), mView.dest.height());

		
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);

		RectF dst = new RectF();
	
		Log.e("rect before",rectF.toString());
		// Scales the rectangle into file pixels; roundOut then widens it to whole pixels so no
		// edge of the cut is lost.
		matrix.mapRect(dst, rectF);
		
		Log.e("rect after",dst.toString());
		Rect rect = new Rect();
		dst.roundOut(rect);

		if (rect.left < 0) {
			int consumeLeft = rect.left;

		} if (rect.top < 0) {
			int consumeTop = rect.top;

		}

		Rect unclamped = new Rect(rect);
		// Clamps to the file bounds. The unclamped copy is kept so the path can be shifted by
		// however much was cut away.
		rect.set((rect.left > 0 ? rect.left : 0), (rect.top > 0 ? rect.top : 0), ((rect.right <= o.outWidth) ? rect.right : o.outWidth),((rect.bottom <= o.outHeight) ? rect.bottom : o.outHeight));
		if (rect.width()>0 && rect.height()>0){
		o.inJustDecodeBounds = false;
		float differ = 1;
		// Files with either side of 2000 pixels or more are decoded at half size. differ records
		// that factor so the path scale and offsets shrink to match.
		if(o.outWidth>=2000 || o.outHeight>=2000){
			o.inSampleSize = 2;
			differ = o.inSampleSize;
		}
		Bitmap decodedRegion = decoder.decodeRegion(rect, o);
		matrix.reset();
		// The decoded region is in file orientation; rotating by the EXIF angle turns it to match
		// what the user drew on.
		matrix.postRotate(angle);

		if (decodedRegion!=null && decodedRegion.getWidth()>0 && decodedRegion.getHeight()>0){
		 decodedRegion = Bitmap.createBitmap(decodedRegion, 0, 0,
				decodedRegion.getWidth(), decodedRegion.getHeight(),
				matrix, true);

		// A transparent ARGB canvas the size of the rotated region; pixels outside the clip path
		// stay transparent.
		Bitmap b = Bitmap.createBitmap(decodedRegion.getWidth(), decodedRegion.getHeight(), Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		// Brings the path from display pixels to decoded-region pixels: file pixels per display
		// pixel, divided by the sample size.
		m.setScale(scaleFactor/differ, scaleFactor/differ);
		path.transform(m);
		// The path starts at the unclamped corner. It moves by what the clamp cut off the sides
		// that the turn brings to the left and the top: {left, top, right, bottom} in turning order.
		int[] cut = {rect.left - unclamped.left, rect.top - unclamped.top, unclamped.right - rect.right, unclamped.bottom - rect.bottom};
		path.offset(-cut[(4 - angle / 90) % 4] / differ, -cut[(5 - angle / 90) % 4] / differ);
		Canvas mCanvas = new Canvas(b);
		Paint mPaint = new Paint();
		
		mCanvas.save();
		// Clipping to the path before drawing keeps only the area inside the user's loop or shape.
		mCanvas.clipPath(path);
		mCanvas.drawBitmap(decodedRegion, 0, 0, mPaint);
		mCanvas.restore();
		// Marks success for showConfirmationDialog. It is set only when a non-empty region was
		// decoded.
		mImagesize = 1;
		mCroppedBitmap = b;
		if(isdone){
		saveOutput(b);
		}
		}
		}else{
			mCroppedBitmap = null;
			mImagesize = 0;
			Toast.makeText(StickerActivity.this, "Too small area to Cut. Please Draw a loop over larger area to cut.",Toast.LENGTH_LONG).show();
		}
		// The decoder is released on both paths, after the region has been copied out.
		decoder.recycle();
	}

	/**
	 * Writes the bitmap as a PNG named "temp" plus a timestamp under Constant.TEMP, creating the
	 * folder if needed. It returns null instead of writing when the bitmap is already recycled.
	 */
	private File saveFile(Bitmap display) throws FileNotFoundException {
		String filePath = Constant.TEMP + File.separator + "temp" + getCurrentImageName();
		Uri selectedImagefile = Uri.fromFile(new File(filePath));
		Log.e("File Uri", "" + selectedImagefile);
		Log.e("lp", "path save" + filePath);
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		if (display.isRecycled()) {
			file = null;
		} else {
			// PNG is lossless, so the quality argument of 90 does not change the output.
			display.compress(Bitmap.CompressFormat.PNG, 90, out);

			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;

	}

	/**
	 * The timestamp has one-second resolution, so two calls within the same second return the same
	 * name.
	 */
	public static String getCurrentImageName() {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
		String format = s.format(new Date());
		return format + ".png";
	}

	/**
	 * Cut mode writes to Constant.TEMP under a millisecond timestamp through the content resolver;
	 * the other mode delegates to saveFile. Either way the path ends up in filePath.
	 */
	private void saveOutput(Bitmap bitmap) {
		// this.filePath stays empty only when the other branch cannot create its file.
		this.filePath = "";
		if (this.iscut) {
			Log.e("lp", "step1");
			this.filePath = Constant.TEMP;

			File folder = new File(this.filePath);
			folder.mkdirs();

			this.filePath = this.filePath + File.separator + System.currentTimeMillis() + ".png";

			Uri tempSaveUri = Uri.fromFile(new File(this.filePath));

			if (tempSaveUri != null) {
				OutputStream outputStream = null;
				try {
					// The file Uri is opened through the content resolver, and the stream is
					// closed in finally even when compression is skipped.
					outputStream = this.getContentResolver().openOutputStream(tempSaveUri);
					if (outputStream != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					}
				} catch (IOException ex) {
					Log.e("TAG", "Cannot open file: " + tempSaveUri, ex);
				} finally {
					Util.closeSilently(outputStream);
				}

			} else {
				Log.e("TAG", "neni definovana adresa pro ulozeni");
			}

		} else {
			try {
				Log.e("lp", "step2");
				File savedfile = saveFile(bitmap);
				this.filePath = savedfile.getAbsolutePath();
			} catch (FileNotFoundException e) {
			}
		}

	}

	/**
	 * Only the info panel's close button is handled; it hides the panel.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		
		case R.id.imageButtonActivityStickerCloseNotification:
			relativeLayoutActivityStickerInfo.setVisibility(View.INVISIBLE);
			break;
		}

	}

	private void cutModeVisibility() {
		if (isCutToolListShown) {
			layoutCutToolModeList.setVisibility(View.GONE);
			isCutToolListShown = false;
		} else {
			layoutCutToolModeList.setVisibility(View.VISIBLE);
			isCutToolListShown = true;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	

	}

	/**
	 * Draws every sticker from the view onto a mutable copy of its bitmap in bitmap pixels, using
	 * the same screen-to-bitmap ratios as convertToImageCoordinate, each rotated about its own
	 * centre.
	 */
	public Bitmap AddStickers() {

		Bitmap bitmap = mView.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		ArrayList<ImageObject> images = mView.getImages();
		Canvas canvas = new Canvas(bitmap);
		float screenW = screen.x;
		float screenH = screen.y;

		final int intrinsicHeight = bitmap.getHeight();
		final int intrinsicWidth = bitmap.getWidth();
		// The displayed image area is the screen minus gapRect on both sides; dividing the bitmap
		// size by it gives the pixels per screen unit.
		final int scaledHeight = (int) (screenH - 2*mView.gapRect.top);
		final int scaledWidth = (int) (screenW - 2*mView.gapRect.left);

		final float heightRatio = 1f * intrinsicHeight / scaledHeight;
		final float widthRatio = 1f * intrinsicWidth / scaledWidth;

		for (ImageObject image : images) {
			float scaledImageOffsetXMin = image.getMinX() - mView.gapRect.left;
			float scaledImageOffsetXMax = image.getMaxX() - mView.gapRect.right;
			float scaledImageOffsetYMin = image.getMinY() - mView.gapRect.top;
			float scaledImageOffsetYMax = image.getMaxY() - mView.gapRect.bottom;

			float originalImageOffsetXMin = scaledImageOffsetXMin * widthRatio;
			float originalImageOffsetXMax = scaledImageOffsetXMax * widthRatio;
			float originalImageOffsetYMin = scaledImageOffsetYMin * heightRatio;
			float originalImageOffsetYMax = scaledImageOffsetYMax * heightRatio;

			RectF dst = new RectF(originalImageOffsetXMin, originalImageOffsetYMin, originalImageOffsetXMax, originalImageOffsetYMax);

			canvas.save();
			// rotate around the sticker's centre; the angle is in radians
			float dx = (originalImageOffsetXMax + originalImageOffsetXMin) / 2f;
			float dy = (originalImageOffsetYMax + originalImageOffsetYMin) / 2f;
			canvas.translate(dx, dy);
			canvas.rotate(image.getAngle() * 180f / 3.1415927f);
			canvas.translate(-dx, -dy);
			// A null source rectangle draws the whole sticker bitmap, stretched into dst.
			canvas.drawBitmap(image.getBitmap(), null, dst, image.getPaint());
			canvas.restore();

		}
		return bitmap;

	}

	/**
	 * Builds the outline for the chosen shape inside the given bounds. A mode not listed,
	 * including FREE_FORM, returns an empty path.
	 */
	private Path drawShapes(RectF bounds) {
		
		Path mPath = new Path();
		Rect mDrawRect = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
		if (current_cut_mode == CUTMODE.HEART) {
			float x;
			float y;

			int width = mDrawRect.width();
			int height = mDrawRect.height();

			// The heart is designed on a 130x120 grid and stretched independently on each axis, so
			// it fills bounds of any aspect ratio.
			float designW = 130;
			float designH = 120;

			float wScale = width / designW;
			float hScale = height / designH;

			x = (mDrawRect.left + (65f * wScale));
			y = (mDrawRect.top + (20f * hScale));

			mPath.moveTo(x, y);
			mPath.cubicTo(mDrawRect.left + (65f * wScale), mDrawRect.top + (17f * hScale),
					mDrawRect.left + (60f * wScale), mDrawRect.top + (5f * hScale),
					mDrawRect.left + (45f * wScale), mDrawRect.top + (5f * hScale));

			mPath.cubicTo(mDrawRect.left + (0f * wScale), mDrawRect.top + (5f * hScale),
					mDrawRect.left + (0f * wScale), mDrawRect.top + (42.5f * hScale),
					mDrawRect.left + (0f * wScale), mDrawRect.top + (42.5f * hScale));
			mPath.cubicTo(mDrawRect.left + (0f * wScale), mDrawRect.top + (80f * hScale),
					mDrawRect.left + (20f * wScale), mDrawRect.top + (102f * hScale), mDrawRect.left + (65f * wScale),
					mDrawRect.top + (120f * hScale));
			mPath.cubicTo(mDrawRect.left + (110f * wScale), mDrawRect.top + (102f * hScale),
					mDrawRect.left + (130f * wScale), mDrawRect.top + (80f * hScale),
					mDrawRect.left + (130f * wScale), mDrawRect.top + (42.5f * hScale));
			mPath.cubicTo(mDrawRect.left + (130f * wScale), mDrawRect.top + (42.5f * hScale),
					mDrawRect.left + (130f * wScale), mDrawRect.top + (5f * hScale),
					mDrawRect.left + (90f * wScale), mDrawRect.top + (5f * hScale));
			mPath.cubicTo(mDrawRect.left + (75f * wScale), mDrawRect.top + (5f * hScale),
					mDrawRect.left + (65f * wScale), mDrawRect.top + (17f * hScale),
					mDrawRect.left + (65f * wScale), mDrawRect.top + (20f * hScale));
			mPath.close();
		} else if (current_cut_mode == CUTMODE.STAR) {
			int width = mDrawRect.width();
			int height = mDrawRect.height();

			// The star uses the smaller side so it is never wider than tall. The pentagram's
			// slopes come from 18 and 72 degree angles.
			int minValue = Math.min(width, height);

			double bigStarBSide = minValue;
			double hypotenuseOfBigStar = (minValue / Math.cos(Math.toRadians(STAR_ANGLE_HALF)));
			double otherSideOfBigStar = (Math.tan(Math.toRadians(STAR_ANGLE_HALF)) * bigStarBSide);

			double hypotenuseOfSmallStar = hypotenuseOfBigStar
					/ (2 + (Math.cos(Math.toRadians(STAR_OPP_ANGLE))) + (Math.cos(Math.toRadians(STAR_OPP_ANGLE))));

			double otherSideOfSmallStarASide = Math.cos(Math.toRadians(STAR_OPP_ANGLE)) * hypotenuseOfSmallStar;
			double smallStarBSide = Math.sin(Math.toRadians(STAR_OPP_ANGLE)) * hypotenuseOfSmallStar;

			// The star starts at the top centre and is drawn as one pentagram through the
			// lower-right point, the left arm, the right arm and the lower-left point. Example:
			// with a 100-pixel side the lower points sit about 32.5 pixels either side of centre
			// and 100 below the top.
			int topXPoint = mDrawRect.left + ((width) / 2);
			int topYPoint = mDrawRect.top;

			mPath.moveTo(topXPoint, topYPoint);

			// E vertex line
			mPath.lineTo((int) (topXPoint + otherSideOfBigStar), (int) (topYPoint + bigStarBSide));

			// B vertex line
			mPath.lineTo((int) (topXPoint - otherSideOfSmallStarASide - smallStarBSide), (int) (topYPoint + smallStarBSide));

			// C vertex Line
			mPath.lineTo((int) (topXPoint + otherSideOfSmallStarASide + smallStarBSide), (int) (topYPoint + smallStarBSide));

			// D Vertex line
			mPath.lineTo((int) (topXPoint - otherSideOfBigStar), (int) (topYPoint + bigStarBSide));

			mPath.lineTo(topXPoint, topYPoint);
			mPath.close();

		} else if (current_cut_mode == CUTMODE.CIRCLE) {
			// The radius is half the width, so only square bounds give a circle that touches all
			// four sides.
			float width = mDrawRect.width();
			float height = mDrawRect.height();
			mPath.addCircle(mDrawRect.left + (width / 2), mDrawRect.top + (height / 2), width / 2, Path.Direction.CW);
		} else if (current_cut_mode == CUTMODE.SQUARE) {
			mPath.addRect(new RectF(mDrawRect), Path.Direction.CW);
		}

		return mPath;

	}

	/**
	 * A double tap inside a sticker asks for confirmation and deletes that sticker from the view
	 * if the user agrees.
	 */
	@Override
	public void onDoubleTapListener(ImageObject image, CustomTouch.PointInfo doubleTapPoint) {
		if (image.containsPoint(doubleTapPoint.getX(), doubleTapPoint.getY())) {
			mCurrentObject = image;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.layout_dialog, null, false);

			builder.setView(view);
			Button btnYes = (Button) view.findViewById(R.id.buttonDialogYes);
			Button btnNo = (Button) view.findViewById(R.id.buttonDialogNo);
			final AlertDialog dialog = builder.create();
			dialog.show();

			btnYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mView.delete(mCurrentObject);
					dialog.dismiss();
				}
			});
			btnNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

		}

	}

	/**
	 * Passes the chosen texture id straight to the view.
	 */
	@Override
	public void onEffectSelect(int id) {
		Log.e("ID", "" + id);
		mView.setBackgroundTexture(id);

	}

	/**
	 * Maps a rectangle from displayed (rotated) image coordinates back to the file's orientation.
	 * baseWidth and baseHeight are the displayed size, and angles other than 90, 180 and 270
	 * return the rectangle unchanged.
	 */
	private RectF getRotatedRect(final RectF rect, final int rotation, final int baseWidth, final int baseHeight) {
		Log.e("width height", baseWidth + " " + baseHeight);
		RectF retval;
		if (rotation == 0) {
			retval = rect;
		} else if (rotation == 90) {
			// Example: a displayed width of 540 and the rectangle (100,200,300,260) map to
			// (200,240,260,440) at 90 degrees.
			retval = new RectF(
					rect.top,
					baseWidth - rect.right,
					rect.top + rect.height(),
					baseWidth - rect.right + rect.width());
		} else if (rotation == 180) {
			retval = new RectF(
					baseWidth - rect.right,
					baseHeight - rect.bottom,
					baseWidth - rect.left,
					baseHeight - rect.top);
		} else if (rotation == 270) {
			Log.e("rotate", "270");
			// At 270 degrees the displayed x becomes the file y, and the displayed height minus y
			// becomes the file x.
			retval = new RectF(
					baseHeight - rect.bottom,
					rect.left,
					baseHeight - rect.top,
					rect.right);
		} else {
			retval = rect;
		}
		return retval;
	}
	/**
	 * Ways a cut can be made: a free-hand loop, or one of the fixed shapes drawn by drawShapes.
	 */
	public enum CUTMODE {
		FREE_FORM, SQUARE, CIRCLE, HEART, STAR
	}
	
}
