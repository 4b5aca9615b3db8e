/*
 * Draws a translucent strip along the left or right edge and turns touches on it into gesture
 * codes sent to a SwipeListener. onTouchEvent passes each event to a GestureDetector first, which
 * claims only double taps, then sends down, move and up to private handlers. Those handlers share
 * the start point and the longPressPending, triggered, consumed and swipeCount flags. A down
 * starts the long-press timer, a long enough move cancels it and may fire a swipe, and a release
 * with a pending press schedules a delayed tap that a double tap can still cancel. When a listener
 * is set, each reported gesture sets NotificationService.tileOpen.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lansator.edgelauncher.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class EdgeSwipeView extends View implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, Runnable {
    /**
     * Fires longPressMs after a down unless a release, a move past the slop, a double tap or
     * pass-through mode removes it first; reports code 6.
     */
    private final Runnable longPressTask;
    /**
     * Posted holdDelayMs after a release that left longPressPending true; it reports a tap only if
     * nothing cleared that flag during the delay.
     */
    private final Runnable holdTask;
    private int yCenter;

    /** ダブルタップ検出用のGestureDetector */
    private final GestureDetector gestureDetector;

    private final Rect bounds;
    private final Paint paint;
    /** スワイプ判定に使う画面サイズ */
    DisplayMetrics metrics;
    private final Context context;
    /**
     * Position of the first pointer at ACTION_DOWN; every movement test measures from here and
     * every callback reports startY.
     */
    private float startX;
    private float startY;
    /** タップとみなす移動量の二乗 */
    private final int tapSlop = (int)(30 * 30 * 1);
    /** 横スワイプとみなす移動量の二乗の基準値 */
    private final int swipeLimit = 2500;
    private SwipeListener listener = null;
    private boolean moved = false;
    /** バイブレータ起動するか。 */
    private boolean vibrateEnabled = true;
    /**
     * Vibration length in milliseconds, passed straight to VibrationEffect.createOneShot or
     * Vibrator.vibrate.
     */
    private int vibrateMs = 50;
    /**
     * ARGB value with alpha 0x3f in the top byte, so the default strip is mostly transparent; the
     * constructor always replaces it.
     */
    int color = ((0x3f << 24) | 0xFFFF00);
    int widthPercent = 10;
    /**
     * Created on the constructing thread's looper; the long-press, tap and double-tap callbacks
     * all go through it, so removeCallbacks on it cancels them.
     */
    Handler handler = new Handler();

    /**
     * Stored as the setting minus 50, so the sign decides whether onTouchMove lowers or raises its
     * thresholds.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Replaced in the constructor by longPressLevel * 100 + 100.
     */
    private int longPressMs = 2000;
    private final int holdDelayMs = 200;
    /**
     * True while a touch may still become a tap or long press; holdTask reports a tap only while
     * it stays true.
     */
    private boolean longPressPending = false;

    private Paint colorPaint = null;

    /**
     * Reused list holding the single exclusion rectangle rebuilt on each layout.
     */
    List<Rect> exclusionRects = new ArrayList<>();

    /**
     * callCode: 1=横スワイプ, 2=下スワイプ, 3=上スワイプ, 4=タップ, 5=ダブルタップ, 6=長押し
     */
    public interface SwipeListener{
        void onGestureEnd();
        void onGesture(float y, int callCode);
    }

    public EdgeSwipeView(Context context, DisplayMetrics metrics,
                         int color, int widthPercent,
                         boolean vibrateEnabled, int vibrateTime, int offsetX, int offsetY, int longPressLevel, boolean rightEdge) {
        super(context);
        longPressTask = new Runnable() {
            @Override
            public void run() {
                if(EdgeSwipeView.this.vibrateEnabled) {
                    int duration = vibrateMs;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        VibratorManager vibratorManager = (VibratorManager) EdgeSwipeView.this.context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                        vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Vibrator vibrator = (Vibrator) EdgeSwipeView.this.context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                }
                // Clearing longPressPending here means the later release schedules no tap, so a
                // long press never also reports code 4.
                handler.removeCallbacks(EdgeSwipeView.this.longPressTask);
                longPressPending = false;
                // The listener call is posted and runs on a later handler turn, so the
                // onGestureEnd call below reaches the listener before code 6 does.
                handler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onGesture(startY, 6);
                            NotificationService.tileOpen = true;
                            consumed = true; // mark that we've handled this gesture
                        }
                    }
                });
                if (listener != null) {
                    listener.onGestureEnd();
                }
            }
        };
        holdTask = new Runnable() {
            public void run() {
                // A double tap, a move past the slop or pass-through mode clears this flag during
                // the 200 ms delay and so silences the tap.
                if (longPressPending) {
                    if (EdgeSwipeView.this.vibrateEnabled) {
                        int duration = vibrateMs;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            VibratorManager vibratorManager = (VibratorManager) EdgeSwipeView.this.context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                            vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Vibrator vibrator = (Vibrator) EdgeSwipeView.this.context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                    longPressPending = false;
                    handler.removeCallbacks(EdgeSwipeView.this.holdTask);
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onGesture(startY, 4);
                                NotificationService.tileOpen = true;
                                consumed = true; // mark that we've handled this gesture
                            }
                        }
                    });
                }
            }
        };
        // ViewでKey入力を取得するには必要な呪文
        this.context = context;
        this.setFocusableInTouchMode(true);

        gestureDetector = new GestureDetector(context,this);


        // 更新対象となる描画オブジェクトを初期化
        bounds  = new Rect();                   //Rectをつくる
        paint = new Paint();                    //おなじくPaintをつくる


        // 端末の画面サイズを保持
        this.metrics = metrics;
        this.color = color;
        this.widthPercent = widthPercent;
        this.rightEdge = rightEdge;
        this.vibrateEnabled = vibrateEnabled;
        this.vibrateMs = vibrateTime;
        // Centres both settings on 50, e.g. offsetX 60 is stored as 10 and 40 as -10.
        this.offsetX = offsetX - 50;
        this.offsetY = offsetY - 50;
        // Level 0 gives a 100 ms long press, level 19 gives 2000 ms.
        this.longPressMs = longPressLevel * 100 + 100;
        this.passThrough = false;
        this.markVisible = false;
        this.markBlink = false;
        this.blinkTick = 0;
    }
    /**
     * On every touch-down, asks NotificationService to hide the notification bar, records the
     * start point and restarts the long-press timer.
     */
    private void onTouchDown(MotionEvent e){
        Intent serviceIntent = new Intent(context.getApplicationContext(), NotificationService.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final String action = "hide_notification_bar";
        serviceIntent.setAction(action);
        getContext().startService(serviceIntent);
        moved = true;
        startX = e.getX(0);
        startY = e.getY(0);
        longPressPending = !longPressPending;
        // Clears tasks left from an earlier touch so only one long-press timer is pending at a
        // time.
        handler.removeCallbacks(holdTask);
        handler.removeCallbacks(longPressTask);
        handler.postDelayed(longPressTask, longPressMs);
    }

    private void onTouchMove(MotionEvent e) {
        // Once a gesture is reported for this touch, later moves are ignored until ACTION_DOWN
        // resets consumed.
        if (consumed) return;

        float moveX = e.getX(0);
        float moveY = e.getY(0);
        // 開始位置からの移動量の二乗を算出
        float x = (startX - moveX);
        float y = (startY - moveY);
        x = x * x;
        y = y * y;

        float limit = tapSlop;
        // 移動が30px未満ならスワイプとみなさない
        if (x + y < limit) {
            moved = true;
            return;
        }

        // Past the slop the touch can no longer be a tap or long press, so both pending tasks are
        // cancelled.
        longPressPending =false;
        handler.removeCallbacks(holdTask);
        handler.removeCallbacks(longPressTask);

        // fx and fy shift the thresholds by the square of the stored offsets, unevenly by sign.
        // offsetX 10 gives fx 90 and a limit of 2410; -10 gives fx -500 and a limit of 3000. fy
        // uses integer division: offsetY 10 gives 100/7 = 14, and -10 gives -100/3 = -33.
        float fx = offsetX;
        fx = offsetX >0?  ((0.9f)* fx * fx ) :
                ((-5 * fx) * fx) ;

        // 整数除算のまま補正値を求める
        float fy = offsetY > 0 ? offsetY * offsetY / 7 : -offsetY * offsetY / 3;
        float fb;
        // fb widens the horizontal tolerance of the vertical test: fy for positive offsetY,
        // otherwise -offsetY, so offsetY -10 adds 10.
        fb = offsetY > 0? fy : (float) -(offsetY);

        // A horizontal swipe needs squared horizontal distance above this limit and tileOpen
        // unset. When offsetY is at least 25, a move more vertical than horizontal is also
        // excluded.
        limit = swipeLimit - fx;
        // 横スワイプの判定
        if (x > limit && !NotificationService.tileOpen && !(offsetY >= 25 && x < y)) {
            // Blocks the vertical branch for the rest of this touch; it is reset only on
            // ACTION_UP.
            triggered = true;
            // Vibration runs this view's run() on a new thread so the touch path does not wait for
            // it.
            if (vibrateEnabled) {(new Thread(this)).start();}
            if(listener != null){
                listener.onGesture(startY, 1);
                NotificationService.tileOpen = true;
                consumed = true; // avoid repeatedly handling this gesture
            }
        }else if(!triggered){
            // Vertical threshold on squared distance, e.g. 402 for offsetY 10 (about 20 px) and
            // 449 for offsetY -10.
            limit = 416;
            limit = (limit) - fy;

            // Squared horizontal drift is compared with half the screen width in pixels plus fb;
            // at 1080 px wide with fb 0 the drift must stay under about 23 px.
            if (y > limit &&
                    x < (((metrics.widthPixels) * 0.5) +
                         fb )) {

                // Screen y grows downward, so a negative difference means the finger moved down.
                if(startY - moveY < 0) {
                    // 下方向は2回目の移動イベントで判定する
                    if(swipeCount==0){
                        // The first qualifying downward event only counts and returns; the second
                        // reports code 2. ACTION_DOWN resets the count.
                        swipeCount++;
                        return;
                    }else {
                        swipeCount = 0;
                        triggered = true;
                        if (vibrateEnabled) {
                            (new Thread(this)).start();
                        }
                        if (listener != null) {
                            listener.onGesture(startY, 2);
                            NotificationService.tileOpen = true;
                            consumed = true; // avoid repeatedly handling this gesture
                        }
                    }
                }else{
                    triggered = true;
                    if (vibrateEnabled) {
                        (new Thread(this)).start();
                    }
                    if(listener != null) {
                        listener.onGesture(startY, 3);
                        NotificationService.tileOpen = true;
                        consumed = true; // avoid repeatedly handling this gesture
                    }
                }
            }
        }

        moved = false;
    }

    /**
     * Runnable body used for swipe vibration; unlike the other vibration paths it also covers
     * levels below API 26 with the legacy Vibrator.vibrate(long).
     */
    @Override
    public void run(){
        if(vibrateEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(vibrateMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(vibrateMs);
            }
        }

    }
    /**
     * 指が離されたとき、タップ扱いなら少し遅らせて通知し、長押し判定を取り消す。
     * @param e  タッチイベント
     */
    private void onTouchUp(MotionEvent e) {
        // Only a release with longPressPending still true can become a tap, and only after
        // holdDelayMs so that a double tap can cancel it.
        if(longPressPending) handler.postDelayed(holdTask, holdDelayMs);
        // Releasing before longPressMs elapses cancels the long press.
        handler.removeCallbacks(longPressTask);
        moved = false;
    }
    /**
     * Set when a swipe fires and cleared on ACTION_UP.
     */
    private boolean triggered = false;
    /**
     * Set only when a listener is present, so without one, moves keep being evaluated.
     */
    private boolean consumed = false; // set when a gesture was fully handled for this touch sequence
    int swipeCount = 0;
    private void handleCancel(MotionEvent event){}
    private int blinkTick;
    boolean rightEdge = true;
    /**
     * Every event reaching the view, including those ignored in pass-through mode, is forwarded to
     * NotificationService before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        NotificationService.forwardTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
    @Override
    protected void finalize(){
        this.listener = null;
    }
    public boolean getTempMark() {
        return markVisible;
    }
    public boolean getTempPositionMode() {
        return passThrough;
    }

    public void setColor(int color) {
        this.color = color;
    }
    public void setWidthPercent(int widthPercent) {
        this.widthPercent = widthPercent;
    }

    /**
     * Runs on the second tap's down. Clearing longPressPending stops the holdTask queued by the
     * first release from reporting a tap.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e){
        longPressPending =false;
        if(vibrateEnabled) {
            // 一定長のバイブレーションを生じさせる
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int duration = vibrateMs;
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibratorManager.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int duration = vibrateMs;
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
        handler.removeCallbacks(holdTask);
        handler.removeCallbacks(longPressTask);
        handler.post(new Runnable(){
            public void run(){
                if(listener != null) {
                    listener.onGesture(startY, 5);
                    NotificationService.tileOpen = true;
                    consumed = true;
                }
            }
        });
        // Returning true makes onTouchEvent return before its switch, so this down never reaches
        // onTouchDown.
        return true;
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent e){
        return false;
    }
    /**
     * Returning false leaves every first down to the switch in onTouchEvent.
     */
    @Override
    public boolean onDown(MotionEvent e){
        return false;
    }
    /** trueの間はタッチを受け付けず、View全体を塗りつぶす */
    private boolean passThrough;
    /** 枠線マークを表示するか */
    private boolean markVisible = false;
    private Paint markPaint = null;
    /** 枠線マークを点滅させるか */
    private boolean markBlink = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(passThrough) {
            canvas.drawColor(color);
        }else {
            // The paint is created once and recoloured every frame, so setColor shows on the next
            // draw.
            if(colorPaint == null){
                colorPaint = new Paint();
                colorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            colorPaint.setColor(color);
            // A 200 px wide view at 10 percent gives 20, drawn from x 181 to 199 on the right edge
            // or 1 to 19 on the left.
            int offset = getWidth() * widthPercent / 100;
            if(rightEdge) {
                canvas.drawRect(getWidth() - offset + 1, 0, getWidth() - 1, getHeight(), colorPaint);
            }else{
                canvas.drawRect(1, 0, offset-1, getHeight(), colorPaint);
            }
        }
        if(markVisible) {
            if(markPaint == null) {
                markPaint = new Paint();
                markPaint.setStyle(Paint.Style.STROKE);
                markPaint.setStrokeWidth(7);
                markPaint.setColor(0xFFFF0000);
            }
            if (!markBlink) {
                canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, markPaint);
            } else {
                // Counts frames; the frame shows while blinkTick mod 20 is below 10 and hides for
                // the next ten.
                blinkTick++;
                if( blinkTick % 20 < 10){
                    canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, markPaint);
                }
                // Invalidating from onDraw keeps the view redrawing while blinking, which is what
                // advances blinkTick.
                invalidate();
            }
        }
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // RequireApi29
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Rect gestureRect = new Rect();
            // limit the exclusion rect to 200px around the vertical center
            int desiredHeight = bottom - top;
            // Views taller than 200 px exclude only a centred 200 px band; a 1000 px view gets top
            // 400 and bottom 600.
            if (desiredHeight > 200) {
                int center = desiredHeight / 2;
                int min = center - 100;
                int max = center + 100;
                top = min;
                bottom = max;
            }
            gestureRect.left = left;
            gestureRect.top = top;
            gestureRect.right = right;
            gestureRect.bottom = bottom;
            // Clearing before adding keeps only the latest rectangle registered.
            exclusionRects.clear();
            exclusionRects.add(gestureRect);
            setSystemGestureExclusionRects(exclusionRects);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent arg0) {
        return false;
    }

    /**タッチイベント制御、画面タッチの状態によって分岐。
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In pass-through mode the touch is declined and no gesture state changes.
        if(passThrough) return false;
        // Pointer id of the pointer this action refers to; plain DOWN, MOVE and UP carry index 0,
        // so this is the first pointer's id.
        int count = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // 最初の指以外のイベントは処理せず消費する
        if (count != 0)
            return true;
        // Only a double tap makes the detector return true, since every other listener method here
        // returns false.
        if (gestureDetector.onTouchEvent(event)) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // consumed and swipeCount apply to one touch sequence and are reset before
                // onTouchDown.
                consumed = false;
                swipeCount = 0;
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);break;
            case MotionEvent.ACTION_UP:
                triggered = false;
                onTouchUp(event);break;
            case MotionEvent.ACTION_CANCEL:
                handleCancel(event);break;
        }

        return true;
    }

    /**
     * Nothing here calls invalidate, so the change shows on the next draw.
     */
    public void setTempMark(boolean markVisible, boolean markBlink) {
        this.markVisible = markVisible;
        this.markBlink = markBlink;
    }
    public void setOnStartListenter(SwipeListener l){
        listener = l;
    }
    /**
     * trueにするとタッチを受け付けなくなり、保留中の長押し・タップ判定を取り消す。
     */
    public void setTempPositionMode(boolean positionMode) {
        // Entering pass-through mode cancels any pending tap or long press, so neither fires while
        // touches are ignored.
        passThrough = positionMode;
        if(passThrough) {
            longPressPending =false;
            handler.removeCallbacks(holdTask);
            handler.removeCallbacks(longPressTask);
        }
    }



    public void setYCenter(int yCenter) {
        this.yCenter = yCenter;
    }

}
