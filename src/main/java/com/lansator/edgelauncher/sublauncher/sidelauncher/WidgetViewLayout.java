/*
 * Hosts one app widget inside a floating panel that the user can move, resize and recolor, and
 * reports the resulting layout as percentages of the screen. bindWidget must run first. It stores
 * the context, screen size and provider minimum size, creates the host view, applies the colors
 * and turns the given ratios into pixel padding on the position layout. onTouch handles the rest
 * through the touch listeners this class installs: dragging the title bar shifts that padding, and
 * a one-second hold or the size button turns on a resize mode where drags change the widget's
 * layout size. A tap outside the panel leaves that mode or asks the owner to close, and the owner
 * reads the ratio getters, color getters and isChanged to keep the state.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.ColorPickerDialog;

import java.util.ArrayList;

/**
 * Acts as the touch listener for the title bar, main layout, sheet, position layout and hosted
 * widget view, and tells them apart by view id inside onTouch.
 */
public class WidgetViewLayout extends LinearLayout implements View.OnTouchListener {
    /**
     * Views from widget_layout: parentLayout carries the screen background color, positionLayout
     * places the panel through its left and top padding, mainLayout is the panel outlined in
     * resize mode, widgetSheet holds the widget view, and widgetControlLayout is the title bar.
     */
    LinearLayout parentLayout;
    LinearLayout positionLayout;
    LinearLayout mainLayout;
    LinearLayout widgetSheet;
    LinearLayout widgetControlLayout;
    private final TextView titleView;
    /**
     * Current panel offset in pixels, kept equal to positionLayout's left and top padding; it is
     * re-read from that padding at each touch-down and written back after each move.
     */
    private int widgetMarginTop = 0;
    private int widgetMarginLeft = 0;
    /**
     * Raw screen coordinates of the previous touch event, so each move is applied as a delta from
     * the last event rather than from the touch-down point.
     */
    private float lastRawX;
    private float lastRawY;

    /**
     * sizeChangeMode is the resize mode itself; sizeChanged records that the mode was just entered
     * or a resize move happened since the last title-bar release, and it stops that release from
     * leaving the mode.
     */
    private boolean sizeChangeMode = false;
    private boolean sizeChanged = false;
    /**
     * Multipliers of plus or minus one that choose which way a resize drag grows the widget,
     * picked from the half of the touched view where the finger went down.
     */
    private int dragDirectionX = 1;
    private int dragDirectionY = 1;

    /**
     * Set by any drag, resize or accepted color change, cleared only at the start of bindWidget,
     * and read through isChanged.
     */
    private boolean changed = false;
    /**
     * Colors of the screen background, title text, title bar and sheet; bindWidget sets them and
     * the color picker replaces them.
     */
    private int bgColor;
    private int titleColor;
    private int titleBgColor;
    private int sheetBgColor;
    /**
     * Menu dialog built by showColorDialog, kept so the item click handler can dismiss it.
     */
    private AlertDialog colorDialog = null;

    /**
     * Minimum widget size from the provider info; bindWidget and every resize raise the widget to
     * at least this size.
     */
    private int widgetMinWidth;
    private int widgetMinHeight;
    /**
     * Display size in pixels, set in bindWidget; it stays zero until then, which makes the ratio
     * getters return 0.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private DisplayMetrics displayMetrics = null;

    private WidgetCloseButtonPressedListener closeListener = null;
    private WidgetSizePositionChangedListener sizePositionListener = null;

    /**
     * Runs longPressRunnable one second after a title-bar touch-down, unless a move, release or
     * cancel removes it first.
     */
    private final Handler handler = new Handler();

    /**
     * Called when the close button is clicked, or when the user taps outside the panel while not
     * in resize mode.
     */
    public interface WidgetCloseButtonPressedListener {
        void onCloseClicked();
    }

