package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvirex.cyprexx.util.Util;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORMLite table for a job's questionnaire. Its questions point back at it through Question's
 * form_id column and are loaded with it, in question-number order.
 */
@DatabaseTable
public class Form {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Job job;

    @DatabaseField
    private String name;

    /**
     * Stays null until setDate is called.
     */
    @DatabaseField
    private Date date;

    /**
     * Eager, so the whole list is read with the form and a loop may leave it early without an
     * open cursor.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "parentForm", orderColumnName = "questionNumber")
    private ForeignCollection<Question> questions;

    /**
     * Needed by ORMLite to build rows when reading.
     */
    public Form() {}

    public Form(Job job, String name) {
        this.job = job;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public ForeignCollection<Question> getQuestions() {
        return questions;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Sends the name, the date when set, and every question as Question.toJSON builds it.
     */
    public JSONObject toJSON() {
        JSONObject jsonForm = new JSONObject();
        try {
            jsonForm.put("name", name);
            if (date != null)
                jsonForm.put("date", Util.dateToServerString(date));
            JSONArray jsonQuestions = new JSONArray();
            for (Question question : questions) {
                jsonQuestions.put(question.toJSON());
            }
            jsonForm.put("questions", jsonQuestions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonForm;
    }
}
