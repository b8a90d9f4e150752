package com.ralvirex.cyprexx.reophoto.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.util.FontHelper;

import java.util.List;

/**
 * List adapter for a task's notes. A note not yet sent to the server (server id -1) shows a
 * delete control; deleting removes it from the database and from the caller's list.
 */
public class NoteAdapter extends BaseAdapter {

	private TMApplication app;
	private Context context;
	private List<Note> notes;
	private int[] colors = new int[] { 0xffeeeeee, Color.WHITE };

	public NoteAdapter(TMApplication app, Context context, List<Note> notes) {
		super();
		this.app = app;
		this.context = context;
		this.notes = notes;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.note_item, parent, false);
		}

		final Note note = notes.get(position);

		TextView text = (TextView) convertView.findViewById(R.id.niTxt);
		text.setText(note.getMessage());
		text.setTypeface(FontHelper.getInstance(context).getRobotoRegular());

		View delete = convertView.findViewById(R.id.niDelete);
		if (note.getServerId() == -1) {
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDialog(note);
				}
			});
		} else {
			delete.setVisibility(View.GONE);
		}

		convertView.setBackgroundColor(colors[position % colors.length]);

		return convertView;
	}

	private void deleteDialog(final Note note) {
		new AlertDialog.Builder(context).setTitle("Delete Note")
				.setMessage("Are you sure you want to delete this note?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						app.getNoteManager().deleteNote(note);
						notes.remove(note);
						notifyDataSetChanged();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).create().show();
	}
}
