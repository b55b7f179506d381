/*
 * Lets the user draw on an image or place styled text on it, then returns the saved image. The
 * "isText" extra picks the mode. Text mode shows the text panel and uses the "color_2" preference,
 * while drawing mode shows the brush tools and uses "color_1". addTextObject places new text at
 * the centre of DrawView in the first font. Picking a font or a colour rebuilds the last
 * TextObject with the new property, keeping its text, size and position. Done hands the DrawView
 * bitmap to SaveTask, and onImageSaved returns the saved path to the caller.
 */
package com.km.photolayers.screens;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.draw.DrawView;
import com.km.photolayers.draw.ImageObject;
import com.km.photolayers.draw.TextObject;
import com.km.photolayers.utils.OnImageSavedListener;
import com.km.photolayers.utils.SaveTask;

import java.util.Random;

public class AddTextScreen extends Activity implements OnImageSavedListener {
	private DrawView mStickerView;
	private String imagePath;
	private Point mPoint;
	/**
	 * Display density, for example 3.0, used to turn the 40 dp default text size into pixels.
	 */
	private float scale; // Scale factor by which to multiply text size

	// Text
	private EditText mEditTextAddText;
	private LinearLayout mLayoutAddText, mContainerLayoutTextStyle;
	/**
	 * Five preview labels. Index i pairs with text_style_path[i], so both arrays must keep the
	 * same length.
	 */
	private String[] text_style = { "Abc", "Abc", "Abc", "Abc", "Abc" };
	/**
	 * Asset paths loaded with Typeface.createFromAsset. Entry 0 is the font every new text starts
	 * with.
	 */
	private String[] text_style_path = { "fonts/AlexBrush-Regular.ttf",
			"fonts/Chunkfive.otf", "fonts/KaushanScript-Regular.otf",
			"fonts/Nobile-Regular.ttf", "fonts/Quicksand-Regular.otf" };
	private LinearLayout mLayoutDraw;
	private View mTextStyleOption;
	/**
	 * Decides which panel is shown and which colour preference key is read and written.
	 */
	private boolean isTextMode;
	private SeekBar mSeekBarBrushSize;

