/*
 * A panel that shows an app name with start and close controls, and that the user can drag to a
 * new place or make wider or narrower. setup must run before any touch handling, because it stores
 * the context used for vibration and sizes and places the panel from screen percentages; the ratio
 * getters turn the current size and margins back into percentages. A single onTouch serves the
 * control, main, sheet and position layouts. A drag on the control layout moves the panel by
 * changing positionLayout's padding, size-change mode turns drags into width changes, and a
 * touch-down on positionLayout leaves size mode or closes the panel. Three listeners report close,
 * start and size or position changes.
 */
package com.lansator.edgelauncher.sublauncher;

import android.content.Context;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.edgelauncher.R;

public class ActionStartConfirmationViewLayout extends LinearLayout implements View.OnTouchListener {

  private ImageView closeButton, sizeButton;
  /**
   * Pixel offsets of the panel inside positionLayout, applied as that layout's left and top
   * padding.
   */
  private int topMargin = 0, leftMargin = 0;
  private Context context;
  private boolean sizeChangeMode = false, longPressFired = false;
  /**
   * horizontalSign is +1 when the touch starts in the left half and -1 when it starts in the right
   * half. Resizing multiplies the drag distance by it, so the width grows when either edge is
   * pulled outward.
   */
  private int horizontalSign = 1, verticalSign = 1; // 右下基準で変更したいが、位置・サイズ変更のため左上基準で計算 相殺するために変に大きく・小さくさせないため
  /**
   * Set by any drag or resize move, and reset only by setup.
   */
  private boolean positionChanged = false;
  private float touchStartX, touchStartY;
  private int screenWidth=0, screenHeight=0;
  private DisplayMetrics displayMetrics = null;
  private Button startButton = null;
  private OnCloseButtonPressedListener closeListener = null;
  private OnStartButtonPressedListener startListener = null;
  private TextView appNameView = null;
  private OnSizePositionChangedListener positionListener = null;
  private Window window;

  public ActionStartConfirmationViewLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.action_start_confirmation_layout, this, true);

    parentLayout = findViewById(R.id.layoutParent);
    positionLayout = findViewById(R.id.layoutPosition);
    mainLayout = findViewById(R.id.layoutMain);
    sheetLayout = findViewById(R.id.layoutStartConfirmationSheet);
    controlLayout = findViewById(R.id.layoutStartConfirmationControl);
    controlLayout.setOnTouchListener(this);
    mainLayout.setOnTouchListener(this);
    sheetLayout.setOnTouchListener(this);
    positionLayout.setOnTouchListener(this);
  }

  /**
   * Fires after one second of holding the control layout without moving. The size button and each
   * resize move also set this flag, and ACTION_UP reads it to decide whether lifting the finger
   * ends size mode.
   */
  public final Runnable longPressRunnable = new Runnable() {
    @Override
    public void run() {
      longPressFired = true;
    }
  };
  private final Handler handler = new Handler();
  LinearLayout parentLayout, positionLayout, mainLayout, sheetLayout, controlLayout;

  /**
   * Entering the mode vibrates for 50 ms using the API available on the device, so context must
   * already have been set by setup. It also outlines the main layout and disables the sheet;
   * leaving the mode reverses both.
   */
  private void setSizeChangeMode(boolean flag) {
    if (flag) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        // Android 12+ (API 31 以上)
        VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        Vibrator vibrator = vibratorManager.getDefaultVibrator();
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
      } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // Android 8+ (API 26 以上)
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        // 古い端末向けの処理
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
      }
      mainLayout.setBackgroundResource(R.drawable._lan_rectangle);
      sheetLayout.setEnabled(false);
    } else {
      mainLayout.setBackgroundDrawable(null);
      sheetLayout.setEnabled(true);
    }
    sizeChangeMode = flag;
  }

  public boolean isPositionChanged() {
    return positionChanged;
  }

  /**
   * Ratios are percentages of the screen size. For example, widthRatio 80 on a screen 1080 px wide
   * gives wPx = 864. The method always returns true.
   */
  public boolean setup(Context context, Window window, int widthRatio, int heightRatio, int marginLeftRatio, int marginTopRatio) {
    positionChanged = false;
    this.context = context;
    this.window = window;

    // screen
    displayMetrics = context.getResources().getDisplayMetrics();
    // Null metrics leave both sizes at 0, which makes every derived pixel size and every ratio 0.
    screenWidth = (displayMetrics == null) ? 0 : displayMetrics.widthPixels;
    screenHeight = (displayMetrics == null) ? 0 : displayMetrics.heightPixels;

    int wPx = screenWidth * widthRatio / 100;
    int hPx = screenHeight * heightRatio / 100;
    this.setOnTouchListener(this);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
    // Only the width is applied here; hPx is used only to limit the top margin.
    params.width = wPx;
    controlLayout.setLayoutParams(params);
    closeButton = findViewById(R.id.imageViewStartConfirmationClose);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != closeListener) {
          closeListener.onCloseButtonPressed(true);
        }

      }
    });

    // 寸法変更
    sizeButton = findViewById(R.id.imageViewDlgSize);
    sizeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (sizeChangeMode) {
          setSizeChangeMode(false);
        } else {
          setSizeChangeMode(true);
          // Setting the flag means the next ACTION_UP on the control layout clears it instead of
          // immediately leaving size mode again.
          longPressFired = true;
        }
      }

    });

    startButton = findViewById(R.id.buttonStartConfirmationStart);
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startListener.onStartButtonClicked();
      }
    });

    appNameView = findViewById(R.id.textViewStartConfirmationAppName);

    leftMargin = screenWidth * marginLeftRatio / 100;
    topMargin = screenHeight * marginTopRatio / 100;
    // Clamping keeps the panel on screen. With a screen width of 1080, wPx 864 and marginLeftRatio
    // 30, the raw margin of 324 is cut to 1080 - 864 = 216.
    leftMargin = Math.min(Math.max(leftMargin, 0), screenWidth-wPx);
    topMargin = Math.min(Math.max(topMargin, 0), screenHeight-hPx);
    positionLayout.setPadding(leftMargin, topMargin, -leftMargin, -topMargin);

    return true;
  }

  /**
   * Returns the sheet's measured height as a whole percentage of the screen height, clamped to
   * 0..100, or 0 when the screen size is unknown. For example, 600 of 2400 px gives 25.
   */
  public int getHeightRatio() {
    int res = 0;
    if (screenHeight > 0) {
      res = sheetLayout.getHeight() * 100 / screenHeight;
    }
    return Math.min(Math.max(res, 0), 100);
  }

  /**
   * Integer division truncates, so a margin of 216 on a screen 1080 px wide gives 20.
   */
  public int getMerginLeftRatio() {
    int res = 0;
    if (screenWidth > 0) {
      res = leftMargin * 100 / screenWidth;
    }
    return Math.min(Math.max(res, 0), 100);
  }

  public int getMerginTopRatio() {
    int res = 0;
    if (screenHeight > 0) {
      res = topMargin * 100 / screenHeight;
    }
    return Math.min(Math.max(res, 0), 100);
  }

  public int getWidthRatio() {
    int res = 0;
    if (screenWidth > 0) {
      res = sheetLayout.getWidth() * 100 / screenWidth;
    }
    res = Math.min(Math.max(res, 0), 100);
    return res;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean consumed = false;

    // This first block only drags the control layout while not in size mode. The block below does
    // the resizing.
    if (v.getId() == controlLayout.getId()) {
      float x, y;
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          // 左半分か右半分か? 右下基準で寸法調整したい
          x = event.getX();
          y = event.getY();
          horizontalSign = (x < controlLayout.getWidth() / 2) ? 1 : -1;
          verticalSign = 1; // 固定

          // 長押しタイマー開始
          if (!sizeChangeMode) {
            touchStartX = event.getRawX();
            touchStartY = event.getRawY();
            // Margins are read back from the current padding, so a drag continues from wherever
            // the panel is now, including after setLayoutViewWithAd has cleared the padding.
            this.topMargin =     positionLayout.getPaddingTop();
            this.leftMargin = positionLayout.getPaddingLeft();
            handler.postDelayed(longPressRunnable, 1000);
          }

          consumed = true;
          break;

        case MotionEvent.ACTION_MOVE:
          if (!sizeChangeMode) {
            // 短時間長押し判定をキャンセル
            handler.removeCallbacks(longPressRunnable);

            x = event.getRawX();
            y = event.getRawY();
            // The delta is measured from the previous event, because touchStart is updated at the
            // end of this step. For example, a start at 500 and a current x of 480 give xDelta 20,
            // so leftMargin drops by 20 and the panel follows the finger 20 px to the left.
            float xDelta = touchStartX - x;
            float yDelta = touchStartY - y;

            // 位置ドラッグ
            leftMargin -= (int) xDelta;
            topMargin -= (int) yDelta;

            int w = mainLayout.getWidth();
            int h = mainLayout.getHeight();
            // Keeps the whole panel inside positionLayout: each margin stays between 0 and the
            // container size minus the panel size.
            leftMargin = Math.min(Math.max(leftMargin, 0), positionLayout.getWidth() - w);
            topMargin = Math.min(Math.max(topMargin, 0), positionLayout.getHeight() - h);
            positionLayout.setPadding(leftMargin, topMargin, 0, 0);

            touchStartX = x;
            touchStartY = y;
            positionChanged = true;
          }
          break;

        case MotionEvent.ACTION_CANCEL:
          handler.removeCallbacks(longPressRunnable);
          break;
        case MotionEvent.ACTION_UP:
          handler.removeCallbacks(longPressRunnable);
          // Lifting the finger ends size mode unless a long press, a resize move or the size
          // button set the flag during this gesture. The flag is then cleared for the next
          // gesture.
          if (sizeChangeMode && !longPressFired) {
            setSizeChangeMode(false);
          }

          if (longPressFired) {
            longPressFired = false;
          }
          // The listener is told on every release of the control layout, whether or not anything
          // moved.
          if (null != positionListener) {
            positionListener.onSizePositionChanged();
          }
          consumed = false;
          break;
      }
    }


    // Resizing handles the main, control and sheet layouts while in size mode. For the control
    // layout, the same event has already passed through the block above, which does nothing on
    // ACTION_MOVE in this mode.
    if (
        v.getId() == mainLayout.getId() ||
            v.getId() == controlLayout.getId() ||
            v.getId() == sheetLayout.getId()
    ) {
      if (sizeChangeMode) {
        int action = event.getAction();
        float x, y;
        switch (action) {
          case MotionEvent.ACTION_DOWN:

            // 右下基準で寸法調整したい
            touchStartX = event.getRawX();

            this.topMargin = positionLayout.getPaddingTop();
            this.leftMargin = positionLayout.getPaddingLeft();

            // Touches on the control layout keep the sign set in the first block, where
            // verticalSign is always 1.
            if (v.getId() == mainLayout.getId() || v.getId() == sheetLayout.getId()) { // ただしタッチ基準だけはそうしない....
              x = event.getX();
              y = event.getY();

              // 反転
              horizontalSign = (x < mainLayout.getWidth() / 2) ? 1 : -1;
              verticalSign =   (y < mainLayout.getHeight() / 2) ? 1 : -1;
            }
            consumed = true;
            break;

          case MotionEvent.ACTION_MOVE:
            x = event.getRawX();
            float xDelta = touchStartX - x;

            // 上下方向は左上基準でしか変更したくないが、左右方向は右下基準で変更したい
            int w = this.sheetLayout.getWidth() + (int) (horizontalSign * xDelta);
            int h = this.sheetLayout.getHeight(); // 固定;
            // The width is limited to the container's width and is never below 200 px. For
            // example, a 600 px sheet with sign -1 dragged 50 px to the right (xDelta -50) becomes
            // 650.
            w = Math.max(Math.min(Math.max(w, 0), positionLayout.getWidth()), 200);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
            params.width = w;
            controlLayout.setLayoutParams(params);

            // リサイズ
            if (params.width > 200) {
              // The margin moves by half the width change, so the panel grows or shrinks about its
              // centre: a 50 px wider panel moves 25 px left. At the 200 px floor, the margin is
              // left unchanged.
              leftMargin -= horizontalSign * (int) (xDelta / 2);
            }

            // The upper bound is the positionLayout width minus the new sheet width.
            leftMargin = Math.min(Math.max(leftMargin, 0), positionLayout.getWidth() - w);
            positionLayout.setPadding(leftMargin, topMargin, 0, 0);

            touchStartX = x;
            // Marks the gesture so that releasing it does not leave size mode.
            longPressFired = true;
            positionChanged = true;
            break;

          case MotionEvent.ACTION_UP:
            break;
        }
      }
    }


    // A touch-down on positionLayout itself either leaves size mode or reports a close with false,
    // which tells it apart from the close button's true.
    if (v.getId() == positionLayout.getId() && event.getAction() == MotionEvent.ACTION_DOWN) {
      float x = event.getX();
      float y = event.getY();
      int w = mainLayout.getWidth();
      int h = mainLayout.getHeight();
      if (x > leftMargin - 1 * 7 && x < leftMargin + w + 2 * 7 && y > topMargin - 1 * 7) {
        // 判定のみで処理はしない
      }
      if (sizeChangeMode) {

        setSizeChangeMode(false);

      } else {
        // closeを呼び出す
        if (null != this.closeListener) {
          this.closeListener.onCloseButtonPressed(false);
        }
      }
    }

    return consumed;
  }

  /**
   * アプリ名をTextViewに設定
   * @param appName アプリ名
   */
  public void setAppName(String appName) {
    this.appNameView.setText(appName);
  }

  /**
   * Makes the panel full width and centred, and drops the margin padding. The margin fields keep
   * their old values until the next touch-down reads the padding again.
   */
  public void setLayoutViewWithAd(Context context) {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
    params.width = LayoutParams.MATCH_PARENT;
    params.height = LayoutParams.WRAP_CONTENT;
    mainLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
    sheetLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
    controlLayout.setLayoutParams(params);
    positionLayout.setPadding(0, 0, 0, 0);
    positionLayout.setGravity(Gravity.CENTER);
  }

  public void setOnCloseButtonPressedListener(OnCloseButtonPressedListener l) {
    this.closeListener = l;
  }

  public void setOnSizePositionChangedListener(OnSizePositionChangedListener l) {
    this.positionListener = l;
  }

  public  void setOnStartButtonPressedListener(OnStartButtonPressedListener l) {
    this.startListener = l;
  }

  public interface OnCloseButtonPressedListener {
    /**
     * pressed is true from the close button and false from a touch-down on positionLayout.
     */
    void onCloseButtonPressed(boolean pressed);
  }

  public interface OnSizePositionChangedListener {
    void onSizePositionChanged();
  }

  public interface OnStartButtonPressedListener {
    void onStartButtonClicked();
  }
}
