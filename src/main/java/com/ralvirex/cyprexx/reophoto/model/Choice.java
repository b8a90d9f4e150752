/*
 * Plain mutable bean that holds an option's text, two boolean flags, an issue answer string and an
 * int array, with no logic and no persistence annotations.
 */
package com.ralvirex.cyprexx.reophoto.model;

public class Choice {

    private boolean answer;
    private boolean issue;
    private String text, issueAnswer;
    /**
     * Null until it is set. The getter returns the stored array itself, so callers share it.
     */
    private int[] skipQuestions;


    public boolean isAnswer() {
        return answer;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    public boolean isIssue() {
        return issue;
    }


    public void setIssue(boolean issue) {
        this.issue = issue;
    }

    public int[] getSkipQuestions() {
        return skipQuestions;
    }

    public void setSkipQuestions(int[] skipQuestions) {
        this.skipQuestions = skipQuestions;
    }

    public String getIssueAnswer() {
        return issueAnswer;
    }

    public void setIssueAnswer(String issueAnswer) {
        this.issueAnswer = issueAnswer;
    }
}
