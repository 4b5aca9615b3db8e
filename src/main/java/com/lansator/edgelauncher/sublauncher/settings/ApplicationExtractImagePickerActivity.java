/*
 * Lets the user pick an image taken from another app's drawable resources and hands it back to the
 * caller as a media-store URI. On resume it either rebuilds the app-list database from launcher
 * activities or reads the stored rows back, then appends installed non-system apps not yet listed
 * and shows them all in a picker dialog. Choosing an app loads the drawables that package exposes
 * into a grid; choosing a grid image opens a confirmation dialog whose OK handler saves the image
 * through addImage and finishes with the result. The fields appInfos, iconDrawables,
 * progressDialog, pickerDialog, iconsLoaded and resumed are shared by the dialogs, the adapters
 * and the three task classes, and pausing releases all of it and finishes the activity.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.edgelauncher.BackgroundTask;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.sublauncher.AppListDatabase;
import com.lansator.edgelauncher.sublauncher.IntentFactory;
import com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationExtractImagePickerActivity extends Activity
        implements AdapterView.OnItemClickListener {
    /**
     * Static, so every instance shares it; it is created lazily by loadAppsFromDb or
     * AppListAsyncTask, and each user opens it before its own pass and closes it afterwards, so no
     * caller may assume it is already open.
     */
    static AppListDatabase appDatabase;
    /**
     * Becomes true only after LoadIconAsyncTask has filled the grid; the return button and the
     * back key reopen the picker only then, and showPickerDialog and the confirm listener set it
     * back to false.
     */
    boolean iconsLoaded = false;
    Context hostContext;
    /**
     * One slot reused by every task and by ExtractConfirmClickListener: each creator overwrites
     * it, each completion dismisses and nulls it, and onPause dismisses whatever is still there.
     */
    ProgressDialog progressDialog = null;
    private Button returnButton;
    private GridView iconGrid;
    LinearLayout rootLayout;
    DisplayMetrics displayMetrics;
    /**
     * Picker rows, indexed by the position passed to the list click handler and to
     * IconTextArrayAdapter.getView; rebuilt by loadAppsFromDb and extended by
     * AddIconPackAsyncTask.
     */
    private ArrayList<AppInfo> appInfos;
    /**
     * Images of the chosen package, indexed by grid position; rebuilt by loadIconPackDrawables and
     * read by GridAdapter and onItemClick.
     */
    private ArrayList<Drawable> iconDrawables;
    /**
     * Cell size in pixels, set once in onCreate; it is the target box for scaleIconDrawable and
     * the confirm preview, and the size test in loadIconPackDrawables.
     */
    private int cellWidth;
    private int cellHeight;
    private AlertDialog pickerDialog = null;
    /**
     * Set in onResume and cleared in onPause and onDestroy; each task's onPostExecute returns
     * early while it is false, so no dialog or view is touched after the activity has gone.
     */
    private boolean resumed = false;

    /**
     * Gives the linear shrink factor whose square divides the pixel count down to about minSquare,
     * rounded up; for a 1000x1000 image and 62500 it is sqrt(16) = 4, and for 3000x2000 it is
     * sqrt(96), rounded up to 10.
     */
    private static int sampleSizeFor(BitmapFactory.Options options, int minSquare) {
        return (int) Math.ceil(Math.sqrt((double) options.outWidth * options.outHeight / minSquare));
    }

    /**
     * Rebuilds appInfos from every stored row (label, launch intent parsed from its URI string,
     * icon decoded from its blob) and then starts AddIconPackAsyncTask, which ends by showing the
     * picker. The old list is released first, so its bitmaps are recycled before new ones are
     * decoded.
     */
    private void loadAppsFromDb() {
        if (null == appDatabase) {
            appDatabase = new AppListDatabase(getApplicationContext());
        }
        if (null != appDatabase) {
            appDatabase.open();

            releaseAppInfos();
            appInfos = null;
            appInfos = new ArrayList<>();

            // 既存のデータからアプリ一覧を取得する
            Cursor cursor = appDatabase.queryAll();
            // moveToFirst fails on an empty table, so an empty database gives an empty list; the
            // else branch still closes that cursor.
            if ((null != cursor) && (cursor.moveToFirst() != false)) {
                int lineCount = cursor.getCount();
                int curIndex = 0;
                try {
                    while (lineCount > curIndex) {
                        BitmapDrawable icon_drawable = null;
                        Intent intent = null;

                        String label = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));

                        String intent_uri = cursor.getString(cursor.getColumnIndexOrThrow("intent"));
                        // A row with no blob, or whose blob fails to decode or runs out of memory,
                        // keeps a null icon; the row is still listed and the picker shows it
                        // without an image.
                        byte[] bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("icon"));
                        Bitmap bitmap = null;
                        if (null != bytes) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            try {
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                bitmap = null;
                            }
                            if (null != bitmap) {
                                icon_drawable = new BitmapDrawable(getResources(), bitmap);
                                // Bounds are set to the bitmap's pixel size; scaleIconDrawable
                                // saves and restores these bounds around its own draw.
                                icon_drawable.setBounds(0, 0, icon_drawable.getBitmap().getWidth(), icon_drawable.getBitmap().getHeight());
                            } else {
                                icon_drawable = null;
                            }
                        }

                        if (null != intent_uri) {
                            intent = IntentFactory.parseUri(intent_uri, 0);
                        }

                        AppInfo appInfo = new AppInfo();
                        appInfo.title = label;
                        appInfo.intent = intent;
                        appInfo.icon = icon_drawable;
                        if (null != appInfos) {
                            appInfos.add(appInfo);
                        }
                        cursor.moveToNext();
                        curIndex++;
                    }
                } finally {
                    cursor.close();
                }
            } else if (null != cursor) {
                cursor.close();
            }
            appDatabase.close();
        }

        // Runs whether or not the database could be read, so installed apps still reach the
        // picker; the picker itself is shown only from that task's onPostExecute.
        new AddIconPackAsyncTask(this).execute("Param1");
    }

    // アイコンパックの一覧アイコンを読み込む
    private void loadIconPackDrawables(String packageName) {
        // Fills iconDrawables from packageName's resources and, for one hard-coded package, also
        // prepends images read from a folder in that package's external data directory. The
        // previous list is dropped before the scan starts; a package that cannot be found yields
        // no resource images.
        releaseIconDrawables();
        iconDrawables = null;
        iconDrawables = new ArrayList<>();

        PackageManager packageManager = getPackageManager();
        Resources resources = null;
        if (null != packageName) {
            try {
                resources = packageManager.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                resources = null;
            }
        }

        if (null != resources) {
            int notFoundCount = 0;
            // Resource ids are probed one by one upward from this fixed base, at most 65535 of
            // them; each id that resolves to a drawable is a candidate for the grid.
            int baseResId = 0x7f020000;
            int nextErrorStart = -1;
            int nextResId;
            for (int i = 0; i < 65535; i++) {
                nextResId = baseResId + i;
                Drawable drawable = null;
                try {
                    drawable = resources.getDrawable(nextResId);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    drawable = null;
                } catch (Resources.NotFoundException e2) {
                    // 大量の存在しないエントリテーブルがある場合、とりあえず見つからないエントリが10回重なった場合に走査を打ち切る
                    if (i - 1 == nextErrorStart) {
                        // nextErrorStart holds the last missed index, so this counts back-to-back
                        // misses. Traced: a run of misses starting at index 0 reaches a count of
                        // 11 at i = 10 and breaks on its eleventh miss; a run that follows a found
                        // id starts again at 0 and breaks on its twelfth miss. Memory failures do
                        // not take part in this count.
                        notFoundCount++;
                    } else {
                        notFoundCount = 0;
                    }
                    if (10 < notFoundCount) {
                        break;
                    }
                    nextErrorStart = i;
                }

                if (null == drawable) {
                } else {
                    //
                    // ここから先に進むのは、drawableに有効なアイコンが含まれていた場合のみ
                    //

                    // drawableの幅または高さが0の場合は、追加しない
                    int scale_width = drawable.getIntrinsicWidth();
                    int scale_height = drawable.getIntrinsicHeight();
                    // Drawables with no intrinsic size, such as plain colors, report a
                    // non-positive width or height and are skipped.
                    if (0 >= scale_width || 0 >= scale_height) {
                        continue;
                    }

                    scale_width = cellWidth;
                    scale_height = cellHeight;

                    // Fits the image inside the cell keeping its aspect ratio, only to test that
                    // both sides stay at least one pixel; the list keeps the original drawable,
                    // not a scaled copy. With a 194-pixel cell, a 1000x2 image has ratio 500 and a
                    // height of 194 / 500 = 0, so it is rejected.
                    float ratio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
                    if (drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()) {
                        scale_height = (int) (scale_width / ratio);
                    } else if (drawable.getIntrinsicHeight() > drawable.getIntrinsicWidth()) {
                        scale_width = (int) (scale_height * ratio);
                    }
                    if (0 < scale_width && 0 < scale_height) { // accept this icon
                        iconDrawables.add(drawable);
                    } else {
                        // For a rejected bitmap image the pixels are released at once rather than
                        // left for collection.
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap reclaim_bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (null != reclaim_bitmap) {
                                reclaim_bitmap.recycle();
                            }
                        }
                    }
                } //end if(null == drawable) ... else
            } //end for i
        }  //end if(null != resources)

        // "jp.naver.line.android"の場合にはLINEのスタンプフォルダを調べる
        if (packageName.equals("jp.naver.line.android")) {
            // For one hard-coded package, each sub-folder of its stickers directory on external
            // storage is scanned, and each file whose name contains no dot is decoded as an image.
            String photoPath = Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/jp.naver.line.android/stickers";
            File dir = new File(photoPath);
            if (dir.exists()) {
                File[] dirFiles = dir.listFiles();
                if (null != dirFiles) {
                    for (File f : dirFiles) {
                        if (f == null || !f.isDirectory()) {
                            continue;
                        }

                        // Only one folder level is read: the files directly inside each
                        // sub-folder.
                        for (File g : f.listFiles()) {
                            if (g == null || !g.isFile()) {
                                continue;
                            }
                            String name = g.getName();
                            if (null != name && !name.contains(".")) {
                                loop:
                                {
                                    try {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // The first decode reads only the dimensions; a width or
                                        // height of -1 means the file did not decode as an image,
                                        // and the labelled break skips it.
                                        options.inJustDecodeBounds = true;
                                        Bitmap bitmap = BitmapFactory.decodeFile(g.getAbsolutePath(), options);
                                        if (options.mCancel || options.outWidth == -1
                                                || options.outHeight == -1) {
                                            break loop;
                                        }

                                        // The sample size keeps the decoded image near 62500
                                        // pixels, about 250x250; a 1000x1000 file decodes at a
                                        // quarter of each side, 250x250.
                                        options.inSampleSize = computeSampleSize(options, 62500);
                                        options.inJustDecodeBounds = false;
                                        options.inDither = true;
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        bitmap = BitmapFactory.decodeFile(g.getAbsolutePath(), options);
                                        if (null != bitmap) {
                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                                            // Inserted at index 0, so folder images come before
                                            // resource images in the grid, with later-scanned
                                            // files ahead of earlier ones.
                                            iconDrawables.add(0, drawable);
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // A file that runs out of memory is skipped and the scan
                                        // goes on with the next one.
                                        System.gc();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recycles the bitmap behind every BitmapDrawable icon and drops the list; no view may draw
     * one of these icons afterwards.
     */
    private void releaseAppInfos() {
        if (null != appInfos) {
            int size = appInfos.size();
            for (int i = 0; i < size; i++) {
                AppInfo appInfo = appInfos.get(i);
                if (null != appInfo) {
                    Drawable drawable = appInfo.icon;
                    if (null != drawable) {
                        // 今のところBitmapDrawableの実体の場合のみ明示的なRecycleを行う
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (null != bitmap) {
                                bitmap.recycle();
                            }
                        }
                    }
                }
            }
            appInfos.clear();
            appInfos = null;
        }
    }

    /**
     * Clears and drops the grid's image list; GridAdapter treats the resulting null list as an
     * empty grid.
     */
    private void releaseIconDrawables() {
        if (null != iconDrawables) {
            int size = iconDrawables.size();
            for (int i = 0; i < size; i++) {
                Drawable drawable = iconDrawables.get(i);

                if (null != drawable) {
                    if (drawable instanceof BitmapDrawable) {
                        ((BitmapDrawable) drawable).getBitmap();
                    }
                }
            }
            iconDrawables.clear();
            iconDrawables = null;
        }
    }

    // 画像のアスペクト比を維持して最大で一覧アイコンのサイズにリサイズしたbitmapdrawableを作る
    private Drawable scaleIconDrawable(Drawable drawable) {
        // Returns the input unchanged when it is null, has no intrinsic size, the cell size is
        // unset, or its bitmap is already recycled; otherwise it draws the drawable into a new
        // ARGB_8888 bitmap fitted to the cell.
        if (null == drawable) {
            return null;
        }

        // 一覧アイコンのサイズ
        int scale_width = cellWidth;
        int scale_height = cellHeight;

        int baseWidth = drawable.getIntrinsicWidth();
        int baseHeight = drawable.getIntrinsicHeight();

        if (scale_width <= 0 || scale_height <= 0 || baseWidth <= 0 || baseHeight <= 0) {
            return drawable;
        }

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (null == bitmap || false != bitmap.isRecycled()) {
                return drawable;
            }
        }

        // Fits the long side to the cell: with a 194-pixel cell, a 200x100 image has ratio 2 and
        // becomes 194x97, while a square image takes both cell sides.
        float ratio = (float) baseWidth / (float) baseHeight;
        if (baseWidth > baseHeight) {
            scale_height = (int) (scale_width / ratio);
        } else if (baseHeight > baseWidth) {
            scale_width = (int) (scale_height * ratio);
        }

        // bitmapを生成する
        Bitmap bitmap = null;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        if (0 < scale_width && 0 < scale_height) {// アスペクト比を維持できているアイコンだけ画像にする
            try {
                bitmap = Bitmap.createBitmap(scale_width, scale_height, conf);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    bitmap = Bitmap.createBitmap(scale_width, scale_height, conf);
                } catch (OutOfMemoryError e2) {
                    bitmap = null;
                }
            }
            if (null != bitmap) {
                Canvas canvas = new Canvas(bitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                Rect basebounds = new Rect();
                // The drawable's own bounds are saved and restored because the same instance stays
                // in appInfos or iconDrawables and is drawn again elsewhere.
                basebounds.set(drawable.getBounds());
                drawable.setBounds(0, 0, scale_width, scale_height);
                drawable.draw(canvas);
                drawable.setBounds(basebounds);

                // Each call makes a new bitmap, so every bind of a row or cell creates a fresh
                // scaled copy.
                drawable = new BitmapDrawable(getResources(), bitmap);
            }
        }
        return drawable;
    }

    // 選択ダイアログを表示する
    private void showPickerDialog() {
        // Reset so the return button and back key do nothing until a package's images have loaded
        // again.
        iconsLoaded = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationExtractImagePickerActivity.this);
        builder.setTitle(getString(R.string.edgelauncher_image_cropping_extract_appimage_picker));

        int appcount = 0;
        ArrayList<IconTextArrayItem> data = new ArrayList<IconTextArrayItem>();

        if (null != appInfos) {
            // Row order follows appInfos, which IconTextArrayAdapter and the click handler also
            // index by position; every entry needs a non-null title here.
            for (appcount = 0; appcount < appInfos.size(); appcount++) {
                data.add(new IconTextArrayItem(appInfos.get(appcount).icon, appInfos.get(appcount).title.toString()));
            }
        }

        IconTextArrayAdapter adapter =
                new IconTextArrayAdapter(
                        ApplicationExtractImagePickerActivity.this,
                        R.layout.add_list_itemview_horizontal_launcher,
                        data);

        ListView listview = new ListView(getApplicationContext());
        listview.setBackgroundColor(Color.WHITE);
        listview.setCacheColorHint(Color.TRANSPARENT);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != appInfos) {
                    if (position < appInfos.size()) {
                        // Loading runs in LoadIconAsyncTask, whose onPostExecute dismisses this
                        // picker once the grid is filled.
                        new LoadIconAsyncTask(hostContext).execute(position);
                    }
                }
            }
        });

        // Both this button and cancelling the dialog finish the activity, so leaving the picker
        // without a choice returns to the caller with no result set.
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });

        // Create the dialog from the builder
        pickerDialog = builder.create();
        pickerDialog.setView(listview);
        pickerDialog.show();
    }

    public Uri addImage(ContentResolver cr,
                        String title,
                        long date,
                        String displayName,
                        Bitmap source) {
        // Two paths yield a media-store URI for a PNG. On API 29 and later the image is written
        // through the content resolver into Pictures/sublauncher while the row is pending;
        // earlier, it is written to a private app file and a row pointing at that file's path is
        // inserted. Either path returns null when its output cannot be opened, and a null source
        // still creates an empty entry.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            ContentValues values = new ContentValues(7);
            values.put(android.provider.MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, date);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            {
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/sublauncher");

                values.put(MediaStore.Images.Media.IS_PENDING, 1);   // Queryされなくなる
            }
            Uri uri_for_pending = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = null;
            try {
                // write pending
                out = getContentResolver().openOutputStream(uri_for_pending);
                if (null != source) {
                    // 閉じるのはテンポラリファイルに保存するときだけ
                    {
                        // PNG is lossless, so the quality argument 75 has no effect on the output.
                        source.compress(Bitmap.CompressFormat.PNG, 75, out);
                    }
                }
            } catch (FileNotFoundException ex) {
                return null;
            } finally {
                BitmapUtils.closeQuietly(out);
            }
            // 書き込みが終わってから pending を解除する
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // The same values are sent again with only IS_PENDING changed to 0.
            cr.update(uri_for_pending, values, null, null);
            return uri_for_pending;
        } else {
            FileOutputStream out = null;
            try {
                // MODE_PRIVATE overwrites any earlier file with this name, so repeated extractions
                // reuse one file.
                out = openFileOutput(displayName, Context.MODE_PRIVATE);
                if (source != null) {
                    // 閉じるのはテンポラリファイルに保存するときだけ
                    {
                        source.compress(Bitmap.CompressFormat.PNG, 75, out);
                    }
                }
            } catch (FileNotFoundException ex) {
                return null;
            } finally {
                BitmapUtils.closeQuietly(out);
            }

            ContentValues values = new ContentValues(7);
            values.put(android.provider.MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, date);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            {
                // DATA points the new row at the private file just written.
                values.put(MediaStore.Images.ImageColumns.DATA, getFilesDir() + "/" + displayName);
            }
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Computes a sample size so that the decoded bitmap has at most about
     * maxNumOfPixels pixels.
     * <p>
     * The sample size is rounded up to a power of 2 when it is 8 or less,
     * otherwise to a multiple of 8.
     */
    public int computeSampleSize(BitmapFactory.Options options, int maxNumOfPixels) {
        // Worked through: a 3000x2000 image with a 62500 limit gives an initial size of 10; being
        // over 8 it becomes (10 + 7) / 8 * 8 = 16. A 1000x1000 image gives exactly 4, which is
        // already a power of 2 and stays 4.
        int initialSize = sampleSizeFor(options, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    public Bitmap getBitmap(Drawable image) {
        // A BitmapDrawable hands back its own bitmap, so a caller may recycle only a bitmap from
        // the other branch; ExtractConfirmClickListener follows that rule.
        if (image instanceof BitmapDrawable) {
            return ((BitmapDrawable) image).getBitmap();
        } else {
            // Other drawables are rendered at their intrinsic size into a new bitmap; that size
            // must be positive for createBitmap to succeed.
            int width = image.getIntrinsicWidth();
            int height = image.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            image.setBounds(0, 0, width, height);
            image.draw(canvas);
            return bitmap;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The activity itself; the tasks and the confirm listener build their progress dialogs
        // from it.
        hostContext = this;

        setContentView(R.layout.add_list_gridview_button);

        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
            layout.setBackgroundColor(Color.argb(190, 31, 31, 31));
        }

        displayMetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        int iScreenWidth = displayMetrics.widthPixels;

        // 1.35倍のセルを確保 固定
        Resources r = getResources();
        // Each cell is 1.35 times the platform launcher icon size; with a 144-pixel icon that is
        // 194 pixels, and a 1080-pixel-wide screen gets 1080 / 194 = 5 columns.
        cellWidth = (int) (r.getDimension(android.R.dimen.app_icon_size) * 1.35);
        cellHeight = (int) (r.getDimension(android.R.dimen.app_icon_size) * 1.35);
        int minSize = Math.min(cellWidth, cellHeight);
        int numColumns = iScreenWidth / minSize;

        iconGrid = (GridView) findViewById(R.id.gridviewIcons);
        iconGrid.setNumColumns(numColumns);
        iconGrid.setVerticalSpacing(30);
        iconGrid.setHorizontalSpacing(10);
        iconGrid.setGravity(Gravity.CENTER);
        iconGrid.setPadding(10, 50, 10, 10);
        iconGrid.setOnItemClickListener(this);

        returnButton = (Button) findViewById(R.id.buttonReturn);
        returnButton.setText(R.string.edgelauncher_applist_return);
        returnButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (true != iconsLoaded) {
                    return;
                }

                showPickerDialog();
            }
        });

        // The layout stays invisible until LoadIconAsyncTask fills the grid, so at first only the
        // picker dialog is seen.
        rootLayout = (LinearLayout) findViewById(R.id.layout);
        if (null != rootLayout) {
            rootLayout.setVisibility(View.INVISIBLE);
        }

        // Below API 33 write access to external storage is checked, otherwise read access to media
        // images. Without it the activity requests the permission and finishes at once, so the
        // user has to open it again after granting.
        String permissionToCheck;
        if (Build.VERSION.SDK_INT < 33){
            permissionToCheck = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }else{
            permissionToCheck = android.Manifest.permission.READ_MEDIA_IMAGES;
        }
        int checkPermissionResult =
                ContextCompat.checkSelfPermission(getApplicationContext(), permissionToCheck);
        if( PackageManager.PERMISSION_GRANTED != checkPermissionResult ){
            shouldShowRequestPermissionRationale( permissionToCheck);
            ActivityCompat.requestPermissions(this, new String[]{permissionToCheck}, 1);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single item with id 0, which onOptionsItemSelected maps to a database rebuild.
        menu.add( 0, 0, 0, R.string.edgelauncher_applist_update);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        resumed = false;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Only a position inside iconDrawables opens the confirmation dialog.
        if (iconDrawables.size() > position) {
            Drawable displayDrawable = iconDrawables.get(position);
            if (null != displayDrawable) {
                LayoutInflater inflater = getLayoutInflater();
                // The preview reuses the list-item layout, sized to one cell and fit-centered
                // inside a confirmation dialog.
                View row = inflater.inflate(R.layout.add_list_itemview, null);
                final ImageView imageView = (ImageView) row.findViewById(R.id.add_list_imageview);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = cellWidth;
                params.height = cellHeight;
                imageView.setLayoutParams(params);
                imageView.setImageDrawable(displayDrawable);

                row.setPadding(0, 50, 0, 0);
                row.setBackgroundColor(Color.DKGRAY);

                AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationExtractImagePickerActivity.this);
                builder.setTitle(R.string.edgelauncher_image_cropping_extract_appimage_picker_confirm_question);
                builder.setView(row);

                final Drawable drawable = displayDrawable;
                final AlertDialog dialog = builder.create();

                // OK hands the drawable to ExtractConfirmClickListener, which saves it and
                // finishes the activity; cancel only clears the preview and leaves the grid open.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new ExtractConfirmClickListener(this, imageView, dialog, drawable));

                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        imageView.setImageDrawable(null);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Once images are loaded, back reopens the picker and is consumed; before that, the
            // key goes to the default handling.
            case KeyEvent.KEYCODE_BACK:
                if (true != iconsLoaded) {
                    break;
                }

                showPickerDialog();
                handled = true;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 0: {
                // Rebuilds the database from scratch; that task's onPostExecute reloads the list
                // and the chain ends by showing the picker again.
                new AppListAsyncTask(this).execute("Param1");
                break;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Pausing tears everything down: both dialogs are dismissed, every bitmap in the picker
        // list is recycled, and the activity finishes, so it never resumes with stale state. Tasks
        // still running see resumed false and skip their UI work.
        super.onPause();
        resumed = false;

        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (null != pickerDialog) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }

        releaseAppInfos();
        releaseIconDrawables();

        finish();

        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // A stored flag of 0, also the default when missing, starts a full rebuild; the auto-stop
        // preference forces the stored rows to be used. AppListAsyncTask writes 1 to this flag
        // when it finishes, so later resumes read from the database.
        SharedPreferences data = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        long update_flag = data.getLong("edgelauncher_applist_db_update_flag", 0);
        boolean noUpdate = data.getBoolean("edgelauncher_applist_db_update_auto_stop", false);
        if (true == noUpdate) {
            update_flag = 1;
        }
        if (0 == update_flag) {
            new AppListAsyncTask(this).execute("Param1");
        } else {
            loadAppsFromDb();
        }
    }

    /**
     * One picker row: the label, a launch intent whose component package names the source of
     * images, and the row icon, which may be null.
     */
    public class AppInfo {
        public CharSequence title;
        public Intent intent;
        public Drawable icon;
    }

    /**
     * Caches a grid cell's ImageView in the view's tag so recycled cells skip findViewById.
     */
    static class IconViewHolder {
        ImageView imageView;
    }

    /**
     * Row data for IconTextArrayAdapter; the adapter reads only the text from it and takes icons
     * from appInfos.
     */
    public class IconTextArrayItem {
        private Drawable icon;
        private String text;

        public IconTextArrayItem(Drawable aIcon, String aText) {
            icon = aIcon;
            text = aText;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public void setIcon(Drawable anIcon) {
            icon = anIcon;
        }

        public void setText(String aText) {
            text = aText;
        }
    }

    /**
     * Renders picker rows from the given layout, finding child views by the tags "icon" and
     * "text".
     */
    public class IconTextArrayAdapter extends ArrayAdapter<IconTextArrayItem> {

        private final int layoutResource;
        private final List<IconTextArrayItem> items;
        private final LayoutInflater inflater;

        public IconTextArrayAdapter(Context context, int layoutResource, List<IconTextArrayItem> items) {
            super(context, layoutResource, items);
            this.layoutResource = layoutResource;
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Recycled rows are reused as they are; each call sets the text and, when appInfos has
            // an entry at that position, the image.
            View layout = v;
            if (null == layout) {
                layout = inflater.inflate(layoutResource, null);
            }

            final IconTextArrayItem item = items.get(position);

            ImageView iconView = (ImageView) layout.findViewWithTag("icon");
            if (null != iconView) {
                if (null != appInfos) {
                    // The icon is taken from appInfos at the same position, so items and appInfos
                    // must stay aligned; showPickerDialog builds items from appInfos in the same
                    // order.
                    final AppInfo appInfo = appInfos.get(position);
                    if (null != appInfo) {
                        Drawable iconDrawable = appInfo.icon;
                        // Scaled on every bind, producing a new bitmap each time a row scrolls
                        // into view.
                        Drawable scaledDrawable = scaleIconDrawable(iconDrawable);
                        iconView.setImageDrawable(scaledDrawable);
                    }
                }
            }

            TextView textView = (TextView) layout.findViewWithTag("text");
            if (null != textView) {
                if (null != item) {
                    textView.setText(item.getText());
                }
            }
            return layout;
        }

    } // end class IconTextArrayAdapter

    //
    //グリッドビューを構築するアダプタ
    //
    public class GridAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;

        public GridAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The grid reads iconDrawables directly rather than a copy, and a null list counts as
         * empty.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (null != iconDrawables) {
                count = iconDrawables.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Drawable drawable = null;
            if (null != iconDrawables) {
                drawable = iconDrawables.get(position);
            }
            return drawable;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            IconViewHolder viewHolder;

            if (rowView == null) {
                // 新しくViewを生成する場合
                rowView = inflater.inflate(R.layout.add_list_imageview, parent, false);
                viewHolder = new IconViewHolder();

                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.add_list_imageview);
                rowView.setTag(viewHolder);
            } else {
                // Viewを再利用する場合
                viewHolder = (IconViewHolder) rowView.getTag();
            }

            // 表示するアイコンを取得
            int size = (int) (50 * displayMetrics.scaledDensity);

            // Images are capped at 50 scaled pixels per side, 150 pixels at a scaled density of 3,
            // with view bounds adjusted to the image.
            ImageView imageView = viewHolder.imageView;
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(size);
            imageView.setMaxHeight(size);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            if (null != iconDrawables) {
                // Each bind rescales the image into a new bitmap fitted to the cell.
                imageView.setImageDrawable(scaleIconDrawable(iconDrawables.get(position)));
            }
            return rowView;
        }
    } // end class GridAdapter

    /**
     * Rebuilds the app-list database from every launcher activity while a horizontal progress
     * dialog tracks percent done, then reloads the picker from the fresh rows.
     */
    public class AppListAsyncTask extends BackgroundTask<String, Integer, Long> {
        final String tag = "MyAsyncTask";
        Context context = null; //接続先コンテキスト

        public AppListAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(hostContext);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Updating info...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        //
        // バックグラウンド処理
        //   パラメータ
        //     引数1(String)
        //     引数2(Integer)進捗度(単位はパーセント)
        //     引数3(Long)処理結果
        // 注意
        //   原則Viewは更新しない
        //
        @Override
        protected Long doInBackground(String param) {

            PackageManager pm = getPackageManager();
            List<ResolveInfo> applications;

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Launcher activities are sorted by display label, so rows are inserted in that order.
            applications = pm.queryIntentActivities(intent, 0);
            Collections.sort(applications, new ResolveInfo.DisplayNameComparator(pm));

            PackageManager packageManager = hostContext.getPackageManager();
            if (null == applications) {
                return 123L;
            }

            if (null == appDatabase) {
                appDatabase = new AppListDatabase(getApplicationContext());
            }

            if (null != appDatabase) {
                //! データベースをクリーンにする
                appDatabase.open();
                // The old rows are deleted and all new rows inserted between beginTransaction and
                // the final setTransactionSuccessful and endTransaction calls.
                appDatabase.beginTransaction();
                appDatabase.deleteAll();

                int applicationsCount = applications.size();
                ProgressDialog dialog = progressDialog;
                if (null != dialog) {
                    dialog.setMax(100);
                }

                for (int i = 0; i < applicationsCount; i++) {
                    ResolveInfo resolveInfo = applications.get(i);
                    if (null != resolveInfo) {
                        // An entry without activityInfo keeps a null title, package and class
                        // name, and gets the default icon below.
                        String title = (null == resolveInfo.activityInfo) ? null : resolveInfo.activityInfo.loadLabel(packageManager).toString();
                        String packageName = (null == resolveInfo.activityInfo) ? null : resolveInfo.activityInfo.packageName;
                        String className = (null == resolveInfo.activityInfo) ? null : resolveInfo.activityInfo.name;

                        Drawable drawable = null;
                        try {
                            if (null != resolveInfo.activityInfo) {
                                // On API 26 and later the app-level icon is used; an adaptive
                                // icon's background and foreground layers are drawn into a bitmap
                                // at the layered drawable's intrinsic size, copied, and the first
                                // bitmap recycled. A failure inside this block leaves either null
                                // or the unflattened icon, and both get the default icon below.
                                if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && null != packageName) {
                                    try {
                                        drawable = packageManager.getApplicationIcon(packageName);

                                        if (drawable instanceof AdaptiveIconDrawable) {
                                            Drawable backgroundDr = ((AdaptiveIconDrawable) drawable).getBackground();
                                            Drawable foregroundDr = ((AdaptiveIconDrawable) drawable).getForeground();

                                            Drawable[] drr = new Drawable[2];
                                            drr[0] = backgroundDr;
                                            drr[1] = foregroundDr;

                                            LayerDrawable layerDrawable = new LayerDrawable(drr);


                                            int width = layerDrawable.getIntrinsicWidth();
                                            int height = layerDrawable.getIntrinsicHeight();

                                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                                            Canvas canvas = new Canvas(bitmap);

                                            width = canvas.getWidth();
                                            height = canvas.getHeight();

                                            layerDrawable.setBounds(0, 0, width, height);
                                            layerDrawable.draw(canvas);

                                            Bitmap bitmap_deep = BitmapUtils.deepCopy(bitmap);

                                            bitmap.recycle();
                                            drawable = new BitmapDrawable(hostContext.getResources(), bitmap_deep);
                                        }
                                    } catch (PackageManager.NameNotFoundException nfe) {
                                    } catch (NullPointerException ne) {
                                    } catch (OutOfMemoryError oe) {
                                        drawable = null;
                                    }
                                } else {
                                    drawable = resolveInfo.activityInfo.loadIcon(packageManager);
                                }
                            }
                        } catch (OutOfMemoryError warningUseOfMember) {
                            drawable = null;
                        }

                        // Only bitmap icons are stored as they are; every other drawable type is
                        // replaced by this app's default launcher image.
                        BitmapDrawable bitmapDrawable = null;
                        if (drawable instanceof BitmapDrawable) {
                            bitmapDrawable = (BitmapDrawable) drawable;
                        }
                        if (null == resolveInfo.activityInfo) {
                            bitmapDrawable = null;
                        }

                        // The stored intent launches the exact activity in a new task;
                        // loadAppsFromDb parses it back and LoadIconAsyncTask reads its package
                        // name.
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setClassName(
                                packageName,
                                className);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        Bitmap bitmap;
                        if (null == bitmapDrawable) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable._lan_ic_launcher_application);
                        } else {
                            bitmap = bitmapDrawable.getBitmap();
                        }

                        // bitmapをリサイズ
                        if (null != bitmap) {
                            // Icons over 40000 pixels are scaled to exactly 200x200, ignoring
                            // aspect: a 256x256 icon (65536 pixels) shrinks, while a 192x192 one
                            // (36864) is stored at full size.
                            int iCurrentSize = bitmap.getWidth() * bitmap.getHeight();
                            int iSizeLimit = 200 * 200;
                            if (iSizeLimit < iCurrentSize) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                            }
                        }

                        appDatabase.insert(title, bitmap, intent);
                    }

                    // 進捗状態を表示バーに通知
                    this.publishProgress(i * 100 / applicationsCount);
                }

                // The flag is written before the transaction is committed, so later resumes read
                // the stored list instead of rebuilding.
                SharedPreferences data = getApplicationContext().getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = data.edit();
                edit.putLong("edgelauncher_applist_db_update_flag", 1);
                edit.apply();

                appDatabase.setTransactionSuccessful();
                appDatabase.endTransaction();
                appDatabase.close();
            }

            return 123L;
        }

        //
        // バックグラウンド処理完了通知
        //   パラメータ
        //     引数1(Long)
        //    返値なし
        //  注意
        //    Viewの更新可
        //
        @Override
        protected void onPostExecute(Long result) {
            // When the activity has paused meanwhile, the dialog handling and reload are skipped;
            // onPause has already dismissed the dialog.
            if (true != resumed) {
                return;
            }

            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Reloading from the database chains into AddIconPackAsyncTask, which shows the
            // picker.
            loadAppsFromDb();
        }

        //
        // バックグラウンド処理中の途中更新通知
        //   パラメータ
        //     引数1(Integer)進捗度(単位はパーセント)
        //   返値なし
        // 注意
        //   Viewの更新可
        //
        @Override
        protected void onProgressUpdate(Integer result) {
            // Receives the percentage published after each row; with 250 apps, the row at i = 124
            // reports 124 * 100 / 250 = 49.
            if (null != progressDialog) {
                progressDialog.setProgress(result);
            }
        }

    } // end class AppListAsyncTask

    /**
     * Loads the chosen row's package images into iconDrawables and then shows the grid.
     */
    public class LoadIconAsyncTask extends BackgroundTask<Integer, Integer, Long> {
        final String tag = "LoadIconAsyncTask";
        Context context = null; //接続先コンテキスト

        public LoadIconAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(hostContext);
            progressDialog.setMessage("Loading icons...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The grid stops reading iconDrawables while the background thread rebuilds it.
            if (null != iconGrid) {
                iconGrid.setAdapter(null);
            }
        }

        //
        // バックグラウンド処理
        //   パラメータ
        //     引数1(Integer)
        //     引数2(Integer)進捗度(単位はパーセント)
        //     引数3(Long)処理結果
        // 注意
        //   原則Viewは更新しない
        //
        @Override
        protected Long doInBackground(Integer param) {
            int position = param.intValue();

            // The position comes from the picker's click handler, which checks it against
            // appInfos.size(); a row without an intent or component loads nothing and the grid
            // opens empty.
            if (null != appInfos) {
                if (null != appInfos.get(position)) {
                    Intent intent = appInfos.get(position).intent;
                    if (null != intent) {
                        if (null != intent.getComponent()) {
                            loadIconPackDrawables(intent.getComponent().getPackageName());
                        }
                    }
                }
            }

            return 123L;
        }

        //
        // バックグラウンド処理完了通知
        //   パラメータ
        //     引数1(Long)
        //    返値なし
        //  注意
        //    Viewの更新可
        //
        @Override
        protected void onPostExecute(Long result) {
            // After a pause the grid stays detached and no dialog is touched.
            if (true != resumed) {
                return;
            }

            if (null != iconGrid) {
                // A new adapter is attached only now, after the list is complete, and the layout
                // becomes visible for the first time.
                iconGrid.setAdapter(new GridAdapter(getApplicationContext()));
                if (null != rootLayout) {
                    rootLayout.setVisibility(View.VISIBLE);
                }
                iconGrid.invalidateViews();
            }

            // Enables the return button and back key, which reopen the picker to choose another
            // package.
            iconsLoaded = true;
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The picker is dismissed only once the grid is ready, so it stays behind the progress
            // dialog during the load.
            if (null != pickerDialog) {
                pickerDialog.dismiss();
                pickerDialog = null;
            }
        }

    }

    /**
     * Adds installed non-system apps that have no row in the database to the picker list, then
     * shows the picker.
     */
    public class AddIconPackAsyncTask extends BackgroundTask<String, Integer, Long> {
        final String tag = "AddIconPackAsyncTask";
        private final ArrayList<AppInfo> knownInfos = new ArrayList<>();
        private final ArrayList<AppInfo> addedInfos = new ArrayList<>();
        Context context = null; //接続先コンテキスト

        public AddIconPackAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (null != appInfos) {
                // The known list is copied before the background step, which compares against this
                // copy rather than appInfos.
                knownInfos.addAll(appInfos);
            }
            progressDialog = new ProgressDialog(hostContext);
            progressDialog.setMessage("Updating info...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        //
        // バックグラウンド処理
        //   パラメータ
        //     引数1(String)
        //     引数2(Integer)進捗度(単位はパーセント)
        //     引数3(Long)処理結果
        // 注意
        //   原則Viewは更新しない
        //
        @Override
        protected Long doInBackground(String param) {

            PackageManager pm = getPackageManager();
            List<ApplicationInfo> applications;
            applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            PackageManager packageManager = getPackageManager();
            if (null == applications) {
                return 123L;
            }

            for (ApplicationInfo app : applications) {
                if (null == app) {
                    continue;
                }

                // Apps without a package name or flagged as system are skipped.
                if ((null == app.packageName) || (1 == (app.flags & ApplicationInfo.FLAG_SYSTEM))) {
                    continue;
                }

                // すでにデータベースに登録してある一覧について、アプリ一覧にかかったら次
                {
                    // An app is skipped when any known entry's component has the same package
                    // name; the scan walks the whole list even after a match.
                    boolean hit = false;
                    if (null != knownInfos) {
                        for (int i = 0; i < knownInfos.size(); i++) {
                            Intent test_intent = knownInfos.get(i).intent;
                            if (null != test_intent) {
                                if (null != test_intent.getComponent()) {
                                    if (true == app.packageName.equals(test_intent.getComponent().getPackageName())) {
                                        hit = true;
                                    }
                                }
                            }
                        }
                    }

                    if (true == hit) {
                        continue;
                    }
                }

                AppInfo info = new AppInfo();
                info.title = app.loadLabel(packageManager).toString();
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Only this component's package name is read later, by LoadIconAsyncTask.
                intent.setClassName(app.packageName, "dummy");
                info.intent = intent;

                Drawable appIcon = packageManager.getApplicationIcon(app);
                // A bitmap icon is copied, since releaseAppInfos recycles it and the package
                // manager may share the original.
                if (appIcon instanceof BitmapDrawable && null != ((BitmapDrawable) appIcon).getBitmap()) {
                    appIcon = new BitmapDrawable(getResources(), ((BitmapDrawable) appIcon).getBitmap().copy(Bitmap.Config.ARGB_8888, false));
                }
                info.icon = appIcon;

                // This collects into addedInfos. onPostExecute appends them to appInfos before the
                // picker list is built.
                if (null != addedInfos) {
                    addedInfos.add(info);
                }
            }

            return 123L;
        }

        //
        // バックグラウンド処理完了通知
        //   パラメータ
        //     引数1(Long)
        //    返値なし
        //  注意
        //    Viewの更新可
        //
        @Override
        protected void onPostExecute(Long result) {
            // After a pause the collected apps are dropped and the picker is not shown.
            if (true != resumed) {
                return;
            }

            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The new apps go after the database rows, so they appear at the end of the picker.
            if (null != appInfos) {
                appInfos.addAll(addedInfos);
            }

            // Runs whether or not any app was added.
            showPickerDialog();
        }

        //
        // バックグラウンド処理中の途中更新通知
        //   パラメータ
        //     引数1(Integer)進捗度(単位はパーセント)
        //   返値なし
        // 注意
        //   Viewの更新可
        //
        @Override
        protected void onProgressUpdate(Integer result) {
        }

    } // end class AddIconPackAsyncTask

} // end ApplicationExtractImagePickerActivity
