package com.ralvirex.cyprexx.reophoto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.QuestionActivity;

/**
 * Base of the question fragments hosted by QuestionActivity. Every fragment shows its own section
 * of the question_fragment layout. The question is the application's current question, the same
 * object QuestionActivity holds, so answers set here are saved when the activity moves on.
 */
public abstract class TMFragment extends Fragment {

	protected Question currentQuestion;

	/**
	 * The choice number that asks for an issue; 0 means none.
	 */
	protected int choiceText = 0;

	/**
	 * Shows the question in this fragment's section. Called once each time the view is created.
	 */
	public abstract void setUpQuestion();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.question_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		currentQuestion = getApp().getCurrentQuestion();
		choiceText = currentQuestion.getTextOnChoice();
		setUpQuestion();
	}

	public TMApplication getApp() {
		return (TMApplication) getActivity().getApplicationContext();
	}

	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	/**
	 * Lets QuestionActivity save the question and show the next one.
	 */
	public void nextQuestion() {
		((QuestionActivity) getActivity()).nextQuestion();
	}

	/**
	 * Opens the issue text for editing. Saving replaces the question's issue, which marks the
	 * question changed, so QuestionActivity stores it when it moves on.
	 */
	public void editIssue() {
		final EditText input = new EditText(getActivity());
		input.setText(currentQuestion.getIssue());
		new AlertDialog.Builder(getActivity()).setTitle("issue")
				.setMessage("please explain").setView(input)
				.setPositiveButton("save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (input.getText() != null)
							currentQuestion.setIssue(input.getText().toString());
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create().show();
	}
}
