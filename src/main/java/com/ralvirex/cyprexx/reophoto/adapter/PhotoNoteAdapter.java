/*
 * Shows photo notes in a grid, each cell a colored square beside the note's text. Cells are
 * reused, but their views are looked up again on every call because no holder is kept.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.util.FontHelper;

import java.util.List;

public class PhotoNoteAdapter extends BaseAdapter {

	private List<PhotoNote> photoNotes;
	private Context context;


	
	
    public PhotoNoteAdapter(final Context context, List<PhotoNote> photoNotes) {
		super();
		this.photoNotes = photoNotes;
		this.context = context;
	}

	@Override
	public int getCount() {
		return photoNotes.size();
	}

	@Override
	public Object getItem(int i) {
		return photoNotes.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
		
        if(convertView==null){
            convertView = inflater.inflate(R.layout.pv_grid_item, parent,
            		false);

        }
        
        // Text, font and color are all set on every call, so nothing from a reused cell's previous
        // note carries over.
        PhotoNote pn = photoNotes.get(position);
        
        ImageView imageView = (ImageView)convertView.findViewById(R.id.pvColorSquare);
        TextView textView = (TextView) convertView.findViewById(R.id.pvNoteTxt);
        textView.setText(pn.getNote());
        textView.setTypeface(FontHelper.getInstance(context).getRobotoRegular());
        // The note's color int is used directly as the square's background color.
        imageView.setBackgroundColor(pn.getColor());
        
		return convertView;
	}
	
	

	
	
}
