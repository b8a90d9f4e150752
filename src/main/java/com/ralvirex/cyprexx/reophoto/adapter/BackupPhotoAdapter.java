/*
 * Feeds a ListView with one row per path string from the caller's list. getView reuses a recycled
 * row or inflates backup_photo_item, then fills the icon, name and modified date from a File built
 * on the path, and shades rows alternately. Position doubles as the item id, so ids follow list
 * order, not the path.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.util.FontHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * List adapter for the backup folder browser. Each entry is an absolute path: a folder shows the
 * backup icon, a photo the photo icon, each with its name and last-modified date.
 */
public class BackupPhotoAdapter extends BaseAdapter {

	private Context context;
	private List<String> files;
	/**
	 * Alternating row backgrounds, indexed by position: even rows get the light grey, odd rows
	 * white.
	 */
	private int[] colors = new int[] { 0xffeeeeee, Color.WHITE };

	public BackupPhotoAdapter(Context context, List<String> files) {
		super();
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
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
			convertView = inflater.inflate(R.layout.backup_photo_item, parent, false);
		}

		// Built on each call, so isDirectory and lastModified read the file system at bind time; a
		// path that no longer exists gives false and 0, so the photo icon and the epoch as the
		// date.
		File file = new File(files.get(position));
		FontHelper fh = FontHelper.getInstance(context);

		ImageView icon = (ImageView) convertView.findViewById(R.id.bpIcon);
		icon.setImageResource(file.isDirectory() ? R.drawable.menu_back_up_ic : R.drawable.photo_ic);

		TextView name = (TextView) convertView.findViewById(R.id.bpFilename);
		name.setText(file.getName());
		name.setTypeface(fh.getRobotoMedium());

		TextView date = (TextView) convertView.findViewById(R.id.bpDate);
		// hh with a gives a 12-hour clock, so 14:05 shows as 02:05 PM; the pattern uses the
		// device's default locale and time zone.
		date.setText(new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date(file.lastModified())));
		date.setTypeface(fh.getRobotoLight());

		// position % 2 picks the color: row 0 grey, row 1 white, row 2 grey again.
		convertView.setBackgroundColor(colors[position % colors.length]);

		return convertView;
	}
}
