package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.view.JohnMaddenView;
import com.ralvirex.cyprexx.util.Util;

import java.io.File;

/**
 * Annotates the application's current photo. The user draws a box on the photo and gives it a
 * note; each note gets one of the four server colors, so a photo has at most one note per color.
 * The sliding menu lists the photo's notes by color: tapping a note shows its box, and a note can
 * be deleted or given another free color.
 */
public class JohnMaddenActivity extends TMActivity {

	/** The note colors, in menu order. The arrays below follow the same order. */
	private static final int[] COLORS = { TMApplication.REOBLUE, TMApplication.REOYELLOW,
			TMApplication.REOGREEN, TMApplication.REORED };
	private static final int[] ROWS = { R.id.blueNoteRow, R.id.yellowNoteRow, R.id.greenNoteRow,
			R.id.redNoteRow };
	private static final int[] TEXTS = { R.id.noteTxtBlue, R.id.noteTxtYellow, R.id.noteTxtGreen,
			R.id.noteTxtRed };
	private static final int[] DELETES = { R.id.deleteNoteBlue, R.id.deleteNoteYellow,
			R.id.deleteNoteGreen, R.id.deleteNoteRed };
	private static final int[] CHANGES = { R.id.changeColorBlue, R.id.changeColorYellow,
			R.id.changeColorGreen, R.id.changeColorRed };
	private static final int[] CHOICES = { R.id.ncdBlue, R.id.ncdYellow, R.id.ncdGreen, R.id.ncdRed };

	private Photo photo;
	/** The photo's note of each color, null where the color is free. */
	private PhotoNote[] notes = new PhotoNote[COLORS.length];
	private JohnMaddenView jmView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jm_john_madden);

		photo = getApp().getCurrentPhoto();
		jmView = (JohnMaddenView) findViewById(R.id.jmView);
		for (int i = 0; i < COLORS.length; i++) {
			notes[i] = getApp().getPhotoNoteManager().getPhotoNoteForPhotoWithColor(photo, COLORS[i]);
		}
		int free = freeColorIndex();
		if (free != -1) {
			jmView.setColor(COLORS[free]);
		}
		setUpMenu();
		new LoadBitmap().execute();
	}

	@Override
	protected void setBackMenu() {
		setBehindContentView(R.layout.jm_sliding_menu);
	}

	/**
	 * The photo's blue note, or null when it has none or the notes are not loaded yet.
	 */
	public PhotoNote getBlueNote() {
		return notes[0];
	}

	/**
	 * Called by the view when the user has drawn a box; the arguments are fractions of the view
	 * size. The box takes the first free color and is stored as a note once text is given.
	 */
	public void noteDialog(final float xRat, final float yRat, final float wRat, final float hRat) {
		final int index = freeColorIndex();
		if (index == -1) {
			Toast.makeText(this, "all four note colors are in use, delete a note to add another",
					Toast.LENGTH_LONG).show();
			jmView.clearScreen();
			return;
		}
		jmView.setColor(COLORS[index]);

		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle("Photo Note")
				.setMessage("Enter Note Message").setView(input)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						PhotoNote pn = new PhotoNote(input.getText().toString(), COLORS[index], xRat, yRat, wRat, hRat, photo);
						getApp().getPhotoNoteManager().addPhotoNote(pn);
						notes[index] = pn;
						setUpMenu();
						jmView.drawPhotoNote(pn);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						jmView.clearScreen();
					}
				}).create().show();
	}

	/**
	 * Closes the screen; notes are stored as soon as they are made.
	 */
	public void doneBtn(View v) {
		finish();
	}

	/**
	 * Index of the first color no note uses, or -1 when all four are used.
	 */
	private int freeColorIndex() {
		for (int i = 0; i < notes.length; i++) {
			if (notes[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shows one menu row per existing note, with its text and actions.
	 */
	private void setUpMenu() {
		for (int i = 0; i < COLORS.length; i++) {
			final int index = i;
			if (notes[i] == null) {
				findViewById(ROWS[i]).setVisibility(View.GONE);
				continue;
			}
			findViewById(ROWS[i]).setVisibility(View.VISIBLE);
			TextView text = (TextView) findViewById(TEXTS[i]);
			text.setText(notes[i].getNote());
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jmView.drawPhotoNote(notes[index]);
					closeMenu();
				}
			});
			findViewById(DELETES[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteNote(index);
				}
			});
			findViewById(CHANGES[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeColor(index);
				}
			});
		}
	}

	private void deleteNote(final int index) {
		new AlertDialog.Builder(this).setTitle("Delete Note")
				.setMessage("Are you sure you want to delete this note?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						getApp().getPhotoNoteManager().deletePhotoNote(notes[index]);
						notes[index] = null;
						jmView.clearScreen();
						setUpMenu();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).create().show();
	}

	/**
	 * Offers the colors no note uses; the chosen one replaces the note's color.
	 */
	private void changeColor(final int index) {
		View dialogView = getLayoutInflater().inflate(R.layout.new_color_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).create();
		for (int i = 0; i < COLORS.length; i++) {
			final int newIndex = i;
			View choice = dialogView.findViewById(CHOICES[i]);
			if (notes[i] != null) {
				choice.setVisibility(View.GONE);
			} else {
				choice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoNote pn = notes[index];
						pn.setColor(COLORS[newIndex]);
						getApp().getPhotoNoteManager().updatePhotoNote(pn);
						notes[newIndex] = pn;
						notes[index] = null;
						setUpMenu();
						jmView.drawPhotoNote(pn);
						dialog.dismiss();
						closeMenu();
					}
				});
			}
		}
		dialog.show();
	}

	/**
	 * Loads the photo from its file, or else from its URL; the broken-photo image stands in when
	 * neither gives a bitmap.
	 */
	private class LoadBitmap extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap rtn = null;
			if (photo.getPath() != null && new File(photo.getPath()).exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				rtn = BitmapFactory.decodeFile(photo.getPath(), options);
			} else if (photo.getUrl() != null && Util.isNetworkAvailable(JohnMaddenActivity.this)) {
				rtn = Util.getBitmapFromURL(photo.getUrl(), getApp().getAuthHeader());
			}
			if (rtn == null) {
				rtn = BitmapFactory.decodeResource(getResources(), R.drawable.photo_broken_large_ic);
			}
			return rtn;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			jmView.setBitmap(bitmap);
		}
	}
}
