/*
 * Binds each Note of the caller's list to a note_item row showing its message in Roboto Regular,
 * on alternating grey and white backgrounds. The list is held by reference, so changes to it show
 * after notifyDataSetChanged.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.content.Context;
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
 * List adapter for a task's notes.
 */
public class NoteAdapter extends BaseAdapter {

	private Context context;
	private List<Note> notes;
	private int[] colors = new int[] { 0xffeeeeee, Color.WHITE };

	public NoteAdapter(TMApplication app, Context context, List<Note> notes) {
		super();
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
		// A recycled row is refilled in full, text, font and background, so nothing from the note
		// it showed before stays.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.note_item, parent, false);
		}

		Note note = notes.get(position);

		TextView text = (TextView) convertView.findViewById(R.id.niTxt);
		text.setText(note.getMessage());
		text.setTypeface(FontHelper.getInstance(context).getRobotoRegular());

		// Even positions are grey and odd ones white, e.g. the third note is grey.
		convertView.setBackgroundColor(colors[position % colors.length]);

		return convertView;
	}
}
