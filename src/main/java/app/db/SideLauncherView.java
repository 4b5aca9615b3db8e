/*
 * Hosts one EdgeSwipeView strip on a screen edge and forwards its swipe callbacks to
 * NotificationService to open or close the launcher. The strip's size comes from length and height
 * percentages of the screen, and its vertical anchor from yCenter/yOffset. Position ratios are
 * read from the "pref_file_launcher" preferences: the vertical position as a share of screen
 * height and the horizontal margin as a share of width. Portrait or landscape keys are chosen by
 * rotation and the position-fix flag, and savePreferences writes them back. A temporary position
 * mode colors the strip red and lets vertical drags move the shared bar window. That mode and a
 * temporary mark on the strip are both cleared by delayed runnables on one Handler.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

public class SideLauncherView extends LinearLayout  implements EdgeSwipeView.SwipeListener {

	float yPositionRatio = 0.5f;	// 対画面高さ率 (float)yPosition / window_height

	public Display display;
	Context context;
	boolean tempDocked = true;

	public int menuIndex = -1;

	int normalColor = Color.WHITE;
	int normalWidth = 10;

	public SideLauncherView(Context context, int index, WindowManager windowManager, boolean draw, boolean docked, int len, int height, int thickness, float yPositionRatio, int color, int width, boolean vibrate, int sensorArea, int sensorSlop, int vibrationTime, int minusAreaDips, int index1) {
		super(context);

		this.context = context;
		display = (windowManager).getDefaultDisplay();
		// index1 becomes menuIndex, which is sent with every open intent.
		this.menuIndex = index1;
		this.tempDocked = docked;
		this.normalColor = color;
		this.normalWidth = width;

		// portrait must be set before initLayout, because initLayout picks the preference keys
		// from it.
		int rotation = display.getRotation();
		portrait =
				(rotation == Surface.ROTATION_0) ||
				(rotation == Surface.ROTATION_180);

		initLayout(context, draw, docked, len, height, thickness, yPositionRatio, color, width, vibrate, sensorArea, sensorSlop, vibrationTime, minusAreaDips);

		tempPositionMode = false;
		tempMark = false;
	}


	@SuppressLint("ResourceType")
	private void initLayout(Context context, boolean draw, boolean docked, int len, int height, int thickness, float yPositionRatio, int color, int width, boolean vibrate, int sensorArea, int sensorSlop, int vibrationTime, int minusAreaDips) {
		// 2つのスクリーンサイズを取得
		if(draw) {
			// When draw is false, no strip is added, and child 0 stays absent for the methods that
			// look it up.
			int width1 = display.getWidth();
			int screenHeight = display.getHeight();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			SharedPreferences sp = context.getSharedPreferences("pref_file_launcher", 0);

			// Integer division happens before scaling; for example, len 50 gives 18 + 2 = 20,
			// which becomes 40 px at scaledDensity 2.0.
			int swipeWidth = (int)((((36 * len) / 100) + 2)*metrics.scaledDensity);

			// 縦幅 長さ 最小 5 ＋ 0～95＝最大100%
			int swipeHeight = ((5 + ((95 * height) / 100)) * screenHeight) / 100;

			// This uses the yPositionRatio parameter, not the stored preference that is read
			// further down.
			int newPosition = (int)(screenHeight * yPositionRatio);

			EdgeSwipeView edgeSwipeView = new EdgeSwipeView(context, metrics, color, width, vibrate, sensorArea, sensorSlop, vibrationTime, minusAreaDips, docked);

			edgeSwipeView.setId(R.color.abc_btn_colored_borderless_text_material);

			LayoutParams swipeLayoutParams = new LayoutParams(swipeWidth, swipeHeight);

			// thickness selects the anchor: 0 top, 1 center, 2 bottom. For example, with a screen
			// of 2000 and a strip of 1040: case 0 with newPosition -100 gives yCenter 620 and
			// yOffset 100; case 1 with 100 gives 900 and 380; case 2 with 200 gives 1280 and 760.
			switch (thickness) {
				case 0:
					yCenter = (swipeHeight/2) - (newPosition < 0? newPosition: 0);
					yOffset = 0 - (newPosition < 0? newPosition: 0);
					break;

				case 1:
					yCenter = (screenHeight / 2) - newPosition;
					yOffset = yCenter - swipeHeight/2;
					break;

				case 2:
					yCenter = (screenHeight - swipeHeight/2) - (newPosition > 0? newPosition: 0);
					yOffset = (screenHeight - swipeHeight) - (newPosition > 0? newPosition: 0);
					break;
				default:
					yCenter = (swipeHeight/2) - (newPosition < 0? newPosition: 0);
					yOffset = 0 - (newPosition < 0 ? newPosition : 0);
					break;
			}
			edgeSwipeView.setYCenter(yCenter);
			addView(edgeSwipeView, 0, swipeLayoutParams);

			// Registering this view as the listener routes the strip's swipes to onGesture and
			// onGestureEnd.
			edgeSwipeView.setOnStartListenter(this);

			//Global Setting
			boolean menuPositionFix = sp.getBoolean("edgelauncher_menu_position_fix", true); // 位置固定
			// The preference then overrides the in-memory ratio. When the position is not fixed,
			// the "adjust_landscape" x key is used in both orientations.
			if(portrait) {
				yPositionRatio = sp.getFloat("edgelauncher_view_y_position_ratio_portrait", 0.5f);
				this.yPositionRatio = yPositionRatio;
				setYPositionRatio(yPositionRatio);
				if(!menuPositionFix) {
					this.xMarginRatio = sp.getFloat("edgelauncher_view_x_position_adjust_landscape", 0.15f);
				} else {
					this.xMarginRatio = sp.getFloat("edgelauncher_view_x_position_ratio_portrait", 0.1f);
				}
			} else {
				yPositionRatio = sp.getFloat("edgelauncher_view_y_position_ratio_landscape", 0.5f);
				this.yPositionRatio = yPositionRatio;
				setYPositionRatio(yPositionRatio);
				if(!menuPositionFix) {
					this.xMarginRatio = sp.getFloat("edgelauncher_view_x_position_adjust_landscape", 0.15f);
				} else {
					this.xMarginRatio = sp.getFloat("edgelauncher_view_x_position_ratio_landscape", 0.1f);
				}
			}
		}
	}

	// ステータス保存用
	float xMarginRatio = 0.1f 	;	// 対画面幅率 (float)xPosisiton / window_width
	/**
	 * -1 means no swipe has been recorded; onGesture stores the swipe y here and
	 * resetSavedYPosition clears it.
	 */
	float savedYPosition = -1;	// handle tap時のstatus表示位置
	boolean portrait = true;	// 縦方向

	@Override
	public void onGestureEnd() {
		NotificationService.sendCloseIntent(getContext(), true, false, false, null);
	}

	@Override
	public void onGesture(float y, int windowType) {
		Logger.logCaller(Log.ERROR,"SideLauncherServiceView! y =" + y);
		// A stop broadcast goes out first, and then the open intent carries the docked flag, menu
		// index and window type.
		Intent intent = new Intent("ActionStartConfirmationActivity.STOP_ACTIVITY");
		getContext().sendBroadcast(intent);

		moved = true;
		savedYPosition = (float) y;
		NotificationService.sendOpenIntent(getContext(), tempDocked, 0, menuIndex, windowType);
	}

	int yCenter = 0;
	int yOffset = 0;

	public void setYPositionPixel(int newPoisiton) {
		// The ratio is pixels over display height; for example, 1000 on a 2000 display gives 0.5.
		yPositionRatio = ((float)newPoisiton / (float)display.getHeight());
	}

	public void setYPositionRatio(float ratio) {
		// The round trip through whole pixels truncates the ratio: 0.3337 at a height of 2000
		// gives 667, which becomes 0.3335.
		int position = (int)((float)display.getHeight() * ratio);
		setYPositionPixel(position);
	}

	public boolean moved = false;

	final int markDelayShort = 1500;
	final int markDelayLong = 3500;
	boolean tempMark = false;

	public boolean getTempMark() { return tempMark; }

	public void setTempMark(boolean mode, boolean isLong) {
		tempMark = mode;
		if(mode) {
			EdgeSwipeView edgeSwipeView = (EdgeSwipeView) this.getChildAt(0);
			if (edgeSwipeView != null) {
				edgeSwipeView.setTempMark(true, isLong);
				edgeSwipeView.invalidate();

				// Removing before posting keeps only one pending reset, so repeated calls restart
				// the timer instead of stacking resets.
				handler.removeCallbacks(markReset);
				int delay = markDelayShort;
				if(isLong) { delay = markDelayLong;}
				handler.postDelayed(markReset, delay);
			}
		} else {
			EdgeSwipeView edgeSwipeView = (EdgeSwipeView) this.getChildAt(0);
			if (edgeSwipeView != null) {
				edgeSwipeView.setTempMark(false, false);
				edgeSwipeView.invalidate();
			}
		}
	}

	public int getXMargin() {
		// For example, a width of 1080 with a ratio of 0.1 gives a margin of 108 px.
		return (int)((float)display.getWidth() * xMarginRatio);
	}

	public void setXMargin(int xMargin) {
		xMarginRatio = (float)xMargin / (float)display.getWidth();
	}

	public int getYPosition() {
		int screenHeight = display.getHeight();
		int height = getChildAt(0).getHeight();
		int yPosition = (int)((float)screenHeight * yPositionRatio);
		SharedPreferences sp = context.getSharedPreferences("pref_file_launcher", 0);
		boolean menuPositionFix = sp.getBoolean("edgelauncher_menu_position_fix", true); // 位置固定
		// Without the position fix, the result follows the last swipe. If none is recorded, it
		// falls back to the screen centre and stores that, so later calls take the yOffset path;
		// with yOffset 380 and a saved value of 300 the result is 680.
		if(!menuPositionFix) {
			if(savedYPosition < 0) {
				savedYPosition = screenHeight / 2;	// 中心に戻す
				yPosition = (int) savedYPosition;
			} else {
				yPosition = yOffset + (int) savedYPosition;
			}
		}
		return yPosition;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void refreshLayout(int length, int width, float positionRatio) {
		// The display and the preference ratios are read again, which replaces any in-memory
		// ratios that have not been saved.
		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();

		SharedPreferences sp = context.getSharedPreferences("pref_file_launcher", 0);
		boolean menuPositionFix = sp.getBoolean("edgelauncher_menu_position_fix", true);
		if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) {
			this.portrait = true;
			yPositionRatio = sp.getFloat("edgelauncher_view_y_position_ratio_portrait", 0.5f);
			if (!menuPositionFix) {
				xMarginRatio = sp.getFloat("edgelauncher_view_x_position_adjust_landscape", 0.15f);
			} else {
				xMarginRatio = sp.getFloat("edgelauncher_view_x_position_ratio_portrait", 0.1f);
			}
		} else {
			this.portrait = false;
			yPositionRatio = sp.getFloat("edgelauncher_view_y_position_ratio_landscape", 0.5f);
			if(!menuPositionFix) {
				xMarginRatio = sp.getFloat("edgelauncher_view_x_position_adjust_landscape", 0.15f);
			} else {
				xMarginRatio = sp.getFloat("edgelauncher_view_x_position_ratio_landscape", 0.1f);
			}
		}

		// This is the same 5 to 100 percent height formula as in initLayout. Here the width
		// argument plays the anchor role that thickness plays there, and positionRatio sets the
		// offset.
		int newWidth = (5 + ((95 * length) / 100));
		int screenHeight = display.getHeight();
		int height = ((newWidth * screenHeight) / 100);

		int newPosition = (int)(screenHeight * positionRatio);

		switch (width) {
			case 0:
				yCenter = (height/2) - (newPosition < 0? newPosition: 0);
				yOffset = 0 - (newPosition < 0? newPosition: 0);
				break;

			case 1:
				yCenter = (screenHeight / 2) - newPosition;
				yOffset = yCenter - height/2;
				break;

			case 2:
				yCenter = (screenHeight - height/2) - (newPosition > 0? newPosition: 0);
				yOffset = (screenHeight - height) - (newPosition > 0? newPosition: 0);
				break;
			default:
				yCenter = (height/2) - (newPosition < 0? newPosition: 0);
				yOffset = 0 - (newPosition < 0 ? newPosition : 0);
				break;
		}

		// Only the strip's centre is updated here; its layout size is left unchanged.
		EdgeSwipeView edgeSwipeView = (EdgeSwipeView)getChildAt(0);
		if(edgeSwipeView != null) {
			edgeSwipeView.setYCenter(yCenter);
		}

		// This passes the ratio through whole pixels, the same way the constructor path does.
		setYPositionRatio(yPositionRatio);
	}

	public void resetSavedYPosition() {
		savedYPosition = -1;
	}

	public void savePreferences() {
		SharedPreferences sp = context.getSharedPreferences("pref_file_launcher", 0);
		boolean menuPositionFix = sp.getBoolean("edgelauncher_menu_position_fix", true);
		SharedPreferences.Editor editor = sp.edit();
		// The y ratio is saved only while the position is fixed, and the x key mirrors the one
		// chosen when reading.
		if(menuPositionFix) {
			if(portrait) {
				editor.putFloat("edgelauncher_view_y_position_ratio_portrait", yPositionRatio);
			} else {
				editor.putFloat("edgelauncher_view_y_position_ratio_landscape", yPositionRatio);
			}
		}
		if(portrait) {
			if(!menuPositionFix) {
				editor.putFloat("edgelauncher_view_x_position_adjust_landscape", xMarginRatio);
			} else {
				editor.putFloat("edgelauncher_view_x_position_ratio_portrait", xMarginRatio);
			}
		} else {
			if(!menuPositionFix) {
				editor.putFloat("edgelauncher_view_x_position_adjust_landscape", xMarginRatio);
			} else {
				editor.putFloat("edgelauncher_view_x_position_ratio_landscape", xMarginRatio);
			}
		}
		editor.apply();
	}

	private final Runnable positionModeReset = new Runnable() {
		@Override
		public void run() {
			// The mode check makes a stale callback that runs after the mode was turned off do
			// nothing.
			if(tempPositionMode) {
				handler.removeCallbacks(positionModeReset);
				setTempPositionMode(false);
			}
		};
	};
	/**
	 * The Handler is created when the view is constructed and runs its runnables on that thread's
	 * looper.
	 */
	Handler handler = new Handler();
	final int tempDelay = 2500;
	boolean tempPositionMode = false;
	private final Runnable markReset = new Runnable() {
		@Override
		public void run() {
			if(tempMark) {
				handler.removeCallbacks(markReset);
				setTempMark(false, false);
			}
		};
	};

	// メニュー位置調整モード
	public void setTempPositionMode(boolean mode) {
		// Turning the mode on paints the strip red and schedules an automatic exit after
		// tempDelay. Turning it off restores the color and width given at construction.
		tempPositionMode = mode;
		if(mode) {
			EdgeSwipeView edgeSwipeView = (EdgeSwipeView) this.getChildAt(0);
			if (edgeSwipeView != null) {
				edgeSwipeView.setTempPositionMode(true);
				edgeSwipeView.setColor(Color.RED);
				edgeSwipeView.invalidate();

				// 自動的に解除するため
				handler.removeCallbacks(positionModeReset);
				handler.postDelayed(positionModeReset, tempDelay);
			}
		} else {
			EdgeSwipeView edgeSwipeView = (EdgeSwipeView) this.getChildAt(0);
			if (edgeSwipeView != null) {
				edgeSwipeView.setTempPositionMode(false);
				edgeSwipeView.setColor(normalColor);
				edgeSwipeView.setWidthPercent(normalWidth);
				edgeSwipeView.invalidate();
			}
		}
	}
	public boolean getTempPositionMode() { return tempPositionMode; }

	boolean touchDown = false;
	float lastRawY = 0;

	// メニュー位置移動処理
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(tempPositionMode) {
			// The pointer index is taken from the action bits, and only pointer id 0 drives the
			// adjustment.
			int pointerIndex = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			int pointerId = event.getPointerId(pointerIndex);
			if (pointerId == 0) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDown = true;
						lastRawY = event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						touchDown = false;
						lastRawY = 0;
						break;
					case MotionEvent.ACTION_MOVE:
						// A move with no recorded down starts tracking at the current point, so
						// the first move adds no jump.
						if (!touchDown) {
							touchDown = true;
							lastRawY = event.getRawY();
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						touchDown = false;
						lastRawY = 0;
						break;
				}
			}

			if (pointerId == 0) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					NotificationService.BarState bs = NotificationService.getBarState();
					if (bs != null) {
						WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						int screenHeight = display.getHeight();
						WindowManager.LayoutParams layoutParams = bs.layoutParams;
						if (screenHeight != 0) {
							// A drag is converted into a share of screen height; for example, 40
							// px upward on a 2000 px screen gives +0.02. For the bottom anchor the
							// value is negated, because the vertical margin there is measured from
							// the bottom edge.
							float _y = ((float) lastRawY - event.getRawY());
							float value = _y / (float) screenHeight;
							int gravity = Gravity.CENTER_VERTICAL;
							if (bs.position == 2) {
								value = -value;
							}
							lastRawY = event.getRawY();

							// Each non-zero move restarts the 2500 ms timer, so the mode stays on
							// while dragging continues.
							if (value != 0) {
								handler.removeCallbacks(positionModeReset);
								handler.postDelayed(positionModeReset, tempDelay);
								bs.positionAdjust = bs.positionAdjust - value;
								layoutParams.verticalMargin = bs.positionAdjust;
								switch (bs.position) {
									case 0:
										gravity = Gravity.TOP;
										break;
									case 1:
										gravity = Gravity.CENTER_VERTICAL;
										break;
									case 2:
										gravity = Gravity.BOTTOM;
										break;
									default:
										break;
								}
								// Both bars share one LayoutParams object, and its gravity is
								// rewritten before each update. Each bar then rebuilds its centre
								// from the adjustment, which has its sign flipped except for the
								// bottom anchor.
								SideLauncherView sv = null;
								sv = bs.rightBar;
								if (sv != null) {
									layoutParams.gravity = gravity | Gravity.LEFT;
									wm.updateViewLayout(sv, layoutParams);
									sv.refreshLayout(bs.length, bs.position, bs.position == 2 ? bs.positionAdjust : -bs.positionAdjust);
								}
								sv = bs.leftBar;
								if (sv != null) {
									layoutParams.gravity = gravity | Gravity.RIGHT;
									wm.updateViewLayout(sv, layoutParams);
									sv.refreshLayout(bs.length, bs.position, bs.position == 2 ? bs.positionAdjust : -bs.positionAdjust);
								}
							}
						}
					}
				}
			}
		}
		// Touches always continue to the children, in position mode as well.
		return super.dispatchTouchEvent(event);
	}
}
