/*
 * Shows the app's current photo with its photo notes, and offers rename and delete for photos not
 * yet synced. onStart leaves when no photo is selected. Otherwise it copies the photo into a field
 * and builds the UI, which starts the loading animation and decodes the image in LoadBitmap off
 * the main thread before handing it to the preview view. Picking a note in the grid draws it onto
 * the preview, and buttons for features outside the user's tier are greyed out. Backing out or
 * deleting clears the app's current photo.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.PhotoNoteAdapter;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.view.PhotoDetailsView;
import com.ralvirex.cyprexx.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends TMActivity {

	PhotoDetailsView pictureView;
	Photo photo;
	List<PhotoNote> photoNotes = new ArrayList<PhotoNote>();
	GridView gv;
	private final String TAG = "Photo View";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pv_photo_view);

	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if(this.getApp().getCurrentPhoto() == null){
			finish();
		}else{
			loadCurrentPhoto();
			this.setUpUi();
		}
	}
	
	private void setUpUi() {

	    // The same list object goes to the grid adapter and is indexed by the click listener, so a
	    // grid position maps directly onto it.
	    photoNotes = this.getApp().getPhotoNoteManager().getAllPhotoNotesForPhoto(photo);

	    pictureView = (PhotoDetailsView) findViewById(R.id.pvPreview);
	    startLoadAnim();
	    new LoadBitmap().execute();
	    ((TextView) this.findViewById(R.id.pvHeaderTxt)).setText(photo
	    		.getFilename());
	    gv = (GridView) this.findViewById(R.id.pvGridView);
	    gv.setAdapter(new PhotoNoteAdapter(this, photoNotes));
	    gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
	    	public void onItemClick(AdapterView<?> parent,
	    			View view, int position, long id) {

	    		pictureView.drawPhotoNote(photoNotes.get(position));

	    	}
	    });

    // Only the text colour changes and the buttons stay enabled; renamePhotoBtn repeats the isLite
    // check itself.
    if(!this.getApp().isPro()){
      ((Button)this.findViewById(R.id.pvAddNoteBtn)).setTextColor(Color.parseColor("#777777"));
    }
    if(!this.getApp().isLite()){
      ((Button)this.findViewById(R.id.pvRenameBtn)).setTextColor(Color.parseColor("#777777"));
    }

  }

  /**
   * sets the current photo to the application's current photo
   * 
   */
  private void loadCurrentPhoto() {
    photo = this.getApp().getCurrentPhoto();
  }

  public void pressPreview(View v) {

    this.pictureView.clearScreen();
  }

  @Override
  public void loadAnimation(){
  	//not used
  }
  
  /**
   * Picks a bitmap source in this order: a local file that exists, then the photo's URL if the
   * network is up, otherwise a broken-photo placeholder. toastStatus records why the placeholder
   * was used, 1 when there is no URL and 2 when there is no network, so onPostExecute can report
   * it.
   */
  public class LoadBitmap extends AsyncTask<Void, Void, Bitmap>{
  	private int toastStatus = 0;
  
      @Override
      protected void onPreExecute() {

      }
      
      @Override
      protected Bitmap doInBackground(Void... objects) {
      	
        Bitmap rtn = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
  		// Reads the current photo again on the worker thread, overwriting the field that
  		// loadCurrentPhoto set.
  		photo = PhotoViewActivity.this.getApp().getCurrentPhoto();
        // A sample size of 2 halves each dimension, so a 4000x3000 file decodes to 2000x1500, a
        // quarter of the pixels. This applies to local files only, not to downloads.
        options.inSampleSize = 2;
        boolean finished = false;
  			int count  = 0;   			
  			// Up to five attempts are made, and only an OutOfMemoryError causes another. Any pass
  			// that completes sets finished, including one where photo is null.
  			while (count < 5 && !finished) {
  				try {
  					if(photo!=null){
  						if (photo.getPath() != null) {
  							File file = new File(photo.getPath());
  							if (file.exists()) {
  							  rtn = BitmapFactory.decodeFile(file.getPath(), options);
  							} else {
  								if (photo.getUrl() != null) {
  									if(Util.isNetworkAvailable(PhotoViewActivity.this)){
  										Log.d(TAG, "1");
  										rtn = Util.getBitmapFromURL(photo.getUrl(), PhotoViewActivity.this.getApp().getAuthHeader());
  									}else{
  										Log.d(TAG, "2");
  										rtn = BitmapFactory.decodeResource(getResources(), R.drawable.photo_broken_large_ic);
  										toastStatus = 2;
  									}
  								} else {
  									Log.d(TAG, "3");
  									rtn = BitmapFactory.decodeResource(getResources(), R.drawable.photo_broken_large_ic);
  									toastStatus = 1;
  								}
  							}
  						} else {
  							if (photo.getUrl() != null) {
  								if(Util.isNetworkAvailable(PhotoViewActivity.this)){
  									Log.d(TAG, "4");
  									rtn = Util.getBitmapFromURL(photo.getUrl(), PhotoViewActivity.this.getApp().getAuthHeader());
  								}else{
  									Log.d(TAG, "5");
  									rtn = BitmapFactory.decodeResource(getResources(), R.drawable.photo_broken_large_ic);
  									toastStatus = 2;
  								}
  							} else {
  								Log.d(TAG, "6");
  								rtn = BitmapFactory.decodeResource(getResources(), R.drawable.photo_broken_large_ic);
  								toastStatus = 1;
  							}
  						}
  					}
  					finished = true;
  				} catch (OutOfMemoryError e) {
  				  e.printStackTrace();
  					// After the fifth failure the loop ends with no bitmap, and the fallback below
  					// applies.
  					count++;
  				}
  			}
  			// Covers a null photo, exhausted retries and a decode or download that returned null,
  			// so these cases also show the placeholder.
  			if (rtn == null) {
  					rtn = BitmapFactory.decodeResource(getResources(), R.drawable.photo_broken_large_ic);
  			}
        
        return rtn;
      }

  		@Override
  		protected void onPostExecute(Bitmap bitmap) {
  			
  			if(bitmap!=null){
  			
  				 pictureView.setBitmap(bitmap);
  			}
  			// Status 1 is shown as "file corrupt" and 2 as "internet unavailable"; 0 shows no
  			// toast, including in the fallback cases above.
  			if(toastStatus == 1){
  				
  				Toast.makeText(PhotoViewActivity.this, "file corrupt", Toast.LENGTH_LONG).show();
  				 
  			}else if(toastStatus == 2){
  				Toast.makeText(PhotoViewActivity.this, "internet unavailable", Toast.LENGTH_LONG).show();
  			}
  			 // Stops the animation started in setUpUi whatever the outcome.
  			 stopLoadAnim();
  		}


}

  /**
   * Opens JohnMaddenActivity only for pro users; others get the no-access dialog.
   */
  public void toJohnMadden(View v) {
	  if(this.getApp().isPro()){
	    Intent i = new Intent(this, JohnMaddenActivity.class);
	    this.startActivity(i);
	  } else {
      
	    showNoAccessDialog();
	  }
  }

  /**
   * called from delete photo button on UI
   * 
   * @param v - the button view passed in
   */
  public void deletePhotoBtn(View v) {

	 // Only photos still carrying NOSERVERID, which the toast below treats as unsynced, can be
	 // deleted. The check reads the app's current photo, while the dialog deletes the photo field.
	 if(this.getApp().getCurrentPhoto().getServerId() == TMApplication.NOSERVERID){ 
    new AlertDialog.Builder(this).setTitle("Delete Photo")
        .setMessage("Are you sure you want to delete this photo? All Photo Notes will be deleted as well.")
        .setPositiveButton("Delete Photo", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            deletePhoto(photo);
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {

          }
        }).create().show();
	 }else {
		  Toast.makeText(this, "photo cannot be deleted once synced.", Toast.LENGTH_SHORT).show();
	  }
  }

  /**
   * called when rename button is pressed
   * 
   * @param v - the rename button view
   */
  public void renamePhotoBtn(View v) {
  	if(this.getApp().isLite()){
  	
  		// Same unsynced rule as delete. The dialog cannot be cancelled and offers only Ok, which
  		// rejects an empty name with a toast and otherwise saves the new name and retitles the
  		// header.
  		if(this.getApp().getCurrentPhoto().getServerId() == TMApplication.NOSERVERID){
		    final EditText input = new EditText(this);
		    
		    new AlertDialog.Builder(this).setTitle("Rename Photo")
		        .setMessage("Enter a New Filename").setView(input).setCancelable(false)
		        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		            String filename = input.getText().toString();
		            if (!filename.isEmpty()) {
		              photo.setFilename(filename);
		              getApp().getPhotoManager().updatePhoto(photo);
		              ((TextView) findViewById(R.id.pvHeaderTxt)).setText(filename);
		            } else {
		              Toast.makeText(PhotoViewActivity.this, "filename cannot be empty",
		                  Toast.LENGTH_SHORT).show();
		            }
		          }
		        }).create().show();
  		} else {
			  Toast.makeText(this, "photo cannot be renamed once synced", Toast.LENGTH_SHORT).show();
		  }
  	}else{
  		showNoAccessDialog();
  	}
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean rtn;
    if(keyCode == KeyEvent.KEYCODE_BACK) {
      // Clearing the current photo before the default back handling means a later onStart of this
      // screen would find no photo and finish.
      this.getApp().clearCurrentPhoto();
      rtn = super.onKeyDown(keyCode, event);
    } else {
      rtn = super.onKeyDown(keyCode, event);
    }
    return rtn;
  }

  /**
   * deletes photo and closes this screen
   * 
   * @param photo - the photo to be deleted
   */
  private void deletePhoto(Photo photo) {
    // finish only schedules closing, so the deletion and clearing below still run in this call.
    this.finish();
    this.getApp().deletePhoto(photo);
    this.getApp().clearCurrentPhoto();

  }

}
