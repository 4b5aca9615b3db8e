/*
 * Shows a screen image in a transparent overlay that can be shifted by padding, closed by a tap or
 * a key press, or used to forward a tap position. A long press on the image vibrates and turns on
 * drag mode; after that, move events add the finger's raw travel to offsetX/offsetY and reapply
 * the padding. Lifting the finger ends drag mode. A single tap outside drag mode asks the listener
 * to close the view. After 400 ms it then starts KeyAccessibilityService with the tap position,
 * corrected by the offset and by half the status bar top that onDraw records.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.controller.KeyAccessibilityService;

public class ScreenMoveView extends LinearLayout {
	ImageView screenImage;
	CloseRequestListener closeListener = null;
	
	boolean dragMode = false;
	boolean moved = false;		// タッチダウン後、移動があった場合
	int offsetX = 0;
	int offsetY = 0;
	float lastRawX = 0;
	float lastRawY = 0;

	public ScreenMoveView(Context context, int x, int y) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.screen_move, this, true);
		screenImage = (ImageView)findViewById(R.id.ScreenImage);
		offsetX = x;
		offsetY = y;
		// A negative right/bottom padding that mirrors the left/top padding shifts the content by
		// (x, y) without shrinking its area; for example, offset (30, -20) gives padding 30, -20,
		// -30, 20.
		setPadding(offsetX, offsetY, -offsetX, -offsetY);
		setBackgroundColor(Color.TRANSPARENT);
		dragMode = false;

		// 背景のタップで終了
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dragMode = false;
				moved = false;
				if(closeListener != null) {
					closeListener.onCloseRequested();
				}
			}
		});

		// 画像の長押しでドラッグモード
		screenImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(!dragMode) {
					if (Build.VERSION.SDK_INT >= 31) {
						VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
						Vibrator vib = vibratorManager.getDefaultVibrator();
						VibrationEffect vibe = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE);
						vib.vibrate(vibe);
					} else {
						Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
						if (Build.VERSION.SDK_INT >= 26) {
							vib.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
						} else {
							vib.vibrate(50);
						}
					}
					dragMode = true;
				}
				return false;
			}
		});

		// 画像のドラッグで移動させる
		screenImage.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				// Every event goes to the detector first, so single taps are recognized alongside
				// the drag handling below; the detector is only assigned at the end of the
				// constructor.
				if(gestureDetector != null) {
					gestureDetector.onTouchEvent(event);
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						moved = false;
						lastRawX = event.getRawX();
						lastRawY = event.getRawY();
						// Outside drag mode the down event is left unconsumed, so the ImageView's
						// own handling still runs and can fire the long click that starts
						// dragging.
						if (!dragMode) {
							break;
						} else {
							return true;
						}
					case MotionEvent.ACTION_MOVE:
						moved = true;
						if (dragMode) {
							float x = event.getRawX();
							float y = event.getRawY();
							// moveX is the last position minus the current one, so subtracting it
							// adds the finger's travel: moving from 100 to 130 gives moveX -30 and
							// offsetX grows by 30. The int cast drops fractions at each step.
							float moveX = lastRawX - x;
							float moveY = lastRawY - y;
							offsetX = offsetX - (int) moveX;
							offsetY = offsetY - (int) moveY;
							setPadding(offsetX, offsetY, -offsetX, -offsetY);
							lastRawX = x;
							lastRawY = y;
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Drag mode lasts for one finger-down only, so each new drag needs another
						// long press.
						dragMode = false;
						moved = false;
						break;
				}
				return result;
			}
		});

		gestureDetector = new GestureDetector(getContext(),  new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				moved = false;
				if(!dragMode) {
					dragMode = false;
					if (closeListener != null) {
						closeListener.onCloseRequested();
					}

					// The base point comes from the raw coordinates the touch listener stored on
					// the last down or move.
					final float baseX = (lastRawX == e.getRawX())? e.getRawX() : lastRawX;
					final float baseY = (lastRawY == e.getRawY())? e.getRawY() : lastRawY;
					// This maps the screen tap back onto the unshifted image. For example, with
					// baseY 500, offsetY 40 and statusBarTop 60, modY is 500 - 40 - 30 = 430.
					// Before the first draw statusBarTop is -1, and -1 / 2 is 0 in integer
					// division.
					final float modX = baseX - offsetX;
					final float modY = baseY -offsetY - (statusBarTop / 2);
					// The Handler binds to the looper of the thread handling the tap and runs the
					// Runnable there after 400 ms.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(getContext(), KeyAccessibilityService.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction("send_touch_up_event");
							// The service receives the gesture type as an enum ordinal plus the
							// corrected coordinates as float extras.
							i.putExtra("gesture_type", KeyAccessibilityService.GestureType.TOUCH_UP.ordinal());
							i.putExtra("mod_x", modX);
							i.putExtra("mod_y", modY);
							getContext().startService(i);
						}
					}, 400);
				}
				return	false;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		setPadding(offsetX, offsetY, -offsetX, -offsetY);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key press closes the view, and the event is still passed on to the normal dispatch.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			dragMode = false;
			moved = false;
			if(closeListener != null) {
				closeListener.onCloseRequested();
			}
		}
		return	super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect visibleRect = (new Rect());
		getWindowVisibleDisplayFrame(visibleRect);
		// The top of the visible window frame is stored on every draw and read by the tap handler.
		statusBarTop = visibleRect.top;
	}

	public void setBGColor(int color) {
		setBackgroundColor(color);
	}

	public void setBitmap(Bitmap bitmap) {
		ImageView imv = ((ImageView)findViewById(R.id.ScreenImage));
		imv.setImageBitmap(bitmap);
	}

	int statusBarTop = -1;
	GestureDetector gestureDetector = null;

	public interface CloseRequestListener {
		public void onCloseRequested();
	}

	public void setOnViewCloseRequest(CloseRequestListener listener) {
		this.closeListener = listener;
	}
}