    /**
     * Called on every release of a touch on the title bar, whether or not the size or position
     * changed.
     */
    public interface WidgetSizePositionChangedListener {
        void onSizePositionChanged();
    }

    /**
     * Turns on resize mode after the hold; setting sizeChanged as well stops the release that ends
     * the hold from turning the mode off again.
     */
    public final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            setSizeChangeMode(true);
            sizeChanged = true;
        }
    };

    /**
     * Hosted widget view; it is null before a successful bindWidget and after removeWidget.
     */
    AppWidgetHostView widgetView = null;
    private int widgetId;
    /**
     * Context passed to bindWidget and used for the vibrator service, so setSizeChangeMode works
     * only after binding.
     */
    private Context context;


    /**
     * Inflates widget_layout into this view and registers this object as the touch listener of
     * four of its views; the widget view is registered later, in bindWidget.
     */
    public WidgetViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_layout, this, true);
        parentLayout = findViewById(R.id.layoutParent);
        positionLayout = findViewById(R.id.layoutPosition);
        mainLayout = findViewById(R.id.layoutMain);
        widgetSheet = findViewById(R.id.layoutWidgetSheet);
        widgetControlLayout = findViewById(R.id.layoutWidgetControl);
        titleView = findViewById(R.id.textViewTitle);

        widgetControlLayout.setOnTouchListener(this);
        mainLayout.setOnTouchListener(this);
        widgetSheet.setOnTouchListener(this);
        positionLayout.setOnTouchListener(this);
    }

    /**
     * Turning the mode on gives a 50 ms vibration through the API available on the running Android
     * version, outlines mainLayout and disables the widget view. Turning it off removes the
     * outline and enables the widget again. It needs both context and widgetView from a successful
     * bindWidget.
     */
    private void setSizeChangeMode(boolean value) {

        if (value) {
            // Android 12 以降のバージョン用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                Vibrator vibrator = vibratorManager.getDefaultVibrator();
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8 ~ Android 11 用
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                // Android 8 未満用
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }
            mainLayout.setBackgroundResource(R.drawable._lan_rectangle);
            widgetView.setEnabled(false);
        } else {
            mainLayout.setBackgroundDrawable(null);
            widgetView.setEnabled(true);
        }
        sizeChangeMode = value;
    }

    private void showColorDialog() {

        // Item order matters: the click handler maps position 0 to title text, 1 to title bar
        // background, 2 to sheet background and 3 to screen background.
        ArrayList<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.widget_sheet_title_color));
        items.add(getResources().getString(R.string.widget_sheet_title_background_color));
        items.add(getResources().getString(R.string.widget_sheet_sheet_background_color));
        items.add(getResources().getString(R.string.widget_sheet_screen_background_color));

        ListView colorListView = new ListView(this.getContext());
        //アダプター
        ListAdapter colorAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.add_list_item, items);
        colorListView.setAdapter(colorAdapter);
        colorListView.setScrollingCacheEnabled(false);
        colorListView.setBackgroundColor(Color.WHITE);

        colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes before the chosen picker opens, so only one of the two dialogs
                // is showing at a time.
                colorDialog.dismiss();

                ColorPickerDialog colorPickerDialog;
                switch (position) {
                    case 0:
                        // Each picker starts from the current color and also gets a fixed color
                        // for its item. OK stores the value, applies it to the matching view and
                        // marks the layout changed; cancel leaves everything as it was.
                        colorPickerDialog = new ColorPickerDialog(WidgetViewLayout.this.getContext(), titleColor
                                , Color.WHITE,
                                getResources().getString(R.string.widget_sheet_title_color), true, new ColorPickerDialog.ColorPickerListener() {
                            @Override
                            public void onOk(ColorPickerDialog dialog, int value) {
                                titleColor = value;

                                titleView.setTextColor(titleColor);
                                changed = true;
                                invalidate();
                            }

                            @Override
                            public void onCancel(ColorPickerDialog dialog) {

                            }
                        });
                        break;
                    case 1:
                        colorPickerDialog = new ColorPickerDialog(WidgetViewLayout.this.getContext(), titleBgColor
                                , Color.rgb(19, 169, 184), getResources().getString(R.string.widget_sheet_title_background_color), true, new ColorPickerDialog.ColorPickerListener() {
                            @Override
                            public void onOk(ColorPickerDialog dialog, int value) {
                                titleBgColor = value;
                                widgetControlLayout.setBackgroundColor(titleBgColor);

                                changed = true;
                                invalidate();
                            }

                            @Override
                            public void onCancel(ColorPickerDialog dialog) {

                            }
                        });
                        break;
                    case 2:
                        colorPickerDialog = new ColorPickerDialog(WidgetViewLayout.this.getContext(), sheetBgColor
                                , Color.rgb(170, 170, 170), getResources().getString(R.string.widget_sheet_sheet_background_color), true, new ColorPickerDialog.ColorPickerListener() {
                            @Override
                            public void onOk(ColorPickerDialog dialog, int value) {
                                sheetBgColor = value;
                                widgetSheet.setBackgroundColor(sheetBgColor);

                                changed = true;
                                invalidate();
                            }

                            @Override
                            public void onCancel(ColorPickerDialog dialog) {

                            }
                        });
                        break;
                    case 3:
                        colorPickerDialog = new ColorPickerDialog(WidgetViewLayout.this.getContext(), bgColor
                                , Color.argb(190, 31, 31, 31), getResources().getString(R.string.widget_sheet_screen_background_color), true, new ColorPickerDialog.ColorPickerListener() {
                            @Override
                            public void onOk(ColorPickerDialog dialog, int value) {
                                bgColor = value;
                                parentLayout.setBackgroundColor(bgColor);

                                changed = true;
                                invalidate();
                            }

                            @Override
                            public void onCancel(ColorPickerDialog dialog) {

                            }
                        });
                        break;
                    // Any other position returns before show, because no picker was created.
                    default:
                        return;
                }
                colorPickerDialog.show();
            }
        });

        // The positive button only closes the menu; choosing a list item does the actual work.
        colorDialog = new AlertDialog.Builder(this.getContext())
                .setIcon(R.drawable._lan_ic_settings_display)
                .setTitle(R.string.widget_sheet_color_settings)
                .setMessage(R.string.widget_sheet_color_settings_message)
                .setPositiveButton(R.string.cancel, null)
                .setView(colorListView)
                .create();
        colorDialog.show();
    }

    // 背景色の取得
    public int getBgColor() {
        return bgColor;
    }

    // ウィジットシート色の取得
    public int getSheetBgColor() {
        return sheetBgColor;
    }

    // タイトルバッグラウンド色の取得
    public int getTitleBgColor() {
        return titleBgColor;
    }

    // タイトル色の取得
    public int getTitleColor() {
        return titleColor;
    }

    // ウィジットの高さを画面高さに対する割合で取得
    public int getWidgetHeightRatio() {
        // Integer percentage of the widget view's current height against the display height,
        // truncated and clamped to 0..100; for example, 540 px on a 1920 px display gives 28. It
        // returns 0 when there is no widget view or bindWidget has not set the screen size.
        int result = 0;
        if (widgetView != null) {
            int height = widgetView.getHeight();
            if (screenHeight > 0) {
                result = height * 100 / screenHeight;
            }
        }
        return Math.min(Math.max(result, 0), 100);
    }

    // ウィジットIDの取得
    public int getWidgetId() {
        return widgetId;
    }

    // ウィジットの左余白を画面幅に対する割合で取得
    public int getWidgetMerginLeftRatio() {
        // Percentage of the display width taken by the left offset; 270 px on a 1080 px display
        // gives 25. bindWidget takes the same kind of ratio and converts it back to pixels with
        // the reverse formula.
        int result = 0;
        if (screenWidth > 0) {
            result = widgetMarginLeft * 100 / screenWidth;
        }
        return Math.min(Math.max(result, 0), 100);
    }

    // ウィジットの上余白を画面高さに対する割合で取得
    public int getWidgetMerginTopRatio() {
        // Same computation as the left ratio, measured against the display height.
        int result = 0;
        if (screenHeight > 0) {
            result = widgetMarginTop * 100 / screenHeight;
        }
        return Math.min(Math.max(result, 0), 100);
    }

    // ウィジットの幅を画面幅に対する割合で取得
    public int getWidgetWidthRatio() {
        // Width version of getWidgetHeightRatio, measured against the display width.
        int result = 0;
        if (widgetView != null) {
            int width = widgetView.getWidth();
            if (screenWidth > 0) {
                result = width * 100 / screenWidth;
            }
        }
        return Math.min(Math.max(result, 0), 100);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touch-downs that start a drag or resize return true, which keeps the following move
        // and up events coming to this listener; every other event returns false.
        boolean result = false;
        // タイトルバーのタッチ処理
        if (v.getId() == widgetControlLayout.getId()) {
            // The title bar moves the panel and, when held, turns on resize mode.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Outside resize mode, a touch-down records the start point, re-syncs the
                    // offsets from the current padding and schedules the hold check.
                    if (!sizeChangeMode) {
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        widgetMarginTop = positionLayout.getPaddingTop();
                        widgetMarginLeft = positionLayout.getPaddingLeft();
                        // 長押し判定開始
                        handler.postDelayed(longPressRunnable, 1000);
                    }
                    // Directions are set even in resize mode, because the resize block below does
                    // not recompute them for title-bar touches: the left half gives 1, the right
                    // half gives -1, and the vertical direction is always 1.
                    dragDirectionX = event.getX() < widgetControlLayout.getWidth() / 2 ? 1 : -1;
                    dragDirectionY = 1;
                    result = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!sizeChangeMode) {
                        // Any move cancels the pending hold, so a hold counts only if the finger
                        // sends no move event for the full second.
                        handler.removeCallbacks(longPressRunnable);
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();

                        // widgetMarginLeft と widgetMarginTop を相対位置で計算
                        float dx = lastRawX - rawX;
                        float dy = lastRawY - rawY;

                        // Subtracting the reversed delta makes the panel follow the finger: an
                        // offset of 100 with the finger going from x 300 to 320 gives dx -20 and a
                        // new offset of 120.
                        widgetMarginLeft -= (int) dx;
                        widgetMarginTop -= (int) dy;

                        // 画面外に出ないように制限
                        int widgetWidth = mainLayout.getWidth();
                        int widgetHeight = mainLayout.getHeight();
                        // Clamped to between 0 and the container size minus the panel size, so the
                        // panel stays inside positionLayout.
                        widgetMarginLeft = Math.min(Math.max(widgetMarginLeft, 0), positionLayout.getWidth() - widgetWidth);
                        widgetMarginTop = Math.min(Math.max(widgetMarginTop, 0), positionLayout.getHeight() - widgetHeight);

                        positionLayout.setPadding(widgetMarginLeft, widgetMarginTop, 0, 0);

                        // Storing the current point makes the next move a delta from here.
                        lastRawX = rawX;
                        lastRawY = rawY;
                        changed = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release always cancels the pending hold.
                    handler.removeCallbacks(longPressRunnable);
                    // A plain tap on the title bar leaves resize mode. The release after entering
                    // the mode, or after a resize drag, does not, because both set sizeChanged.
                    // That flag is cleared only here, so after a resize made on the sheet or
                    // widget, the next title-bar release only clears it.
                    if (sizeChangeMode && !sizeChanged) {
                        // サイズ変更モードからノーマルの状態に戻す
                        setSizeChangeMode(false);
                    }
                    if (sizeChanged) {
                        // サイズ変更フラグをリセットする。
                        sizeChanged = false;
                    }
                    // The owner is told on every title-bar release, including plain taps.
                    if (sizePositionListener != null) {
                        sizePositionListener.onSizePositionChanged();
                    }
                    break;
                // Cancel only drops the pending hold, then falls through to default and reports
                // nothing.
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressRunnable);
                default:
                    break;
            }
        }

        // ウィジットのサイズ変更
        if (v.getId() == mainLayout.getId() || v.getId() == widgetControlLayout.getId() || v.getId() == widgetSheet.getId() || (widgetView != null && v.getId() == widgetView.getId())) {
            // Resize handling takes touches on the panel, title bar, sheet and widget view, but
            // only while resize mode is on; in that mode a title-bar touch goes through both this
            // block and the one above.
            if (sizeChangeMode) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 選択した座標を起点に反応する向きを決定
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        // Offsets are re-read from the padding so the move arithmetic starts from
                        // the panel's actual position.
                        widgetMarginTop = positionLayout.getPaddingTop();
                        widgetMarginLeft = positionLayout.getPaddingLeft();
                        // Title-bar touches skip this and keep the directions set in the title-bar
                        // block.
                        if (v.getId() == mainLayout.getId() || v.getId() == widgetSheet.getId() || v.getId() == widgetView.getId()) {
                            float touchX = event.getX();
                            float touchY = event.getY();

                            // リサイズ対象の半分より左に対象があるか半分より上に対象があるかで
                            // 1>>右や下にサイズを大きくする -1>>左や上にサイズを大きくする。
                            dragDirectionX = touchX < (mainLayout.getWidth() / 2) ? 1 : -1;
                            dragDirectionY = touchY < (mainLayout.getHeight() / 2) ? 1 : -1;
                        }
                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // サイズ変更
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        // dx and dy are positive when the finger moves left or up.
                        float dx = lastRawX - rawX;
                        float dy = lastRawY - rawY;

                        // With direction 1, moving the finger left or up by 10 px grows the widget
                        // by 10 px; with direction -1, moving right or down grows it.
                        int newWidth = widgetView.getWidth() + ((int) dx * dragDirectionX);
                        int newHeight = widgetView.getHeight() + ((int) dy * dragDirectionY);

                        // Clamped first to 0..container size and then raised to the provider
                        // minimum, so the minimum wins when the container is smaller.
                        newWidth = Math.min(Math.max(newWidth, 0), positionLayout.getWidth());
                        newHeight = Math.min(Math.max(newHeight, 0), positionLayout.getHeight());

                        newWidth = Math.max(newWidth, widgetMinWidth);
                        newHeight = Math.max(newHeight, widgetMinHeight);

                        // The new size goes in as fresh layout params on the sheet, centered with
                        // weight 1, the same shape bindWidget uses.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight, 1.0f);
                        params.gravity = Gravity.CENTER;
                        widgetSheet.updateViewLayout(widgetView, params);

                        // 位置も調整（中心基準で拡大・縮小を調整）
                        if (newWidth > widgetMinWidth) {
                            // The offset moves by half the delta, truncated toward zero, so the
                            // panel shifts by half the growth: dx 10 with direction 1 widens the
                            // widget by 10 px and moves the left edge 5 px left. At the minimum
                            // size the offset is left alone.
                            widgetMarginLeft -= ((int) (dx / 2)) * dragDirectionX;
                        }

                        if (newHeight > widgetMinHeight) {
                            widgetMarginTop -= ((int) (dy / 2)) * dragDirectionY;
                        }
                        // As when dragging, the upper bound is the container size minus the
                        // main layout size.
                        widgetMarginLeft = Math.min(Math.max(widgetMarginLeft, 0), positionLayout.getWidth() - mainLayout.getWidth());
                        widgetMarginTop = Math.min(Math.max(widgetMarginTop, 0), positionLayout.getHeight() - mainLayout.getHeight());

                        positionLayout.setPadding(widgetMarginLeft, widgetMarginTop, 0, 0);

                        lastRawX = rawX;
                        lastRawY = rawY;
                        // Marks the resize so that the next title-bar release does not leave
                        // resize mode.
                        sizeChanged = true;
                        changed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
            }
        }

        // MainLayout の領域外がタップされたら、サイズ変更モードを解除
        if (v.getId() == positionLayout.getId() && event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = event.getX();
            float touchY = event.getY();

            // MainLayoutの範囲内かチェック
            int mainLayoutWidth = mainLayout.getWidth();
            int mainLayoutHeight = mainLayout.getHeight();
            // Touch coordinates are relative to positionLayout, whose padding equals the offsets,
            // so the panel box starts at the offsets. The box is widened by 7 px before and 14 px
            // past the panel's edges before a touch counts as outside.
            boolean isOutsideMainLayout = !(touchX > widgetMarginLeft - 7.0f && touchX < widgetMarginLeft + mainLayoutWidth + 14.0f &&
                    touchY > widgetMarginTop - 7.0f && touchY < widgetMarginTop + mainLayoutHeight + 14.0f);

            if (isOutsideMainLayout) {
                // An outside tap in resize mode only leaves the mode; in normal mode it asks the
                // owner to close.
                if (sizeChangeMode) {
                    // サイズ変更モードを解除
                    setSizeChangeMode(false);
                } else {
                    if (closeListener != null) {
                        closeListener.onCloseClicked();
                    }
                }
            }
        }
        return result;
    }


    /**
     * Binds widgetId and lays out the panel from the given ratios and colors. It returns false
     * without touching the views when the id has no provider info, and returns false after setting
     * only the title when createView gives null. For example, widthRatio 50 on a 1080 px display
     * asks for 540 px, raised to the provider minimum width if that is larger.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    public boolean bindWidget(Context context, int widgetId, String title, int widthRatio, int heightRatio
            , int leftRatio, int topRatio, int bgColor, int titleColor, int titleBgColor, int sheetBgColor) {
        boolean result = false;
        changed = false;

        this.context = context;
        this.widgetId = widgetId;

        // AppWidgetHost の作成
        AppWidgetHost host = new AppWidgetHost(context, 100816);
        // A failure to start listening is ignored and binding carries on.
        try {
            host.startListening();
        } catch (Exception ignored) {
        }

        // AppWidgetProviderInfo の取得
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
        if (widgetInfo == null) {
            return false; // 無効なウィジェット IDの場合
        }

        // The provider minimum becomes the lower bound used here and by every resize, and it is
        // written into the widget's options as its minimum size.
        widgetMinWidth = widgetInfo.minWidth;
        widgetMinHeight = widgetInfo.minHeight;
        // 最小幅と最小高さにウィジットサイズを変更
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        Bundle options = widgetManager.getAppWidgetOptions(widgetId);
        if (options != null) {
            // 最小幅と最小高さを設定
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetMinWidth);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetMinHeight);

            // 設定した最小サイズを適用
            widgetManager.updateAppWidgetOptions(widgetId, options);
        }


        //ウィジットサイズの設定
        displayMetrics = context.getResources().getDisplayMetrics();
        // Missing DisplayMetrics leaves the screen size at 0, which makes both widget dimensions
        // fall back to the provider minimum.
        screenWidth = displayMetrics == null ? 0 : displayMetrics.widthPixels;
        screenHeight = displayMetrics == null ? 0 : displayMetrics.heightPixels;
        int widgetWidth = screenWidth * widthRatio / 100;
        int widgetHeight = screenHeight * heightRatio / 100;

        if (widgetWidth < widgetMinWidth) {
            widgetWidth = widgetMinWidth;
        }
        if (widgetHeight < widgetMinHeight) {
            widgetHeight = widgetMinHeight;
        }

        // タイトル設定
        titleView.setText(title);

        // AppWidgetHostView の作成
        widgetView = host.createView(context, widgetId, widgetInfo);
        if (widgetView != null) {
            // Same params shape as the resize path: fixed pixel size, weight 1, centered.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widgetWidth, widgetHeight, 1.0f);
            params.gravity = Gravity.CENTER;
            widgetView.setLayoutParams(params);
            widgetView.setAppWidget(widgetId, widgetInfo);
            // Inserted at index 1, after the sheet's first child, so the sheet must already hold
            // at least one child.
            widgetSheet.addView(widgetView, 1);
            // Registered here because the widget view exists only from this point; resize touches
            // on it go through onTouch.
            widgetView.setOnTouchListener(this);
            // Closeボタンクリックイベント
            ImageView closeImageView = findViewById(R.id.imageViewWidgetClose);
            closeImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (closeListener != null) {
                        closeListener.onCloseClicked();
                    }
                }
            });

            // サイズ変更ボタン押下イベント
            ImageView sizeImageView = findViewById(R.id.imageViewWidgetSize);
            // The size button toggles resize mode, and on entry it sets sizeChanged just as the
            // hold does.
            sizeImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sizeChangeMode) {
                        // サイズ変更モードを解除
                        setSizeChangeMode(false);
                    } else {
                        // サイズ変更モード
                        setSizeChangeMode(true);
                        sizeChanged = true;
                    }
                }
            });

            // Colors are stored and applied only when a widget view was created.
            this.bgColor = bgColor;
            this.titleColor = titleColor;
            this.titleBgColor = titleBgColor;
            this.sheetBgColor = sheetBgColor;
            // 背景色の設定
            parentLayout.setBackgroundColor(this.bgColor);
            // タイトル色の設定
            titleView.setTextColor(this.titleColor);
            // 制御タイトルの背景色の設定
            widgetControlLayout.setBackgroundColor(this.titleBgColor);
            // シートの背景色
            widgetSheet.setBackgroundColor(this.sheetBgColor);

            // 色ボタン押下イベント
            ImageView colorImageView = findViewById(R.id.imageViewWidgetColor);
            colorImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showColorDialog();
                }
            });

            // Ratios become pixel offsets clamped so the panel fits the display, between 0 and the
            // display size minus the widget size: on a 1080 px display with leftRatio 80 and a 540
            // px widget, 864 becomes 540.
            widgetMarginLeft = screenWidth * leftRatio / 100;
            widgetMarginTop = screenHeight * topRatio / 100;

            // widgetMarginLeft と widgetMarginTop が画面外に出ないように範囲内に収める
            widgetMarginLeft = Math.min(Math.max(widgetMarginLeft, 0), screenWidth - widgetWidth);
            widgetMarginTop = Math.min(Math.max(widgetMarginTop, 0), screenHeight - widgetHeight);

            positionLayout.setPadding(widgetMarginLeft, widgetMarginTop, -widgetMarginLeft, -widgetMarginTop);
            // Leaving resize mode here also enables the new widget view and clears any outline.
            setSizeChangeMode(false);
            result = true;
        }
        return result;
    }

    /**
     * True once a drag, resize or accepted color change has happened since the last bindWidget.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setOnWidgetCloseButtonPressedListener(WidgetCloseButtonPressedListener listener) {
        closeListener = listener;
    }

    public void setOnWidgetSizePositionChangedListener(WidgetSizePositionChangedListener listener) {
        sizePositionListener = listener;
    }

    /**
     * Detaches the widget view from the sheet; afterwards hasWidget is false and the size ratio
     * getters return 0, while the id and colors are kept.
     */
    public void removeWidget() {
        if (widgetSheet != null) {
            widgetSheet.removeView(widgetView);
            widgetView = null;
        }
    }

    public boolean hasWidget() {
        return widgetView != null;
    }
}
