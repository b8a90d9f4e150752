/*
 * Maps ExpandListGroup objects onto an expandable list: group rows show the group name in bold,
 * child rows show each note's message in the note_item layout. Counts and items are read live from
 * the groups and their item lists on every call, so each group needs a non-null item list. Ids are
 * plain positions and hasStableIds is false; children are display only.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.classes.ExpandListGroup;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.util.FontHelper;

import java.util.ArrayList;

/**
 * Expandable list of notes: one header per group (the job, then each task) with the group's notes
 * under it. The groups list is the caller's own, so refilling it and notifying updates the view.
 */
public class NoteGalleryAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<ExpandListGroup> groups;
	private int[] colors = new int[] { 0xffeeeeee, Color.WHITE };

	public NoteGalleryAdapter(Context context, ArrayList<ExpandListGroup> groups) {
		super();
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose items were never set returns null from getItems, so this throws
		// NullPointerException.
		return groups.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in every group, so a child id is unique only together with its
		// group position.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			// Headers use their own layout; isExpanded is not read, so an open and a closed group
			// look the same.
			convertView = inflater.inflate(R.layout.ng_note_header_item, parent, false);
		}

		TextView header = (TextView) convertView.findViewById(R.id.ngHeader);
		header.setText(groups.get(groupPosition).getName());
		header.setTypeface(FontHelper.getInstance(context).getRobotoBold());

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.note_item, parent, false);
		}

		Note note = groups.get(groupPosition).getItems().get(childPosition);

		TextView text = (TextView) convertView.findViewById(R.id.niTxt);
		text.setText(note.getMessage());
		text.setTypeface(FontHelper.getInstance(context).getRobotoRegular());

		// Shading follows childPosition, so it restarts under each header: the first note of every
		// group is grey.
		convertView.setBackgroundColor(colors[childPosition % colors.length]);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Tapping a note does nothing.
		return false;
	}
}
