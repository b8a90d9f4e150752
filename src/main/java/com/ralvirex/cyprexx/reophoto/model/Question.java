/*
 * ORMLite-stored form question with its type, title, option list and the user's answer state, tied
 * to a parent Form. New questions come from four static factories that set the type and the
 * default options, while the public no-arg constructor is what ORMLite uses when loading rows.
 * Four setters (answer, issue, choiceAnswers and answered) raise an in-memory isChanged flag.
 * toJSON sends the number and the title plus whichever answer fields are not null.
 */
package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Question {

    public static final String TYPE_MULTIPLE_CHOICE = "multipleChoice";
    public static final String TYPE_YESNO_NA = "yesNoNA";
    public static final String TYPE_YESNO = "yesNo";
    public static final String TYPE_TEXT_INPUT = "textInput";

    /**
     * allowGeneratedIdInsert lets an insert keep an id already set on the object. With id 0, the
     * database generates the id.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    @DatabaseField
    private int questionNumber = 0;

    @DatabaseField
    private String questionType;

    @DatabaseField
    private String questionTitle;

    /**
     * Stored as one serialized value rather than as separate rows.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> choices;

    @DatabaseField
    private boolean active = true;

    @DatabaseField
    private int textOnChoice = 0;

    @DatabaseField(columnName = "form_id", foreign = true, foreignAutoRefresh = true)
    private Form parentForm;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> choiceAnswers;

    @DatabaseField
    private String answer;

    @DatabaseField
    private boolean allowMultipleAnswers = false;

    @DatabaseField
    private boolean answered = false;

    /**
     * Stays 0 until it is set. The Yes/No/N/A fragment stores 1, 2 or 3 for Yes, No and N/A.
     */
    @DatabaseField
    private int choiceNumber = 0;

    @DatabaseField
    private String issue;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> numbersChosen;

    /**
     * Has no DatabaseField annotation, so it is not persisted and is false on every object loaded
     * from the database. setChanged is the only way to reset it.
     */
    private boolean isChanged = false;

    public Question(){

    }

    /**
     * Private, so outside code builds questions through the factories below.
     */
    private Question (Form parentForm, int questionNumber, String questionTitle, String questionType, ArrayList<String> choices){

        this.parentForm = parentForm;
        this.questionNumber = questionNumber;
        this.questionTitle = questionTitle;
        this.questionType = questionType;
        this.choices = choices;
    }

    /**
     * The options are fixed in the order Yes, No, which matches choice numbers 1 and 2.
     */
    public static Question yesNoInit (Form parentForm, int num, String title){
        ArrayList<String> choices = new ArrayList<>();
        choices.add("Yes");
        choices.add("No");

        return new Question(parentForm, num, title, TYPE_YESNO, choices);
    }

    /**
     * The options are fixed in the order Yes, No, N/A, which matches choice numbers 1, 2 and 3 as
     * used by the Yes/No/N/A fragment.
     */
    public static Question yesNoNAInit (Form parentForm, int num, String title){
        ArrayList<String> choices = new ArrayList<>();
        choices.add("Yes");
        choices.add("No");
        choices.add("N/A");

        return new Question(parentForm, num, title, TYPE_YESNO_NA, choices);
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up in this
     * question.
     */
    public static Question multipleChoiceInit (Form parentForm, int num, String title, ArrayList<String> choices, boolean allowMultipleAnswers){

        Question q = new Question(parentForm, num, title, TYPE_MULTIPLE_CHOICE, choices);
        q.setAllowMultipleAnswers(allowMultipleAnswers);

        return q;
    }

    /**
     * Gets an empty option list rather than null.
     */
    public static Question textInputInit (Form parentForm, int num, String title){

        ArrayList<String> choices = new ArrayList<>();

        return new Question(parentForm, num, title, TYPE_TEXT_INPUT, choices);
    }

    public int getId() {
        return id;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }

    public String getQuestionType() {
        return questionType;
    }

    public ArrayList<String> getChoices() {
        return choices;
    }

    public void setChoices(ArrayList<String> choices) {
        this.choices = choices;
    }

    public ArrayList<String> getChoiceAnswers() {
        return choiceAnswers;
    }

    public void setChoiceAnswers(ArrayList<String> choiceAnswers) {
        this.isChanged = true;
        this.choiceAnswers = choiceAnswers;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.isChanged = true;
        this.answer = answer;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.isChanged = true;
        this.issue = issue;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getTextOnChoice() {
        return textOnChoice;
    }

    public void setTextOnChoice(int textOnChoice) {
        this.textOnChoice = textOnChoice;
    }

    public boolean isAllowMultipleAnswers() {
        return allowMultipleAnswers;
    }

    public void setAllowMultipleAnswers(boolean allowMultipleAnswers) {
        this.allowMultipleAnswers = allowMultipleAnswers;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.isChanged = true;
        this.answered = answered;
    }

    public ArrayList<Integer> getNumbersChosen() { return numbersChosen; }

    /**
     * Unlike setAnswer and the other answer setters, this setter and setChoiceNumber leave
     * isChanged untouched.
     */
    public void setNumbersChosen(ArrayList<Integer> numbersChosen) { this.numbersChosen = numbersChosen; }

    public int getChoiceNumber() { return choiceNumber; }

    public void setChoiceNumber(int choiceNumber) { this.choiceNumber = choiceNumber; }

    public boolean isChanged() { return isChanged; }

    public void setChanged(boolean isChanged) { this.isChanged = isChanged; }

    /**
     * The choices key carries choiceAnswers, not the option list, and questionType, choiceNumber
     * and numbersChosen are not sent. A JSONException is only printed, and the partly filled
     * object is returned.
     */
    public JSONObject toJSON (){
        JSONObject jsonQuestion = new JSONObject();

        try {
            jsonQuestion.put("number", questionNumber);
            jsonQuestion.put("title", questionTitle);
            if(choiceAnswers != null) {
                JSONArray jsonChoices = new JSONArray();
                for (String choice : choiceAnswers) {
                    jsonChoices.put(choice);
                }
                jsonQuestion.put("choices", jsonChoices);
            }
            if(answer != null)
                jsonQuestion.put("answerText", answer);
            if(issue != null)
                jsonQuestion.put("issueText", issue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonQuestion;
    }

}
