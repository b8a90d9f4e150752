package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.CameraGalleryAdapter;
import com.ralvirex.cyprexx.reophoto.model.ImageDataHolder;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.task.MultipleImageService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/***********************************************************************
 * This activity lets you select images in a grid view
 * and hands the selected ones to the image service.
 **********************************************************************/
public class CameraGalleryActivity extends Activity {
	
	/**
	 * Shared with the grid adapter. Selection is kept on the items themselves, not on the views.
	 */
	private List<ImageDataHolder> dataHolderList = new ArrayList<ImageDataHolder>();
	
	private GridView gv;
	
	private ProgressDialog pd;
	/**
	 * True means the next press of the select button selects everything. After onStart everything
	 * is selected, so this starts as false.
	 */
	private boolean selectAll = true;
			
	/**
	 * When the activity starts, this sets up the layout and progress dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.cg_camera_gallery);
        pd = new ProgressDialog(this);
	}
	
	/**
	 * After creating, we are now ready to set the view to the list of images.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		gv = (GridView) findViewById(R.id.cgGridView);
		
		gv.setAdapter(new CameraGalleryAdapter(getApp(),this,dataHolderList));
		
		// Catch the onClick to manage actual selection.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// Get selection status of the current item.
				ImageDataHolder idh = dataHolderList.get(position);
				
				// Un-select!
				if(idh.isSelected()) { 
					view.setBackgroundColor(Color.WHITE);
					idh.setSelected(false);
				}
				// Select.
				else {
					// Opaque red marks a selected item. Every selection path uses the same color.
					view.setBackgroundColor(0xffcc0022);
					idh.setSelected(true);
				}
			}
		});
		
		// Set button to select none.
		ImageButton btn = (ImageButton)findViewById(R.id.cgSelectBtn);
		btn.setImageResource(R.drawable.select_none_btn);
		// Select all by default.
		for(ImageDataHolder idh : dataHolderList) {
			idh.setSelected(true);
		}
		
		// Go through all grid views and color them RED.
		for(int i=0; i < dataHolderList.size(); i++) {
			// getChildAt returns only views currently attached to the grid. Positions with no view
			// return null and are skipped.
			if(gv.getChildAt(i) != null)
				gv.getChildAt(i).setBackgroundColor(0xffcc0022);
		}
		selectAll = false;
		
		findViewById(R.id.cgSelectBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(selectAll) {
					ImageButton btn = (ImageButton)findViewById(R.id.cgSelectBtn);
					btn.setImageResource(R.drawable.select_none_btn);
					// Select all.
					for(ImageDataHolder idh : dataHolderList) {
						idh.setSelected(true);
					}
					
					// Go through all grid views and color them RED.
					for(int i=0; i < dataHolderList.size(); i++) {
						if(gv.getChildAt(i) != null)
							gv.getChildAt(i).setBackgroundColor(0xffcc0022);
					}
					selectAll = false;
				}
				else {
					ImageButton btn = (ImageButton)findViewById(R.id.cgSelectBtn);
					btn.setImageResource(R.drawable.select_all_btn);
					// Deselect all.
					for(ImageDataHolder idh : dataHolderList) {
						idh.setSelected(false);
					}
					
					// Go through all grid views and color them white.
					for(int i=0; i < dataHolderList.size(); i++) {
						if(gv.getChildAt(i) != null)
							gv.getChildAt(i).setBackgroundColor(Color.WHITE);
					}
					selectAll = true;
				}
			}
		});
	}
	
	
	/**
	 * On click, the selected images are saved to temp files
	 * and passed along to the image service.
	 */
	public void doneBtn(View v) {
		new TempFileTask().execute();
	}

	public class TempFileTask extends AsyncTask<Void, Void, List<String>> {
		
		/**
		 * This is filled in doInBackground.
		 */
		List<ImageDataHolder> selected = new ArrayList<ImageDataHolder>();
		@Override
		protected void onPreExecute() {
			pd.setTitle("Saving temp files...");
			pd.show();
		}
		@Override
		protected List<String> doInBackground(Void... voids) {

			// List that will hold the filenames of the newly made temp files.
			List<String> filePaths = new ArrayList<String>();
			
			// Grab a list of selected idh's.
			for(ImageDataHolder idh : dataHolderList) {
				if(idh.isSelected()) {
					selected.add(idh);
				}
			}
			
			Log.d("CGA", "IDH number: " + selected.size());
			for(int i=0; i < selected.size(); i++) {
				String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				String dirPath = sdCardDir + File.separator + "REOPhoto" + File.separator + "Temp" + File.separator;
				File directory = new File(dirPath);
				if(!directory.exists()){
		        	directory.mkdirs();
		        }
				
				// Files are named tempFile0..n-1 by position in the selection, with no extension.
				// They overwrite the previous run's files in REOPhoto/Temp.
				String filename = dirPath + "tempFile" + i;
				File imageFile = new File(filename);
				if(imageFile.exists()) {
					imageFile.delete();
				}
				try {
					imageFile.createNewFile();
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
					try {
						bos.write(selected.get(i).getImageData());
						bos.flush();
					} finally {
						bos.close();
					}
					if(imageFile.exists()) {
						// Files that fail to write are left out. The result can be shorter than
						// the selection, but stays contiguous.
						filePaths.add(imageFile.getPath());
					}else {
						Log.d("CGA", filename + " not created.");
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("CGA", filename + " not created.");
				};
			}
			
			return filePaths;
		}

		
		
		@Override
		protected void onPostExecute(final List<String> filePaths) {
			// QC and bid jobs skip the status dialog and always use status 200.
			if(getApp().getCurrentJob().isQC() || getApp().getCurrentJob().isBid()) {
				startImageService(filePaths, TMApplication.BEFORE);
				return;
			}
			new AlertDialog.Builder(CameraGalleryActivity.this)
			.setTitle("Photo Status")
			.setMessage("Please select the type of photo")
			.setPositiveButton("Before",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startImageService(filePaths,TMApplication.BEFORE);
					}
			})
			.setNeutralButton("During",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startImageService(filePaths,TMApplication.DURING);
				}
			})
			.setNegativeButton("After",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startImageService(filePaths,TMApplication.AFTER);
					}
			})
			.create()
			.show();
		}
		
		private void startImageService(List<String> filePaths, int status) {
			// Pass the temp file paths to the image service and close this.
			Intent i = new Intent(CameraGalleryActivity.this,MultipleImageService.class);
			i.putExtra("status", status);
			// The service reads arraySize, then the extras byteData0 up to byteData(arraySize-1).
			// Each one holds a file path, not image bytes.
			i.putExtra("arraySize", filePaths.size());
			
			for(int k=0; k < filePaths.size(); k++) {
				Log.d("CGA", "filename: " + filePaths.get(k));
				i.putExtra("byteData" + k, filePaths.get(k));
			}
			
			Job currentJob = getApp().getCurrentJob();
			Task currentTask = getApp().getCurrentTask();
			
			i.putExtra("jobId", currentJob.getId());
			// taskId is left out entirely when there is no current task.
			if(currentTask != null) {
				i.putExtra("taskId", currentTask.getId());
			}
			startService(i);
			// Dismiss the progress dialog before finish so it does not outlive the activity's
			// window.
			if(pd.isShowing()) {
				pd.dismiss();
			}
			finish();
		}
		
	}
	private TMApplication getApp(){
		return ((TMApplication)getApplicationContext());
	}

}
