package com.ralvirex.cyprexx.reophoto.adapter.classes;

import com.ralvirex.cyprexx.reophoto.model.Note;

import java.util.ArrayList;

/**
 * One group of the notes gallery: a heading (the job or task name) and its notes. It is not
 * stored as a database table.
 */
public class ExpandListGroup {

    private String name;
    private ArrayList<Note> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the list itself, so sorting it sorts the group.
     */
    public ArrayList<Note> getItems() {
        return items;
    }

    public void setItems(ArrayList<Note> items) {
        this.items = items;
    }
}
