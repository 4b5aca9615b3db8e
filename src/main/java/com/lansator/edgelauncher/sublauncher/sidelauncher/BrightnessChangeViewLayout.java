/*
 * Draggable brightness panel with a checkbox for automatic brightness mode and a seek bar. The
 * seek bar's percent is written as a 0–255 system level and as the host window's brightness. The
 * constructor inflates the content, loads the current settings into the controls and wires their
 * listeners. applyLayout then supplies the window and the percentage geometry, and the
 * window-brightness update is skipped until it has run. Dragging the control area shifts the
 * padding of the position layout. The ratio getters turn the current size and offset back into
 * percentages of the screen size captured by the last applyLayout, and two listener interfaces
 * report close requests and drag ends to the host.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansator.edgelauncher.R;

public class BrightnessChangeViewLayout extends LinearLayout implements View.OnTouchListener {
	/**
	 * Shown only when applyLayout receives autoSensor true.
	 */
	private final CheckBox autoCheckBox;
    LinearLayout parentLayout;
    LinearLayout positionLayout;
    LinearLayout mainLayout;
    LinearLayout sheetLayout;
    
    LinearLayout controlLayout;
    private ImageView closeButton;
    private Context context;
    private Window window;
    /**
     * Pixel offsets of the panel inside positionLayout, applied as its left and top padding.
     */
    private int topMargin = 0;
    private int leftMargin = 0;
    /**
     * Raw screen coordinates of the previous touch event; updated on every move so each move
     * applies only its own delta.
     */
    private float downRawX;
    private float downRawY;
    private boolean longPressed = false;
    private int horizontalSign = 1;
    private int verticalSign = 1;
    /**
     * Set by a drag and cleared by applyLayout; the host reads it through isMoved to decide
     * whether to save.
     */
    private boolean moved = false;
    
    /**
     * Captured in applyLayout; while 0, every ratio getter returns 0 instead of dividing by zero.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private DisplayMetrics displayMetrics = null;

    private OnCloseButtonPressedListener closeListener = null;

    public interface OnCloseButtonPressedListener {
        public void onCloseButtonPressed();
    }

    private OnPositionChangedListener positionListener = null;

    public interface OnPositionChangedListener {
        public void onPositionChanged();
    }
    
    public boolean isMoved() {
    	return this.moved;
    }
    
 	// phase 1
    public BrightnessChangeViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.brightness_layout, this, true);
        parentLayout = (LinearLayout) findViewById(R.id.layoutParent);
        positionLayout = (LinearLayout) findViewById(R.id.layoutPosition);
        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        sheetLayout = (LinearLayout) findViewById(R.id.layoutBrightnessSheet);
        controlLayout = (LinearLayout) findViewById(R.id.layoutBrightnessControl);

        controlLayout.setOnTouchListener(this);
        mainLayout.setOnTouchListener(this);
        sheetLayout.setOnTouchListener(this);
        positionLayout.setOnTouchListener(this);

        int i = 0, value = 0;

        try {
            i = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
        }
        try {
	        value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);  // 0-255
        } catch (Exception e) {
        }

        // Example: level 128 gives 50%, and level 255 gives 100%.
        int percentVal = (int)((float)(value * 100) / 255);

        autoCheckBox = (CheckBox) findViewById(R.id.checkBoxBrightnessAutoConf);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarBrightnessConf);
        TextView text = (TextView) findViewById(R.id.textViewBrightnessRatio);        

        autoCheckBox.setChecked(i == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        seekBar.setProgress(percentVal);
        text.setText(percentVal + "%");

        autoCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without permission the box still toggles visually, but the system mode is not
                // changed.
                if (!Settings.System.canWrite(context)) {
                    return;
                }
                Settings.System.putInt(
                        context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                );
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 50 gives 12750 / 100 = 127.5, truncated to 127; progress 100
                // gives 255.
                int value = (int)((float)(progress * 255) / 100);
                text.setText(progress + "%");
                if (Settings.System.canWrite(context)) {
                    Settings.System.putInt(
                            context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS,
                            value
                    );
                }
                // The window is null until applyLayout runs, so early seek-bar changes only write
                // the system setting.
                if (BrightnessChangeViewLayout.this.window != null) {
                    WindowManager.LayoutParams attr = BrightnessChangeViewLayout.this.window.getAttributes();
                    attr.screenBrightness = Math.max(0.05f, (float) value / 255);
                    BrightnessChangeViewLayout.this.window.setAttributes(attr);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

		// Opens the system permission page for this package when writing is not allowed; the host
		// activity performs the same check in onResume.
		if (!Settings.System.canWrite(getContext())) {
			Intent permission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			permission.setData(Uri.parse("package:" + getContext().getPackageName()));
			getContext().startActivity(permission);
		}

    }
    // phase 2
    //------------------------------------------------
    // メインレイアウト決定
    //------------------------------------------------
    public boolean applyLayout(Context context, Window window, int width_ratio, int height_ratio, int left_ratio, int top_ratio, boolean autoSensor) {
        // Cleared so that restoring a stored geometry is not reported as a user move.
        this.moved = false;
    	this.context = context;
    	this.window = window;

    	// サイズ取得ここから
        displayMetrics = context.getResources().getDisplayMetrics();
        this.screenWidth = (displayMetrics == null)?0 : displayMetrics.widthPixels;
        this.screenHeight = (displayMetrics == null)?0 : displayMetrics.heightPixels;

		int popupWidth = (screenWidth * width_ratio) / 100;
		int popupHeight = (screenHeight * height_ratio) / 100;	// 　0で指定されるので縦横チェックボックスの垂直幅になる

        int sensorVisible = autoSensor ? View.VISIBLE : View.GONE;
        autoCheckBox.setVisibility(sensorVisible);
        
        // メインアプリレイヤにもタッチ検出させないとdrag検出されない
        this.setOnTouchListener(this);

        // メインサイズ決定
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)controlLayout.getLayoutParams();
        params.width = popupWidth;
        controlLayout.setLayoutParams(params);
        
        // クローズボタンイベント
        closeButton = (ImageView) findViewById(R.id.imageViewBrightnessClose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(closeListener != null) {
                    closeListener.onCloseButtonPressed();
                }
            }
        });
        
        // 位置決定
        this.leftMargin = (this.screenWidth * left_ratio) / 100;
        this.topMargin = (this.screenHeight * top_ratio) / 100;
        // Margins are clamped so the popup's width (and height) stays inside the screen size
        // measured above.
        this.leftMargin = Math.min(Math.max(leftMargin, 0), screenWidth - popupWidth);
        this.topMargin = Math.min(Math.max(topMargin, 0), screenHeight - popupHeight);
        positionLayout.setPadding(leftMargin, topMargin, -leftMargin, -topMargin);
    	
        return true;
    }

    // 0-100のどれか
    public int getHeightRatio() {
        int height = sheetLayout.getHeight();
        
        return Math.min(Math.max(
	            	(this.screenHeight > 0)? (height * 100 / this.screenHeight) : 0
            	, 0), 100);
    }
    /**
     * Inverse of the placement in applyLayout, e.g. leftMargin 324 of width 1080 gives 30;
     * truncation can make a round trip lose up to one percent.
     */
    public int getMerginLeftRatio() {
        return Math.min(Math.max(
        		(this.screenWidth > 0)? (this.leftMargin * 100 / this.screenWidth) : 0
        	, 0), 100);
    }
    public int getMerginTopRatio() {
        return Math.min(Math.max(
        		(this.screenHeight > 0)? (this.topMargin * 100 / this.screenHeight) : 0
        	, 0), 100);
    }
    public int getWidthRatio() {
        int width = sheetLayout.getWidth();
        
        return Math.min(Math.max(
	            	(this.screenWidth > 0)? (width * 100 / this.screenWidth) : 0
            	, 0), 100);
    }

    //------------------------------------------------
    // タッチイベント
    //------------------------------------------------
    private final Handler handler = new Handler();
    /**
     * Posted on ACTION_DOWN and removed on move, up or cancel, so it only fires after a hold of
     * 1000 ms without movement.
     */
    public final Runnable longPressRunnable = new Runnable() {
        public void run() {
            longPressed = true;
        }
    };
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (v.getId() == controlLayout.getId()) {
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN :
	            	this.downRawX = event.getRawX();
	            	this.downRawY = event.getRawY();

	            	// Starts from the padding actually applied, so the drag continues from where
	            	// the panel is drawn.
	            	this.topMargin = positionLayout.getPaddingTop();
	            	this.leftMargin = positionLayout.getPaddingLeft();
	            	
	            	// Longtapを待つ
	            	handler.postDelayed(longPressRunnable, 1000);

	            	this.horizontalSign = (event.getX() < (controlLayout.getWidth()/2))?1:-1;
	            	this.verticalSign = 1;
	                consumed = true;
	                break;
	
	            case MotionEvent.ACTION_MOVE :
	            	handler.removeCallbacks(longPressRunnable);

	            	float x1 = event.getRawX();
	            	float y1 = event.getRawY();
	            	// Example: touch went down at x 500 and moved to 520, so xmoved is −20 and
	            	// leftMargin grows by 20.
	            	float xmoved = this.downRawX - x1;
	            	float ymoved = this.downRawY - y1;
	            	
	            	this.leftMargin = this.leftMargin - (int)(xmoved);
	            	this.topMargin = this.topMargin - (int)(ymoved);
	            	
	                int widgetWidth = mainLayout.getWidth();
	                int widgetHeight = mainLayout.getHeight();

	    	        // 上、左、右、下の余白をマイナスにするトリックで、サイズがWRAPだとマイナスは0になるはず
	    	        this.leftMargin = Math.min(Math.max(leftMargin, 0), positionLayout.getWidth() - widgetWidth);
	    	        this.topMargin = Math.min(Math.max(topMargin, 0), positionLayout.getHeight() - widgetHeight);
	    	        
                    positionLayout.setPadding(leftMargin, topMargin, 0, 0);
	    	        
	            	this.downRawX = event.getRawX();
	            	this.downRawY = event.getRawY();

		        	moved = true;
	            	break;
	
	            case MotionEvent.ACTION_UP :
	            	handler.removeCallbacks(longPressRunnable);
	            	if (longPressed) {
	            		longPressed = false;
	            	}
	            	// 座標変更の通知を送る
	            	if(positionListener != null) {
	                    positionListener.onPositionChanged();
	                }
	            	break;
	                
	            case MotionEvent.ACTION_CANCEL :
	            	handler.removeCallbacks(longPressRunnable);
	                break;
	                
	        }
        }
        
        // A tap on positionLayout outside the panel, plus a slack of 7 px before it and 14 px
        // after it, requests closing. Example: leftMargin 324 and mainWidth 400 accept x between
        // 317 and 738. This path never consumes the event.
        if (v.getId() == positionLayout.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	float x = event.getX();
	        	float y = event.getY();
	        	int mainWidth = mainLayout.getWidth();
	        	int mainHeight = mainLayout.getHeight();

	            int wordHeight = 7;
	            boolean inWindowRegion = (x > this.leftMargin - wordHeight && x < this.leftMargin + mainWidth + wordHeight * 2);
	            inWindowRegion &= (y > this.topMargin - wordHeight && y < this.topMargin + mainHeight + wordHeight * 2);

	            // 枠の外をタップしたら閉じる
	             if (!inWindowRegion && closeListener != null) {
	            	closeListener.onCloseButtonPressed();
	             }
            }
        }
        
        return consumed;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnCloseButtonPressedListener(OnCloseButtonPressedListener listener) {
        closeListener = listener;
    }
    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
    	positionListener = listener;
    }
}
