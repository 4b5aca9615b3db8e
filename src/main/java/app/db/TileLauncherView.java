/*
 * Builds and drives the tile grid of an edge launcher panel. The constructor reads grid size,
 * scale and haptics settings from shared preferences and fills a TilePager with one empty shortcut
 * per cell. It then either reloads the tiles from the registered_app table or reuses the shortcut
 * list held in NotificationService.tileCache. An ItemLauncherView child draws the grid and calls
 * back through the finish and position listeners, which launch the chosen intent, send analytics
 * and close requests to NotificationService, and move the bars. A launch that fails deletes the
 * tile's database row and sets a preference flag that makes the next construction rebuild from the
 * database.
 */
package app.db;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lansator.edgelauncher.Logger;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.sublauncher.IntentFactory;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ActionStartConfirmationActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.AppWidgetSheetActivity;
import com.lansator.edgelauncher.sublauncher.sidelauncher.ConfirmationDummyActivity;

import java.util.ArrayList;

/**
 * タイルドロワーのForeground View
 * TileManagerの管理をする。
 */
public class TileLauncherView extends FrameLayout implements ItemLauncherView.OnFinishListener,ItemLauncherView.OnPositionChangeListener, Runnable {

    /**
     * Kept so that setItemReset and run can reach preferences, the database and system services
     * after construction.
     */
    private final Context context;
    private final boolean fromSide;
    /**
     * Owns the grid layout and the LauncherShortcut items. It is set to null by release, so
     * callers check it before use.
     */
    private TilePager tileManager = null;
    /**
     * The drawing and touch-handling child created by addItemView; this view is registered as its
     * finish and position listener.
     */
    private ItemLauncherView itemView;
    /**
     * Read once in the constructor, then passed to every populated tile and to the confirmation
     * activity as the vibration setting.
     */
    private boolean hapticsEnabled;
    /**
     * Vibration length in milliseconds (default 50), used by run() and handed to each tile.
     */
    private int hapticsTime;

    /**
     * Used only while the constructor loads tiles. It is closed on every path that gets past the
     * open attempt.
     */
    private AppDatabaseHelper helper;
    private SQLiteDatabase database;

