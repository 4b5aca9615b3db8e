/*
 * Shows every image in the device's external MediaStore as a grid of thumbnails and returns the
 * tapped image's content URI as the activity result. onCreate first sizes the columns, then checks
 * the storage permission and finishes early when it is missing, then builds ImageGridAdapter. The
 * adapter loads all image IDs and URIs once, in its constructor. Its getView fetches a micro
 * thumbnail for each cell, and the click listener reads the URI back through getItemAtPosition.
 */
package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.edgelauncher.R;

import java.util.ArrayList;

public class CropImagePickerActivity extends Activity {
	
	private GridView gridView = null;

	
	@Override
	public void onCreate(
		Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.cropimage_picker);


		gridView = (GridView)findViewById(R.id.cropPicerGridView);
		
		
		// 画面のサイズに収まるように列数を計算
		{
			Display dispDevice = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenWidth = dispDevice.getWidth();
			final int itemWidth = 200;			// デフォルトの幅をとりあえず設定

			// screenWidth / itemWidth is already integer division, so floor changes nothing; a
			// 1080 px wide display gives 5 columns, and a display narrower than 200 px gives 0.
			int columnNum = (int)Math.floor(screenWidth / itemWidth);
			gridView.setNumColumns(columnNum);
		}

		{
			// Below API 33 the check uses WRITE_EXTERNAL_STORAGE; from API 33 on it uses
			// READ_MEDIA_IMAGES.
			String perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? permission.WRITE_EXTERNAL_STORAGE : permission.READ_MEDIA_IMAGES;

			if(ContextCompat.checkSelfPermission(getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED) {
				shouldShowRequestPermissionRationale(perm);
				// The request is sent with code 1 and the activity finishes at once, so the picker
				// has to be opened again after the user grants access.
				ActivityCompat.requestPermissions(this, new String[]{perm}, 1);
				finish();
				return;
			}
		}

		final ImageGridAdapter adapter = new ImageGridAdapter(this);
		if(adapter.getCount() == 0) {
			try {
				// Any failure while showing the toast is swallowed so that finish() still runs.
				Toast.makeText(this, "There are no photos in external media.", Toast.LENGTH_SHORT).show();		// TODO:str res
			}catch(Throwable tr) {

			}
			finish();
		}
		gridView.setAdapter(adapter);
		// Appends the image count to the title, so a title of "Pick" with 12 images becomes
		// "Pick(12)".
		this.setTitle(getTitle() + "(" + adapter.getCount() + ")");
				
		//---------------------
		// イベント用
		//---------------------
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				
		        Intent intent = new Intent();
		        intent.setData(
		        		(Uri)parent.getItemAtPosition(position));
		        setResult(RESULT_OK, intent);
				finish();	
			}});
	}



	
	//----------------------------------------------------------------------
	//
	// データの準備
	//
	//----------------------------------------------------------------------
	private class ImageGridAdapter extends BaseAdapter {

	    /**
	     * ids and uris are parallel lists filled together, so index i in both refers to the same
	     * image.
	     */
	    private final ArrayList<Long> ids = new ArrayList<Long>();
	    private final ArrayList<Uri> uris = new ArrayList<Uri>();
	    private ContentResolver resolver = null;
	    private Context context;
	   
	    public ImageGridAdapter(Context context) {
	        this.context = context;
	        resolver = context.getContentResolver();
	        // Queries all columns of every external image, with no selection and no sort order.
	        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
	        if (cursor != null) {
	            try {
	                while (cursor.moveToNext()) {
	                	
	                	
	                    final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
	                    final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
	                    final int databaseId = cursor.getInt(idColumn);
	                    // The URI is built from the int read of the same _ID column that filled
	                    // id.
	                    final Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + databaseId);
	                    
	                    ids.add(id);
	                    uris.add(uri);
	                }
	            } finally {
	                // Closed in finally so the cursor is released even if a column lookup throws.
	                cursor.close();
	            }
	        }
	    }
	   
	    @Override
	    public int getCount() {
	        return ids.size();
	    }
	   
	    @Override
	    public Object getItem(int position) {
	        return uris.get(position);
	    }
	   
	    @Override
	    public long getItemId(int position) {
	        return ids.get(position);
	    }
	   
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// サムネイルを取得し、ImageViewに設定する。
	        final ImageView imageView = (convertView == null) ? new ImageView(context) : (ImageView)convertView;


	        {
	        	
	            final BitmapFactory.Options options = new BitmapFactory.Options();
	            // Looks up the small MICRO_KIND thumbnail by the image's MediaStore ID.
	            final Bitmap small = MediaStore.Images.Thumbnails.getThumbnail(resolver, ids.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, options);
	            // When a thumbnail exists it is upscaled to 200x200 px, the same width used for
	            // the column count in onCreate; a null thumbnail leaves the cell empty.
	            if(small != null) {
	            	// アップスケーリング
	            	Bitmap scaled = Bitmap.createScaledBitmap(small, 200, 200, true);

	                imageView.setImageBitmap(scaled);
	            } else {
	                imageView.setImageDrawable(null);
	            }
	        	
	        }

	        
	        
	       
	        // A recycled convertView is reused as the ImageView, so both branches set its image to
	        // avoid showing a stale one.
	        return imageView;
	    }
	   


	    
	    
	}
}