	/*
	 * When image is saved, returns its path to the caller
	 */
	@Override
	public void onImageSaved(String savedImagePath) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// The saved path goes back under "imagepath", the same key onCreate reads its input image
		// from.
		extras.putString("imagepath", savedImagePath);
		intent.putExtras(extras);
		setResult(RESULT_OK, intent);
		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_text_screen);
		imagePath = getIntent().getStringExtra("imagepath");
		// isTextMode must be set before initViews, which branches on it to apply the stored
		// drawing colour.
		isTextMode = getIntent().getBooleanExtra("isText", false);
		initViews();
		if(isTextMode){
			mStickerView.setTextMode(true);
			mLayoutDraw.setVisibility(View.GONE);
			mLayoutAddText.setVisibility(View.VISIBLE);
		}
		addTextStyleCategory();

		// The picture is loaded only after layout, so DrawView already has its size. The listener
		// stays registered and also runs on later layout passes.
		mStickerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// set image to Imageview
						mStickerView.setPicture(imagePath);
					}
				});
		// Brush size runs from 0 to 100. The change listener is attached after setProgress(20), so
		// that starting value is not sent to DrawView.
		mSeekBarBrushSize.setMax(100);
		mSeekBarBrushSize.setProgress(20);
		mSeekBarBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mStickerView.setBrushSize(progress);
				
			}
		});
		
		// Get tracker.
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("AddTextScreen");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		// An ad is shown when the screen opens, and again on save and on back, whenever
		// AdMobManager reports it is ready.
		if(AdMobManager.isReady(getApplication())){
			AdMobManager.show();
		}

	}

	/***************************************************
	 * call this method to initialize all views
	 **************************************************/
	private void initViews() {
		mSeekBarBrushSize=(SeekBar) findViewById(R.id.seekBarBrushSize);
		mStickerView = (DrawView) findViewById(R.id.drawview);
		mLayoutDraw = (LinearLayout) findViewById(R.id.layout_draw);
		mLayoutAddText = (LinearLayout) findViewById(R.id.layout_text);
		mContainerLayoutTextStyle = (LinearLayout) findViewById(R.id.linearLayout_text_styles);
		mTextStyleOption = findViewById(R.id.layout_text_styles);
		mEditTextAddText = (EditText) findViewById(R.id.editText_add_text);
		// for converting Dips to Pixels
		scale = this.getResources().getDisplayMetrics().density;

		// Full display size in pixels, used as the bounds for placing restyled text at random.
		mPoint = getDisplaySize();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    if(isTextMode){
	    	int initialValue = prefs.getInt("color_2", 0xFFFFFFFF);
	    }
	    else{
	    // In drawing mode the stored drawing colour is applied at start. It is white when nothing
	    // has been stored.
	    int initialValue = prefs.getInt("color_1", 0xFFFFFFFF);
	    mStickerView.setDrawColor(initialValue);
    }
	}

	/***************************************************
	 * call this method to get Device display size
	 **************************************************/
	private Point getDisplaySize() {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	
	/***************************************************
	 * call this method to add text style category thumbnail
	 **************************************************/
	private void addTextStyleCategory() {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < text_style.length; i++) {
			RelativeLayout relativeLayout = (RelativeLayout) layoutInflater
					.inflate(R.layout.layout_text_style_item, null);
			// The item id is the style index, which the click handler uses to look up the font
			// path.
			relativeLayout.setId(i);
			relativeLayout.setOnClickListener(new View.OnClickListener() {
				private String font;
				@Override
				public void onClick(View v) {

					font = text_style_path[v.getId()];
					// A colour of 0 means "keep the current text colour", so only the font
					// changes.
					updateTextObjectProperty(font,0);
				}
			});
			TextView textView = (TextView) relativeLayout
					.findViewById(R.id.textView_text_style);
			textView.setText(text_style[i]);
			textView.setTextColor(getResources().getColor(android.R.color.white));
			String font = text_style_path[i];
			// Each label is drawn in its own font as a preview.
			Typeface tf = Typeface.createFromAsset(getAssets(), font);
			textView.setTypeface(tf);
			mContainerLayoutTextStyle.addView(relativeLayout);
		}
	}

	/***************************************************
	 * call this method on button clicks
	 **************************************************/
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.imageView_Cancel:
			finish();
			break;
		case R.id.imageView_Done:
		{
			// The activity is passed to SaveTask and implements OnImageSavedListener. onImageSaved
			// then sets the result and finishes.
			new SaveTask(this, mStickerView.getBitmap(), true).execute();
			break;
		}
		case R.id.imageView_done_text:
			addTextObject();
			break;
		case R.id.imageView_color:
			showColorPickerDialog();
			break;
		case R.id.imageView_Brush :
			// INVISIBLE rather than GONE keeps the bar's space in the layout, so the toolbar does
			// not shift.
			if(mSeekBarBrushSize.getVisibility()==View.VISIBLE){
				mSeekBarBrushSize.setVisibility(View.INVISIBLE);
			}
			else{
				mSeekBarBrushSize.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.imageView_Undo:
			mStickerView.onClickUndo();
			break;
		case R.id.imageView_Redo:
			mStickerView.onClickRedo();
			break;
		case R.id.imageView_colordraw:
			showColorPickerDialog();
			break;
		default:
			break;
		}
	}

	/***************************************************
	 * call this method update text object property
	 **************************************************/
	private void updateTextObjectProperty(String newFontStyle,int newColor) {

		Random gen = new Random();
		int minX = (int) (mPoint.x * .25);
		int minY = (int) (mPoint.y * .25);
		int maxX = mPoint.x;
		int maxY = mPoint.y;
		// The random point lies between a quarter of the screen and 100 px short of its edge. For
		// example, a width of 1080 gives minX 270 and nextInt(710), so x runs from 270 to 979. The
		// screen must be large enough that maxX - minX - 100 stays positive, or nextInt throws.
		int x = minX + gen.nextInt(maxX - minX - 100);
		int y = minY + gen.nextInt(maxY - minY - 100);

		Resources res = getResources();
		// Only the most recent object is restyled, and only if it is a TextObject. With no
		// objects, or a non-text object last, nothing changes.
		if(mStickerView.getImages().size()>0){
			Object tempTextObject = mStickerView.getImages().get(
					mStickerView.getImages().size() - 1);
			if (tempTextObject instanceof TextObject) {
				// A colour of 0 and a null font are the "keep" markers sent by the colour and font
				// callers.
				if(newColor==0)
					newColor = ((TextObject) tempTextObject).getTextColor();
				if(newFontStyle==null)
					newFontStyle=((TextObject) tempTextObject).getFont();
				String text = ((TextObject) tempTextObject).getText();
				
				String hex1 = colorToHexString(newColor);
				int size = (int) ((TextObject) tempTextObject).getTextSize();
				ImageObject.PositionAndScale pos= ((TextObject)tempTextObject).getPos();
				// Falls back to DrawView's stored position and scale when the text object has none
				// of its own.
				if(pos==null)
				{
				pos=mStickerView.getPositionAndScaleObj(tempTextObject);
				
				}
				
				// The old object is removed before the new one is passed to init and loadImages,
				// so it is replaced rather than duplicated.
				mStickerView.getImages().remove(tempTextObject);
				

				TextObject textObject = new TextObject(text, newFontStyle, size,
						newColor,  hex1, res, this);

				// The rectangle places the new text at the random point. setPos then restores the
				// saved position whenever one was found.
				RectF r = new RectF(x, y - 50, x + 100, y);
				mStickerView.init(textObject);
				mStickerView.loadImages(this, r, null);
				if(pos!=null)
					textObject.setPos(pos);
				mStickerView.invalidate();
			}

		}
		
	}
	/***************************************************
	 * Generate the color picker dialog box
	 **************************************************/	
	  public void showColorPickerDialog() {
		  
		  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		  int initialValue;
	        // The dialog opens on the colour stored for the current mode, or white if none is
	        // stored.
	        if(isTextMode) {
	        initialValue = prefs.getInt("color_2", 0xFFFFFFFF);
	    } else {
	        initialValue = prefs.getInt("color_1", 0xFFFFFFFF);
	        // In drawing mode the stored colour is applied to the brush again before the dialog
	        // opens.
	        mStickerView.setDrawColor(initialValue);
	        
	    }

		  // Create the dialog
		  final ColorPickerDialog colorDialog = new ColorPickerDialog( this, initialValue);
		  colorDialog.setTitle("Pick a Color!");

		  colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		        
		   	 	SharedPreferences.Editor editor = prefs.edit();
		        // OK stores the choice under the mode's key and applies it, either by recolouring
		        // the last text object or by setting the brush colour.
		        if(isTextMode) {
		        	editor.putInt("color_2", colorDialog.getColor());
		        	updateTextObjectProperty(null,colorDialog.getColor());
		        } else {
		        	 editor.putInt("color_1", colorDialog.getColor());
		        	 mStickerView.setDrawColor(colorDialog.getColor());
		        	
		        }
		        // commit writes synchronously, so addTextObject reads the new text colour right
		        // away.
		        editor.commit();
		        
		     }});

		  // Cancel only closes the dialog. Nothing is stored or applied.
		  colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) { 
		     }});

		  colorDialog.show();
	  }
	
	  /***************************************************
		 * call this method add text object 
		 **************************************************/
	private void addTextObject() {
		// Empty input only shows a message, and nothing is added.
		if (mEditTextAddText.getText().toString().length() > 0) {
			hideVirtualKeyBoard();
			// The text box is anchored at the centre of DrawView, spanning 100 px to the right and
			// 50 px above it.
			int x = mStickerView.getWidth() / 2;
			int y = mStickerView.getHeight() / 2;
			String text = mEditTextAddText.getText().toString();
			Resources res = getResources();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
		    int color = prefs.getInt("color_2", 0xFFFFFFFF);
			String hex = colorToHexString(color); 
			int fontSize = 40;
			// Converts 40 dp to pixels. At density 2.0 this gives 80.
			fontSize = (int) (fontSize * scale);
			String font="";
			if (text_style_path != null) {
				 // New text always starts in the first font. A font tap restyles it afterwards.
				 font = text_style_path[0];

			}

			TextObject img = new TextObject(text, font, fontSize, color,
					 hex, res, this);
			img.setText(true);
			mStickerView.init(img);
			RectF rectF = new RectF(x, y - 50, x + 100, y);
			mStickerView.loadImages(this, rectF, null);
			mStickerView.invalidate();
			mEditTextAddText.setText("");
			Toast.makeText(this, getString(R.string.msg_text_added),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.msg_empty_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	private String colorToHexString(int color) {
		// The mask keeps all 32 bits, so alpha is included. For example, 0xFF00FF00 gives
		// "#FF00FF00", while a colour with zero alpha such as 0x0000FF gives the padded "#0000FF".
		return String.format("#%06X", (0xFFFFFFFF & color));
	}

	/***************************************************
	 * call this method to hide virtual keyboard
	 **************************************************/
	private void hideVirtualKeyBoard() {
		if (mEditTextAddText != null) {
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					mEditTextAddText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean result=false;
	         // Back with an ad ready shows it, finishes and consumes the key. Otherwise the
	         // default handling applies.
	         if (keyCode == KeyEvent.KEYCODE_BACK && AdMobManager.isReady(getApplication())) {
	     			AdMobManager.show();
	     			finish();
	     			result=true;
	         }
	         
	         else{
	        	 result= super.onKeyDown(keyCode, event);
	         }
	         return result;
	 }
}