    /**
     * Settings are applied to the pager before the cells are created, because getTotalCellCount
     * depends on the columns and rows that were set.
     */
    public TileLauncherView(Context context, boolean fromSide, Display nDisplay, int nMarginLeft){
        super(context);

        this.context = context;
        this.fromSide = fromSide;

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        tileManager = new TilePager(context);
        SharedPreferences psEdgePanels = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        // The stored factor is offset by 5 and divided by 100; the default 70 gives (5+70)/100 =
        // 0.75.
        float nTileScale = ((float)(5+psEdgePanels.getInt("edgelauncher_view_tile_total_size_factor",70))/100.0f);

        tileManager.setScale(nTileScale);

        // The stored counts are offsets: with defaults of 2 this gives 2+2 = 4 columns and 1+2 = 3
        // rows.
        int columns = 2 + psEdgePanels.getInt("edgelauncher_view_icon_count_per_row",2);
        tileManager.setColumns(columns);
        int rows = 1 + psEdgePanels.getInt("edgelauncher_view_icon_count_per_column",2);
        tileManager.setRows(rows);
        addItemView(context,tileManager);

        // With no display the grid is not laid out here, and the item view gets no display info.
        if( nDisplay != null) {
            tileManager.layoutGrid(nDisplay, nMarginLeft);
            if (itemView != null) {
                itemView.setDisplayInfo(nDisplay);
            }
        }

        hapticsEnabled = psEdgePanels.getBoolean("tile_haptics_feedback",false);
        hapticsTime = psEdgePanels.getInt("tile_haptics_feedback_time",50);

        helper = new AppDatabaseHelper(context);
        // If the database cannot be opened, the constructor returns early. The pager then has no
        // cells and the cache is left untouched.
        if (database == null || !database.isOpen()) {
            try {
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                helper.close();
                return;
            }
        }

        int totalCellCount = tileManager.getTotalCellCount();

        // Each cell starts with an empty LauncherShortcut, so cells that have no database row keep
        // a blank placeholder.
        for(int i=0;i<totalCellCount;i++) {
            LauncherShortcut tile = new LauncherShortcut();
            tileManager.addItem(tile);
        }

        if(NotificationService.tileCache == null){
            NotificationService.tileCache = new ArrayList<>();
        }


        boolean dbUpdatedFlag = psEdgePanels.getBoolean("edgelauncher_db_updated_flag", false);
        // A rebuild happens when the cached list size differs from the grid size (for example,
        // after the rows or columns setting changed) or when setItemReset has flagged a database
        // change. The flag is cleared first so that the next construction can use the cache again.
        if(totalCellCount != NotificationService.tileCache.size() || dbUpdatedFlag){
            SharedPreferences.Editor editor = psEdgePanels.edit();
            editor.putBoolean("edgelauncher_db_updated_flag",false);
            editor.apply();

            //
            // 再構築が必要となった場合には、キャッシュを破棄。キャッシュには、アイコンなどが残っているので明示的に削除。
            //

            if(NotificationService.tileCache != null) {
                int cacheListSize = NotificationService.tileCache.size();

                // Bitmaps are recycled before the entries are dropped, so the icons held by the
                // old cache release their pixel memory at once.
                for (int i = 0; i < cacheListSize; i++) {
                    LauncherShortcut launcherShortcut = NotificationService.tileCache.get(i);
                    BitmapDrawable drawable = launcherShortcut.getIcon();
                    if (drawable != null) {
                        Bitmap bitmap = drawable.getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }

                // Removing index 0 once per original entry empties the list while keeping the same
                // list object.
                for (int i = 0; i < cacheListSize; i++) {
                    NotificationService.tileCache.remove(0);
                }
            }

            // The read runs inside a transaction that is always ended in the finally block. It is
            // marked successful only when the loop completes without throwing.
            database.beginTransaction();
            Cursor cursor = null;
            try {
                // Rows come in ascending local_index order. Because local_index is read as a
                // string, this ordering follows the column's stored type.
                String sortOrder = "local_index asc";
                cursor = database.query("registered_app", null, null, null, null, null, sortOrder);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int count = cursor.getCount();
                        for (int i = 0; i < count; i++) {
                            //local_index(String)
                            String local_index = cursor.getString(cursor.getColumnIndexOrThrow("local_index"));

                            //visible_type(int)
                            int visibleType = cursor.getInt(cursor.getColumnIndexOrThrow("visible_type"));
                            //item_type(int)
                            int item_type = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
                            //needConfirmation(int)
                            int needConfirmation = cursor.getInt(cursor.getColumnIndexOrThrow("needConfirmation"));
                            //needRelaunchTile(int)
                            int needRelaunchTile = cursor.getInt(cursor.getColumnIndexOrThrow("needRelaunchTile"));
                            //name of application
                            String app_name = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
                            //intent(String)
                            String intent_string = cursor.getString(cursor.getColumnIndexOrThrow("intent"));
                            //bg_color(int)
                            int bg_color = cursor.getInt(cursor.getColumnIndexOrThrow("bg_color"));
                            //bytes of icon bmp
                            byte[] icon_byte = cursor.getBlob(cursor.getColumnIndexOrThrow("icon"));
                            Bitmap iconBitmap = null;
                            BitmapDrawable iconDrawable = null;
                            if (icon_byte != null) {
                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                try {
                                    // A decode that runs out of memory leaves the icon null, and
                                    // the tile is still created without an icon.
                                    iconBitmap = BitmapFactory.decodeByteArray(icon_byte, 0, icon_byte.length, options);
                                } catch (OutOfMemoryError e) {
                                }
                                if (iconBitmap != null) iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                                if (iconDrawable != null) {
                                    // The bounds match the decoded bitmap's own pixel size; no
                                    // scaling is done here.
                                    iconDrawable.setBounds(
                                            0,
                                            0,
                                            iconDrawable.getBitmap().getWidth(),
                                            iconDrawable.getBitmap().getHeight());
                                }
                            }

                            Intent shortCutIntent = null;
                            if (intent_string != null) {
                                shortCutIntent = IntentFactory.parseUri(intent_string,0);
                            }

                            // The stored index becomes the tile's grid slot and is also attached
                            // to the intent so the launched target can identify its tile.
                            int index = Integer.parseInt(local_index);
                            if (shortCutIntent != null) {
                                shortCutIntent.putExtra("lansator_local_index", index);
                                shortCutIntent.putExtra("launch_app_name", app_name);
                            }

                            // Rows whose index lies beyond the current grid (for example, index 12
                            // when only 12 cells exist, at positions 0 to 11) are skipped, but
                            // they stay in the database.
                            if( index < totalCellCount ) {
                                LauncherShortcut tile = new LauncherShortcut();
                                tile.populate(context, app_name, iconDrawable, shortCutIntent, hapticsEnabled, hapticsTime, visibleType != 0, item_type, bg_color,needConfirmation,needRelaunchTile);
                                tileManager.setItem(index, tile);
                            }

                            cursor.moveToNext();
                        }
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.endTransaction();
            }
            helper.close();
            // Runs after both the database load and the cache reuse, so the items' indexes match
            // the pager's order either way.
            tileManager.reindexItems();
        } else {
            // Reuses the shortcut objects from the static cache. Their icons were not recycled on
            // this path.
            tileManager.setItems(NotificationService.tileCache);
            helper.close();
            tileManager.reindexItems();
        }
    }

    private void addItemView(Context context, TilePager tilePager) {
        LayoutParams lp= new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ItemLauncherView itemView = new ItemLauncherView(context, tilePager);
        // Index -1 appends the child after any existing children, filling this frame.
        addView(itemView,-1,lp);
        itemView.setOnFinishListenter(this);
        this.itemView=itemView;
        itemView.setOnPositionChangeListenter(this);
    }

    public ItemLauncherView getItemLauncherView() {
        return itemView;
    }

    public void handleTouchEvent(MotionEvent e) {
        if(itemView !=null)itemView.onTouchEvent(e);
    }


    /** Takes the key focus, so that Back reaches dispatchKeyEvent, and redraws the grid. */
    public void onResume() {
        setFocusableInTouchMode(true);
        requestFocus();
        if (itemView != null) itemView.setRedrawFlag(true);
    }

    public void onPause() {
    }

    public void closeLauncher() {
        // Passes a null intent, so onLaunch gets a null intent and skips both the launch and the
        // analytics branch.
        if(itemView!=null) itemView.launchAndClose( null, false, 0, true,-1,999,0,0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first Back key-down closes the launcher. Repeats and key-ups fall through to
        // the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                closeLauncher();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onRefreshRequested(){
        NotificationService.refreshBars();
    }

    @Override
    public void onLaunch(Intent intent, boolean timedOut, int kind,int position,int needConfirmation,int needRelaunchTile) {
        launchIntent(intent, kind, position, needConfirmation,needRelaunchTile);
        Context context = getContext();
        String analyticId = null;
        boolean isLockNow = false;
        if(intent != null) {
            // 分析のための情報
            String action = intent.getAction();
            if (action != null && action.equals("jump_tile")) {
                // jump_tileの場合は通知しない
                return ;
            }
            ComponentName componentName = intent.getComponent();
            if(componentName != null) {
                analyticId = componentName.getClassName();
                String shortClassName = componentName.getShortClassName();
                if (shortClassName != null) {
                    // Lock-now launches are recognised by the component's short class name, and
                    // this is reported to NotificationService with the close request.
                    isLockNow = shortClassName.equals(".sublauncher.sidelauncher.LockNowActivity");
                    // For the widget-sheet activity, the analytics id becomes "WidgetSheet : "
                    // plus the widget_name extra, or an empty name when that extra is missing.
                    if(AppWidgetSheetActivity.class.getName().equals(componentName.getClassName())){
                        Bundle bundle = intent.getExtras();
                        if(bundle != null){
                            String widgetName =bundle.getString("widget_name","");
                            analyticId = "WidgetSheet : " + widgetName;
                        }
                    }
                }
            }
        }
        NotificationService.sendCloseIntent(context, timedOut, isLockNow, position==-999, analyticId);
    }

    /**
     * The pager may change x while adjusting, so the bars get the margin the pager actually keeps,
     * not the raw x.
     */
    @Override
    public void onPositionChanged(int x, int y) {
        if(tileManager==null)return;
        tileManager.layoutMenu(y);
        tileManager.adjustMarginLeft(x);

        NotificationService.setBarMargins(tileManager.getMarginLeft(),y);
    }

    /**
     * Returns false only for a null intent. Every other path reaches the analytics calls and
     * returns true, even when the launch threw a caught exception.
     */
    private boolean launchIntent(Intent shortcut, int registerIndex,int itemType,int needConfirmation,int needRelaunchTile) {

        if (shortcut == null) {
            return false;
        }

        final  Context context = getContext();
        // NEW_TASK is needed because the activity is started from a view context rather than an
        // activity.
        shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // True for every target except AppWidgetSheetActivity. Only that activity keeps the
            // tile index and app-name extras added in the constructor.
            boolean isWidgetSheet = true;
            ComponentName componentName = shortcut.getComponent();
            if(componentName != null){
                String clsName = componentName.getClassName();
                if(clsName!=null && clsName.equals(AppWidgetSheetActivity.class.getName())) isWidgetSheet = false;
            }

            if(isWidgetSheet) {
                shortcut.removeExtra("lansator_local_index");
                shortcut.removeExtra("launch_app_name");
            }

            // Confirmation path: a dummy activity is started first, then the confirmation
            // activity. The confirmation activity receives the real intent as a URI string
            // together with its item type, vibration setting and relaunch flag, and it decides
            // whether to start it.
            if(needConfirmation == 1){
                if(itemType!=-1) shortcut.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                shortcut.putExtra("db_register_index",registerIndex);
                Intent wait_intent = new Intent(getContext(), ConfirmationDummyActivity.class);
                wait_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                wait_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(wait_intent);
                Intent closeIntent = new Intent(getContext(), ActionStartConfirmationActivity.class);
                closeIntent.putExtra("action_start_confirmation_original_intent", shortcut.toUri(0));
                closeIntent.putExtra("action_start_confirmation_item_type", itemType);
                closeIntent.putExtra("use_vibration", hapticsEnabled);
                closeIntent.putExtra("needRelaunchTile", needRelaunchTile);
                closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                closeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(closeIntent);
            } else {
                // An item type of -1 marks a service intent, started with startService instead of
                // startActivity.
                if(itemType == -1){
                    context.startService(shortcut);
                } else {
                    shortcut.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if(Build.VERSION.SDK_INT>= 24) {
                        try {
                            context.startActivity(shortcut);
                        } catch (FileUriExposedException e) {
                            try {
                                Toast mToast = Toast.makeText(context, "No support for Uri Exposing.", Toast.LENGTH_SHORT);
                                mToast.show();
                            }catch(Throwable ignore){}
                        }
                    } else {
                        context.startActivity(shortcut);
                    }
                    SharedPreferences psEdgePanels = getContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                    // For item type 0 with the fast-start preference on, the same intent is
                    // started a second time right after the first.
                    if(itemType == 0 && psEdgePanels.getBoolean("edgelauncher_enable_fast_start",false)){
                        context.startActivity(shortcut);
                    }
                }

                // With relaunch requested, NotificationService gets a "start_tile" request 50 ms
                // later, posted on a Handler bound to the calling thread's looper.
                if(needRelaunchTile == 1){
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent jumpTileIntent = new Intent(getContext(), NotificationService.class);
                                    jumpTileIntent.setAction("start_tile");
                                    jumpTileIntent.putExtra("mode", 0);
                                    jumpTileIntent.putExtra("launcher_page", -2);
                                    jumpTileIntent.putExtra("touch_index", -2);
                                    getContext().startService(jumpTileIntent);
                                }
                            }
                            , 50);
                }

            }
        } catch (ActivityNotFoundException e) {
            // The row is deleted by the same value that was written to db_register_index.
            // setItemReset also flags the database as changed, so the next construction rebuilds
            // from it.
            setItemReset(registerIndex);//Remove the item from db.
            String mes="ActivityNotFound, so this item is deleted.";
            try {
                Toast mToast = Toast.makeText(context, mes, Toast.LENGTH_SHORT);
                mToast.show();
            }catch(Throwable ignore){}
        } catch (java.lang.SecurityException e) {
            //remove the item from db.
            setItemReset(registerIndex);
            String mes="SecurityException, so this item is deleted.";
            try {
                Toast mToast = Toast.makeText(context, mes, Toast.LENGTH_SHORT);
                mToast.show();
            }catch(Throwable ignore){}
        }

        //起動したインテントを分析用に送信
        Intent analyticsIntent = new Intent(getContext(), NotificationService.class);
        analyticsIntent.putExtra("ITEM_ID", "SideStartIntent");
        analyticsIntent.putExtra("ITEM_NAME", "SideStartIntent");

        //自アプリのIntentの場合はアクション名を送る
        ComponentName componentName = shortcut.getComponent();
        // Stays "None" when the intent names no component. For this app's own components the
        // action is sent instead of the package.
        String targetPkg = "None";
        boolean is_self = false;

        if (componentName != null) {
            targetPkg = componentName.getPackageName();
            if (targetPkg != null && targetPkg.equals(getContext().getPackageName())) {
                is_self = true;
            }
        }

        String action = shortcut.getAction();
        analyticsIntent.putExtra("SideStartIntentVal", is_self ? action : targetPkg);
        analyticsIntent.setAction("send_analytics");
        getContext().startService(analyticsIntent);

        SharedPreferences psEdgePanels = getContext().getSharedPreferences("pref_file_launcher",Context.MODE_PRIVATE);
        boolean isAdRemoveUser = psEdgePanels.getBoolean("ad_off", false);
        // Users without the "ad_off" flag produce an extra ad-related event. A third event is
        // added once the daily counter (default 10) has reached zero or less.
        if( !isAdRemoveUser) {
            // アドフリー未購入ユーザ
            analyticsIntent = new Intent(getContext(), NotificationService.class);
            analyticsIntent.putExtra("ITEM_ID", "SideStartIntentAD");
            analyticsIntent.putExtra("ITEM_NAME", "SideStartIntentAD");
            analyticsIntent.setAction("send_analytics");
            getContext().startService(analyticsIntent);

            int nDairyfreeCt= psEdgePanels.getInt("launcher_dairy_adfree_count", 10);
            if( nDairyfreeCt <= 0){
                analyticsIntent = new Intent(getContext(), NotificationService.class);
                analyticsIntent.putExtra("ITEM_ID", "SideStartIntentADSHOW");
                analyticsIntent.putExtra("ITEM_NAME", "SideStartIntentADSHOW");
                analyticsIntent.setAction("send_analytics");
                getContext().startService(analyticsIntent);
            }

        }

        return true;
    }

    /**
     * Opens its own helper, separate from the constructor's one that is already closed. It returns
     * silently if the database cannot be opened.
     */
    private void setItemReset(int registerIndex){
        final AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase database;
        try {
            database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                helper.close();
                return;
            }

        Cursor cursor = null;
        String selection = "local_index = ?";
        String[] selectionArgs = new String[] { String.valueOf(registerIndex) };
        try {
                String sortOrder = null;
                // The query checks that a row exists, so the delete and the rebuild flag below
                // only follow a real match. The flag is still set when nothing matched.
                cursor = database.query("registered_app", null, selection, selectionArgs,
                        null, null, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        database.delete("registered_app", selection, selectionArgs);
                    }
                }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        helper.close();

        SharedPreferences psEdgePanels = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = psEdgePanels.edit();
        editor.putBoolean("edgelauncher_db_updated_flag",true);
        editor.apply();
    }

    @Override
    public void run() {
        int duration = hapticsTime;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            Vibrator vibrator = vibratorManager.getDefaultVibrator();
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else if( android.os.Build.VERSION.SDK_INT >= 26 ){
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
        }
    }

    /**
     * タイルの左マージンと縦位置を設定する
     */
    public void setPosition(int x, int y) {
        Logger.logCaller(6, "setPosition xMargin= " + x + " yPositon= " + y);
        if(tileManager == null)return;
        // Sets the margin directly, unlike onPositionChanged, which lets the pager adjust it.
        tileManager.setMarginLeft(x);
        tileManager.layoutMenu(y);
    }

    public void setCurrentPage(int currentPage) {
        if(tileManager!=null){
            tileManager.setCurrentPage(currentPage);
            // A page change needs a redraw flag because the item view only repaints when that flag
            // is set.
            if(itemView != null){
                itemView.setRedrawFlag(true);
            }
        }
    }

    /**
     * Calls publishItems on the pager before dropping it, then detaches the child view. Afterwards
     * every method that checks these fields for null does nothing.
     */
    public void release() {
        if(tileManager !=null ){
            tileManager.publishItems();
            tileManager = null;
        }
        if(itemView!=null) {
            itemView.detachItemView();
            itemView =null;
        }

        System.gc();
    }
}
