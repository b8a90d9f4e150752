/*
 * Shows a grid of photos held as in-memory byte arrays, decoding each cell off the UI thread into
 * a small, upright thumbnail. getView inflates or reuses a cell, passes its bytes to loadBitmap,
 * and marks selected items by background color. loadBitmap shows a cached thumbnail when there is
 * one. Otherwise it puts a placeholder AsyncDrawable on the cell, which points weakly at a new
 * DisplayPhotoOperation, and then runs that operation. The drawable links a cell to its job: a
 * reused cell's old job is cancelled, and a finished job draws only if the cell still points at
 * it.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.ImageDataHolder;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.TMOperation;

import java.lang.ref.WeakReference;
import java.util.List;

public class CameraGalleryAdapter extends BaseAdapter {

	private Activity context;
    private List<ImageDataHolder> byteArray;
    private TMApplication app;
    private LruCache<String, Bitmap> mMemoryCache;

	
	
    public CameraGalleryAdapter(TMApplication app, Activity context, List<ImageDataHolder> byteArray) {
		super();
		this.context = context;
        this.byteArray = byteArray;
        this.app = app;
        
        // getMemoryClass is in megabytes, so the cache gets a quarter of the per-app heap, counted
        // in bytes. A memory class of 64 gives 1024*1024*64/4 = 16,777,216 bytes.
        final int memClass = ((ActivityManager) context.getSystemService( 
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        final int cacheSize = 1024 * 1024 * memClass / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

	}

	@Override
	public int getCount() {
		return byteArray.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
		
        if(convertView==null){
            convertView = inflater.inflate(R.layout.cg_grid_item, parent,
            		false);

        }
        
        // The bytes are passed on every call, but loadBitmap decodes them only when the position
        // is not cached and is not already loading into this cell.
        byte[] photoData = byteArray.get(position).getImageData();
        
        loadBitmap(position, photoData, convertView);
	
        // The background is set again on every call because a reused cell keeps the color of the
        // item it last showed; unselected items get opaque white.
        if(byteArray.get(position).isSelected())
        	convertView.setBackgroundColor(0xffcc0022);
        else
        	convertView.setBackgroundColor(0xffffffff);
		
		return convertView;
	}
	
	  /**
	   * resId is the list position. Its decimal string is the cache key, so a cached thumbnail
	   * belongs to an index and is shown for whatever item sits there.
	   */
	  public void loadBitmap(int resId,byte[] imageData, View view){ 

	        Resources res = app.getResources();
	        // The placeholder is decoded from resources on every call, even when the cache check
	        // below succeeds.
	        Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(res,R.drawable.photo_ic);
	    	final ImageView imageView = (ImageView)view.findViewById(R.id.gridItem);
	    
	       final String imageKey = String.valueOf(resId);
	    	
	       final Bitmap bitmap = getBitmapFromMemCache(imageKey);
	       if (bitmap != null) {
	           imageView.setImageBitmap(bitmap);
	       } else {
	        // A new decode starts only when the cell has no job, or has a job for another
	        // position, which is cancelled here. A job already loading this same position is left
	        // running.
	        if(cancelPotentialWork(resId,imageView)){
			 final DisplayPhotoOperation dpo= new DisplayPhotoOperation( 
	         app, imageData, view);
	         
	         final AsyncDrawable asyncDrawable = new AsyncDrawable(res,mPlaceHolderBitmap,dpo);
	    	 imageView.setImageDrawable(asyncDrawable);
	    	 // Set now, not only when the decode starts, so a queued operation is known by its
	    	 // position.
	    	 dpo.data = resId;
             dpo.execute(resId);
	        }
	       }
	    }
	  
	  /**
	   * Returns true when the caller should start a new load: either no job is attached to
	   * imageView, or the attached job is for another position and has just been cancelled with
	   * interruption. Returns false when the attached job already loads position data. For
	   * example, a cell reused from position 3 for position 10 cancels the job for 3 and returns
	   * true.
	   */
	  public static boolean cancelPotentialWork(int data,ImageView imageView){
		  
		  boolean cancelWork = true;
		  final DisplayPhotoOperation dpo = getDPOperation(imageView);
		  
		  if(dpo!=null){
			  // data is set before the operation is queued, so one that has not started yet
			  // reports its own position too.
			  final int bitmapData = dpo.data;
			  if(bitmapData!=data){
				  dpo.cancel(true);
			  }else{
				  cancelWork= false;
			  }
		  }
		  return cancelWork;
	  }
	  
	  /**
	   * Returns null when the view is null, when its drawable is not an AsyncDrawable (for example
	   * a finished thumbnail), or when the operation has been garbage-collected.
	   */
	  private static DisplayPhotoOperation getDPOperation(ImageView imageView){
		  if(imageView!=null){
			  final Drawable drawable = imageView.getDrawable();
			  if(drawable instanceof AsyncDrawable){
				  final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
				  return asyncDrawable.getDPOeration();
			  }
		  }
		  return null;
	  }
	  
	  /**
	   * Placeholder drawable that also records which operation is loading into its view. The weak
	   * reference keeps the view from holding a finished or cancelled job alive.
	   */
	  public class AsyncDrawable extends BitmapDrawable{
		  private final WeakReference<DisplayPhotoOperation> dpoReference;
		  
		  public AsyncDrawable(Resources res, Bitmap bitmap,
					DisplayPhotoOperation bpo) {
				super(res, bitmap);
				
				dpoReference = new WeakReference<DisplayPhotoOperation>(bpo);
			}
		  
		  public DisplayPhotoOperation getDPOeration(){
			  return dpoReference.get();
		  }
		  
	  }
   
 	
	  
	    /**
	     * The first bitmap stored under a key is kept and later puts for that key are ignored; a
	     * null bitmap is never stored.
	     */
	    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	        if (getBitmapFromMemCache(key) == null) {
	        	if(bitmap!=null)
	            mMemoryCache.put(key, bitmap);
	        }
	    }

	    public Bitmap getBitmapFromMemCache(String key) {
	        return mMemoryCache.get(key);
	    }
	  
	  /**
	   * Decodes one thumbnail in the background. It knows its cell by position and holds the
	   * ImageView to draw into only weakly.
	   */
	  public class DisplayPhotoOperation extends TMOperation<Integer, Void, Bitmap> {

	        View view;
				private byte[] photoData;
				/**
				 * The position this job loads, which cancelPotentialWork compares. loadBitmap sets
				 * it before execute, and it is set again from params[0].
				 */
				public int data=0;
				/**
				 * Weak reference to the target view, so a recycled view can be collected.
				 */
				private final WeakReference<ImageView> imageViewReference;

				public DisplayPhotoOperation(TMApplication app, byte[] photoData, View view) {
					super(app);
					this.photoData = photoData;
					ImageView imageView = (ImageView)view.findViewById(R.id.gridItem);
					this.view = view;
					
					imageViewReference = new WeakReference<ImageView>(imageView);
	            	
				}

				@Override
				protected  Bitmap doInBackground(Integer... params) {

						Bitmap bitmap=null;
						this.data=params[0];
						
						// Makes up to five attempts, logging each OutOfMemoryError and decoding
						// again. After five failures it returns the broken-photo icon, which is
						// not cached.
						for(int i=0; i<5; i++)
						{
							try{
								//Decode a downsampled thumbnail and rotate it upright
								BitmapFactory.Options bmo = new BitmapFactory.Options();
								// Keeps every eighth pixel in each direction, so a 3264x2448 photo
								// decodes to 408x306 and uses about 1/64 of the memory.
								bmo.inSampleSize = 8;
								bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, bmo);
								Matrix matrix = new Matrix();
								matrix.setRotate(90);
								// Rotating by 90 degrees swaps width and height, so 408x306
								// becomes 306x408. The rotated copy is the one that is cached and
								// returned.
								bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						    	addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
								
								return bitmap;
							} catch(OutOfMemoryError e){
								e.printStackTrace();
							}
						}
						return BitmapFactory.decodeResource(view.getResources(), R.drawable.photo_broken_ic);

				     
				 
				}
				
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (isCancelled()) {
						bitmap = null;
					}
					if(imageViewReference!=null&&bitmap!=null){
					  ImageView imageView = imageViewReference.get();
						// Draws only if the view is still alive and its drawable still points at
						// this job. A cell reused for another position holds a newer
						// AsyncDrawable, so a late result for the old position is not shown there.
						DisplayPhotoOperation dpo = CameraGalleryAdapter.getDPOperation(imageView);

						  if(this==dpo&&imageView!=null){
						       imageView.setImageBitmap(bitmap);
					     }
					}
				}

	        
	    }
	
}
