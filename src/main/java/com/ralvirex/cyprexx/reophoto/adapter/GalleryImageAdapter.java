/*
 * Shows a grid of stored photos, decoding each photo file into a downsampled thumbnail off the UI
 * thread. When the grid is not a single task's album, each photo's task name is shown over it.
 * getView chooses the image source: an existing file goes through loadBitmap, while a missing file
 * or a null path gets a static icon. loadBitmap shows a cached thumbnail, or attaches a
 * placeholder AsyncDrawable that points weakly at a new DisplayPhotoOperation, cancelling any job
 * the reused cell held for another photo. Thumbnails are cached by photo id. A static id list,
 * shared by every instance, keeps a second decode from starting for an id that is already loading.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.TMOperation;
import com.ralvirex.cyprexx.util.FontHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryImageAdapter extends BaseAdapter {

	private Activity context;
    private List<Photo> photos;
    private TMApplication app;
    /**
     * When true the grid shows one task's photos, so the task-name label stays hidden.
     */
    private boolean taskAlbum;
    private LruCache<String, Bitmap> mMemoryCache;


	
	
    public GalleryImageAdapter(TMApplication app, Activity context, List<Photo> photos, boolean taskAlbum) {
		super();
		this.context = context;
        this.photos = photos;
        this.taskAlbum = taskAlbum;
        this.app = app;
        // The id list is static, so building a new adapter discards the in-flight markers left by
        // any earlier adapter.
        IdHandler.ids.clear();
        
        final int memClass = ((ActivityManager) context.getSystemService( 
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // A quarter of the per-app heap in bytes; a memory class of 32 gives 8,388,608.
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
		return photos.size();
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
		ViewHolder holder;
        // The holder is stored as the cell's tag on first inflation, so reused cells skip the view
        // lookups.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.ig_grid_item, parent,
            		false);
            holder = new ViewHolder();
            holder.imageView = (ImageView)convertView.findViewById(R.id.gridItem);
            holder.tv = (TextView)convertView.findViewById(R.id.igTaskName);
            convertView.setTag(holder);
        }else
        	holder = (ViewHolder) convertView.getTag();
        
        Photo photo = photos.get(position);
        
        
        
        // The label shows only for a photo with a task in the all-photos grid. Setting GONE
        // otherwise also clears a label left on a reused cell.
        if(photo.getTask()!=null&&!taskAlbum){
        	holder.tv.setVisibility(View.VISIBLE);
            holder.tv.setText(photo.getTask().getName());
        	holder.tv.setTypeface(FontHelper.getInstance(context).getRobotoMedium());
        	holder.tv.bringToFront();
        }else{
        	holder.tv.setVisibility(View.GONE);
        }
        
        	// A local file that exists is decoded. If the file is gone, the web icon shows when
        	// the photo has a server id and the broken icon shows otherwise. A null path always
        	// shows the web icon.
        	if(photo.getPath()!=null){
                File f = new File(photo.getPath());
        		if(f.exists()){
        			loadBitmap(photo.getId(), f.getPath(), convertView);
        		}else{
        	        if(photo.getServerId()!=TMApplication.NOSERVERID){
        	        	holder.imageView.setImageResource(R.drawable.photo_web_ic);
        	        }else{
                        holder.imageView.setImageResource(R.drawable.photo_broken_ic);
        	        }
        		}
        	}else{
        		holder.imageView.setImageResource(R.drawable.photo_web_ic);
        	}
	
		return convertView;
	}
	
	  /**
	   * resId is the photo id, so the cache key belongs to the photo itself rather than to its
	   * position in the grid.
	   */
	  public void loadBitmap(int resId,String photoPath, View view){ 

	        Resources res = app.getResources();
	        Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(res,R.drawable.photo_ic);
	    	final ImageView imageView = (ImageView)view.findViewById(R.id.gridItem);
	    
	       final String imageKey = String.valueOf(resId);
	    	
	       final Bitmap bitmap = getBitmapFromMemCache(imageKey);
	       if (bitmap != null) {
	           imageView.setImageBitmap(bitmap);
	       } else {
	        if(cancelPotentialWork(resId,imageView)){
			 final DisplayPhotoOperation dpo= new DisplayPhotoOperation( 
	         app, photoPath, view);
	         
	         final AsyncDrawable asyncDrawable = new AsyncDrawable(res,mPlaceHolderBitmap,dpo);
	    	 imageView.setImageDrawable(asyncDrawable);
	    	 boolean go = true;
	    	 // Scans the shared list in order. If a decode for this id is already running, this
	    	 // call still attaches the placeholder but starts no second operation.
	    	 for(int i : IdHandler.ids){
	    		 if(i==resId){
	    			 go=false;
	    		 }
	    	 }
	    	 if(go){	    		 
	    		 // The id is recorded before execute and removed in onPostExecute or onCancelled,
	    		 // so the list holds the ids whose decode is queued or running.
	    		 IdHandler.ids.add(resId);
	    		 // Set now, not only when the decode starts, so a queued operation is known by its
	    		 // photo and its id can be released if it is cancelled.
	    		 dpo.data = resId;
                 dpo.execute(resId);
	    	 }
	        }
	       }
	    }
	  
	  /**
	   * Returns true when no job is attached to imageView, or when the attached job is for another
	   * photo id and has just been cancelled. Returns false when the attached job already loads
	   * this id.
	   */
	  public static boolean cancelPotentialWork(int data,ImageView imageView){
		  
		  boolean cancelWork = true;
		  final DisplayPhotoOperation dpo = getDPOperation(imageView);
		  
		  if(dpo!=null){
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
	   * Returns null for a null view, for a drawable that is not an AsyncDrawable, or when the
	   * operation has been collected.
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
	   * Placeholder that records, through a weak reference, the operation loading into its view.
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
	     * The first bitmap stored under a key wins, and null bitmaps are skipped.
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
	   * Decodes one photo file into a thumbnail and releases its id from the shared list when
	   * done.
	   */
	  public class DisplayPhotoOperation extends TMOperation<Integer, Void, Bitmap> {

	        View view;
				private String photoPath;
				/**
				 * The photo id, used as the cache key, for matching in cancelPotentialWork, and
				 * for releasing the id from IdHandler.ids.
				 */
				public int data=0;
				/**
				 * Weak reference to the target view, so a recycled view can be collected.
				 */
				private final WeakReference<ImageView> imageViewReference;

				public DisplayPhotoOperation(TMApplication app, String photoPath, View view) {
					super(app);
					this.photoPath = photoPath;
					ImageView imageView = (ImageView)view.findViewById(R.id.gridItem);
					this.view = view;
					
					imageViewReference = new WeakReference<ImageView>(imageView);
	            	
				}

				@Override
				protected  Bitmap doInBackground(Integer... params) {

						Bitmap bitmap=null;
						this.data=params[0];
						
						// Makes up to five attempts on OutOfMemoryError. After that it returns the
						// broken-photo icon, which is not cached.
						for(int i=0; i<5; i++)
						{
							try{
								//Decode a downsampled thumbnail
								BitmapFactory.Options bmo = new BitmapFactory.Options();
								// Takes one pixel in eight per side, so a 4000x3000 file decodes
								// to 500x375. Unlike the byte-array gallery, no rotation is
								// applied.
								bmo.inSampleSize = 8;
								
								bitmap = BitmapFactory.decodeFile(photoPath, bmo);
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
						// Draws only when the view is alive and still points at this job, so a
						// reused cell never gets a stale photo.
						DisplayPhotoOperation dpo = GalleryImageAdapter.getDPOperation(imageView);

						  if(this==dpo&&imageView!=null){
						       imageView.setImageBitmap(bitmap);
						       // Keeps the task-name label drawn above the image.
						       view.findViewById(R.id.igTaskName).bringToFront();
					     }
					}
			    	// Integer.valueOf makes this remove by value; remove(int) would treat data as
			    	// an index. This runs whether or not a bitmap was drawn.
			    	IdHandler.ids.remove(Integer.valueOf(data));
				}

				/**
				 * A cancelled decode skips onPostExecute, so its id is released here.
				 */
				@Override
				protected void onCancelled() {
					IdHandler.ids.remove(Integer.valueOf(data));
				}

	        
	    }
	
	    /**
	     * Caches a cell's image and label views; it is stored as the cell's tag.
	     */
	    private static class ViewHolder{
	    	ImageView imageView;
	    	TextView tv;
	    }
	    
	    /**
	     * Ids of photos whose decode is queued or running, shared by every adapter instance.
	     */
	    private static class IdHandler{
	    	static ArrayList<Integer> ids = new ArrayList<Integer>();
	    }
}
