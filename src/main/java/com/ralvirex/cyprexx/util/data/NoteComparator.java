/*
 * Orders notes by timestamp ascending, putting notes without a timestamp before those that have
 * one.
 */
package com.ralvirex.cyprexx.util.data;

import com.ralvirex.cyprexx.reophoto.model.Note;

import java.util.Comparator;

public class NoteComparator implements Comparator<Note> {
    @Override
    public int compare(Note o1, Note o2) {
        if(o1.getTimestamp()!=null && o2.getTimestamp()!=null) {
            return o1.getTimestamp().compareTo(o2.getTimestamp());

        } else if(o1.getTimestamp()==null && o2.getTimestamp()!=null) {
            return -1;

        } else {
            // Reached when both timestamps are null, giving 0, or only o2's is null, giving 1.
            return o1.getTimestamp()!=null && o2.getTimestamp()==null ? 1 : 0;
        }
    }
}
