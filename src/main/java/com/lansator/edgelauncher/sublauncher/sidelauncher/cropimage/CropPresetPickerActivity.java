package com.lansator.edgelauncher.sublauncher.sidelauncher.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansator.edgelauncher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropPresetPickerActivity extends Activity {
	
	private final String presetFolder = "preset_bg";
	private final String tempFileName = "bg_img_temp";
	private GridView gridView = null;
	
	@Override
	public void onCreate(
		Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.cropimage_picker);


		gridView = (GridView)findViewById(R.id.cropPicerGridView);
		
		
		// 画面のサイズに収まるように列数を計算
		{

			Resources res = this.getResources();
			// Each item is three app icons wide; with a 144 px icon size that is 432 px, and
			// integer division of a 1080 px width gives 2 columns.
			final int itemHeight = (int)( res.getDimension(android.R.dimen.app_icon_size) * 3 );
			final int itemWidth = (int)( res.getDimension(android.R.dimen.app_icon_size) * 3 );
			
			Display dispDevice = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenWidth = dispDevice.getWidth();


			int columnNum = (int)Math.floor(screenWidth / Math.min(itemHeight, itemWidth));
			gridView.setNumColumns(columnNum);
		}
		
		//
		// その他諸々の設定
		//
		gridView.setVerticalSpacing(10);
		gridView.setHorizontalSpacing(10);			
		gridView.setGravity(Gravity.CENTER);				
		gridView.setPadding(10, 10, 10, 10);
		gridView.setBackgroundColor(Color.DKGRAY);			

		final PresetAdapter adapter = new PresetAdapter(this);

		if(adapter.getCount() == 0) {
			try {
				// Toast failures are swallowed so finish() still runs.
				Toast.makeText(this, "There are no photos...", Toast.LENGTH_SHORT).show();
			}catch(Throwable tr) {

			}
			finish();
		}
		gridView.setAdapter(adapter);
				
		//---------------------
		// イベント用
		//---------------------
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				String fname = null;
				if(parent != null) {
					 // Items are asset file names relative to presetFolder.
					 fname = (String)parent.getItemAtPosition(position);
				}

				
				Uri uri = null;
				if(fname != null && !fname.equals("")) {	// タッチしたのがブランクでなければ
					
					// Every pick writes to the same path, so a new pick overwrites the previous
					// copy.
					String dstPath = Environment.getExternalStorageDirectory().getPath() + "/" + tempFileName;
					boolean isCopied = false;		// 利用するのためファイルがコピーされたか。
					InputStream inputStream = null;
					FileOutputStream outputStream = null;
					try{
						inputStream = getAssets().open(presetFolder + "/" + fname);
						File outFile = new File(dstPath);
						if(!outFile.exists()) {
							outFile.createNewFile();
						}
						
						outputStream = new FileOutputStream(outFile);
			            byte[] buffer = new byte[1024];
			            int len;
			            // read returns -1 at end of stream, which ends the loop.
			            while ((len = inputStream.read(buffer)) >= 0) {
			            	outputStream.write(buffer, 0, len);
			            }
			            outputStream.close();
			            inputStream.close();
			            
			            isCopied = true;
		            
					}catch(IOException exp) {
						exp.printStackTrace();
					}finally {
						// Closing again in finally covers the failure path; an error from a
						// repeated close is ignored.
						try { if(outputStream != null) outputStream.close(); } catch(IOException ignored) {}
						try { if(inputStream != null) inputStream.close(); } catch(IOException ignored) {}
					}
					// The result is set only when the whole copy has finished.
					if(isCopied) {
						// 成功していたら、pathを設定
						uri = Uri.parse("file://" + dstPath); 

				        Intent intent = new Intent();
				        intent.setData(uri);
				        setResult(RESULT_OK, intent);
					}
				}
				// finish runs on every tap, with or without a result.
				finish();	
			}});
	}


	
	//----------------------------------------------------------------------
	//
	// データの準備
	//
	//----------------------------------------------------------------------
	private class PresetAdapter extends BaseAdapter {

		private String presetDir = null;		// プリセットが置かれたAssetの配下のディレクトリ。
		
		private final LayoutInflater inflater;
		private String[] presetNames = null;
		
	    public PresetAdapter(Context context) {
	    	
			WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			
			presetDir = presetFolder;
									
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    	
	    	

			
            AssetManager assets = CropPresetPickerActivity.this.getResources().getAssets();
            
            presetNames = null;
            try {
                // If listing fails, presetNames stays null and getCount reports 0, which makes
                // onCreate finish.
                presetNames = assets.list(presetDir);
            } catch (IOException e) {
                e.printStackTrace();            
            }            

			
            
	   
	    
	    
	        
	    }
	   
	    @Override
	    public int getCount() {
	    	
	        return presetNames != null ? presetNames.length : 0;
	    }
	   
	    @Override
	    public Object getItem(int position) {
	    	// An out-of-range position or a missing list gives null, which the click handler
	    	// treats as no selection.
	    	return presetNames != null && position < presetNames.length ? presetNames[position] : null;
	    }
	   
	    @Override
	    public long getItemId(int position) {
	        // Item IDs are simply the positions.
	        return position;
	    }
	   
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// サムネイルを取得し、位置合わせしてImageViewに設定する。


	    	if ( convertView == null) {
	    		convertView = inflater.inflate(R.layout.preference_preset_bg_picker, parent, false);
	        }


	        ImageView imageView = (ImageView) convertView;  
	        imageView.setPadding(8, 8, 8, 8);
	        imageView.setAdjustViewBounds(true);

			Resources res = CropPresetPickerActivity.this.getResources();
			final int itemHeight = (int)( res.getDimension(android.R.dimen.app_icon_size) * 3 );
			final int itemWidth = (int)( res.getDimension(android.R.dimen.app_icon_size) * 3 );
			
			Display dispDevice = ((WindowManager)CropPresetPickerActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			final int screenWidth = dispDevice.getWidth();
			final int screenHeight = dispDevice.getHeight();

			// Recomputes the same column count as onCreate.
			final int columnNum = (int)Math.floor(screenWidth / Math.min(itemHeight, itemWidth));
			
	        
	        // セルの一辺の長さ
	        final int h = Math.min(screenWidth,screenHeight) / columnNum;
	        // h is the cell side, the shorter screen side divided by the column count: 1080x1920
	        // with 2 columns gives 540, then p is 54 and the view is laid out at 486x486.
	        imageView.setMaxHeight(h);
	        imageView.setMaxWidth(h);
	        int p = h / 10;
	        imageView.setLayoutParams(new AbsListView.LayoutParams(h - p, h - p));	        	
	        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);	        

	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        
            // The folder is listed again on each call, so list[position] matches presetNames only
            // while both listings return the same order.
            AssetManager assets = CropPresetPickerActivity.this.getResources().getAssets();
            String[] list = null;
            
            try {
                list = assets.list(presetDir);
            } catch (IOException e) {
                e.printStackTrace();            
            }            
            
  	        
	        
	        
	        try {
		        String imgName = list != null && position < list.length ? presetDir + "/" + list[position] : null;
		        InputStream is = null;
		        
		        

		        
		        if(imgName != null) {
			    	

	            	is = assets.open(imgName);
	            	
			    	
		        	
	            	// The first decode reads only the image size into outWidth and outHeight,
	            	// without allocating pixels.
	            	options.inJustDecodeBounds = true;
		        	BitmapFactory.decodeStream(is, null, options);
		        	try {
		        		// Rewinds the stream so the second decode starts at the beginning; a reset
		        		// failure is ignored.
		        		is.reset();
		        	}catch(IOException exp) {
		        		
		        	}
		        	
		        	// The sample factor for each axis is the integer size over h plus one, and the
		        	// larger one is used; a 1920x1080 asset with h 540 gives 4 and 3, so it
		        	// decodes at 4, about 480x270.
		        	int xras = (int)(options.outWidth / h + 1);
		        	int yras = (int)(options.outHeight / h + 1);
	        		
	                int resize = Math.max(xras, yras);
	                options.inJustDecodeBounds = false;
	                options.inSampleSize = resize;
	                Bitmap thumb = BitmapFactory.decodeStream(is, null, options);

	                imageView.setImageBitmap(thumb);
	            	
	        	

	            	
		        		// The stream is closed only on this success path.
		        		is.close();
		        		
		        }
	        }catch(IOException exp) {
	 
	            // Any IOException is logged and the cell is returned without a new image.
	            Log.e("Demo settings", exp.getMessage());
	        }
	        
	        // convertView is the inflated or recycled ImageView, now carrying the thumbnail and
	        // cell size.
	        return convertView;
	    }
	   
	    

	}	
	
}
