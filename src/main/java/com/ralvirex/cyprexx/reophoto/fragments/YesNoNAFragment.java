/*
 * Shows a Yes / No / N/A question taken from currentQuestion and writes the tapped answer back
 * onto that Question. setUpQuestion runs in a fixed order: it makes the layout visible, fills the
 * title, restores any saved choice and issue marker, and then wires the three buttons. A tap
 * either stores the answer at once or, when choiceText equals that button's number, first opens a
 * dialog that asks for an issue note and stores both on Save. Both paths end in nextQuestion, so
 * the answer is always on the Question before the form moves on.
 */
package com.ralvirex.cyprexx.reophoto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;

public class YesNoNAFragment extends TMFragment {

	/**
	 * Only forwards to the superclass and adds no behavior of its own.
	 */
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setUpQuestion(){
        // Shows this question type's block inside the fragment's view before its widgets are
        // filled.
        findViewById(R.id.faYesNoNALayout).setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.faynnTitle)).setText(currentQuestion.getQuestionTitle());

        // Restores a saved answer. Choice numbers 1, 2 and 3 map to Yes, No and N/A, the same
        // numbers the click handlers store. A value of 0 or any other number selects no button.
        if (currentQuestion.isAnswered()){
            switch (currentQuestion.getChoiceNumber()){
                case 1:
                    findViewById(R.id.faynnYesBtn).setSelected(true);
                    break;
                case 2:
                    findViewById(R.id.faynnNoBtn).setSelected(true);
                    break;
                case 3:
                    findViewById(R.id.faynnNABtn).setSelected(true);
                    break;
            }

            // The issue icon and text appear only for an issue that is neither null nor empty, and
            // tapping either one opens editIssue.
            if (currentQuestion.getIssue() != null && !currentQuestion.getIssue().isEmpty()){
                final View issueIcon = findViewById(R.id.faynnIssueIcon);
                final View issueTxt = findViewById(R.id.faynnIssueTxt);
                issueIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editIssue();
                    }
                });
                issueIcon.setVisibility(View.VISIBLE);

                issueTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editIssue();
                    }
                });
                issueTxt.setVisibility(View.VISIBLE);
            }
        }

        // The Yes handler marks the button selected at once, then stores the answer Yes with
        // choice number 1.
        findViewById(R.id.faynnYesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                // When choiceText is 1, the answer is saved only from the dialog's Save button.
                // Cancel leaves the Question unchanged, although the button stays selected.
                if (choiceText == 1){
                    final EditText input = new EditText(getActivity());
                    AlertDialog alrtAnswerIssue = new AlertDialog.Builder(getActivity())
                            .setTitle("issue").setMessage("please explain").setView(input)
                            .setPositiveButton("save", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A null Editable is skipped. Empty input still replaces any
                                    // earlier issue with an empty string.
                                    if (input.getText() != null) {
                                        currentQuestion.setIssue(input.getText().toString());
                                    }
                                    currentQuestion.setAnswer("Yes");
                                    currentQuestion.setAnswered(true);
                                    currentQuestion.setChoiceNumber(1);
                                    // Runs only after the answer, the answered flag and the choice
                                    // number are all set, so the next question starts with this
                                    // answer stored.
                                    nextQuestion();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            })
                            .create();
                    alrtAnswerIssue.show();
                } else {
                    // When no explanation is needed, the answer is stored and the form advances
                    // straight away.
                    currentQuestion.setAnswer("Yes");
                    currentQuestion.setAnswered(true);
                    currentQuestion.setChoiceNumber(1);
                    nextQuestion();
                }
            }
        });
        // Follows the same flow as Yes, with the answer No, choice number 2, and a choiceText of 2
        // as the trigger for the dialog.
        findViewById(R.id.faynnNoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (choiceText == 2){
                    final EditText input = new EditText(getActivity());
                    AlertDialog alrtAnswerIssue = new AlertDialog.Builder(getActivity())
                            .setTitle("issue").setMessage("please explain").setView(input)
                            .setPositiveButton("save", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (input.getText() != null) {
                                        currentQuestion.setIssue(input.getText().toString());
                                    }
                                    currentQuestion.setAnswer("No");
                                    currentQuestion.setAnswered(true);
                                    currentQuestion.setChoiceNumber(2);
                                    nextQuestion();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            })
                            .create();
                    alrtAnswerIssue.show();
                } else {
                    currentQuestion.setAnswer("No");
                    currentQuestion.setAnswered(true);
                    currentQuestion.setChoiceNumber(2);

                    nextQuestion();
                }
            }
        });
        // Follows the same flow again for N/A with number 3. Here v is final so that the Cancel
        // handler can reach it.
        findViewById(R.id.faynnNABtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setSelected(true);
                if (choiceText == 3){
                    final EditText input = new EditText(getActivity());
                    AlertDialog alrtAnswerIssue = new AlertDialog.Builder(getActivity())
                             .setTitle("issue").setMessage("please explain").setView(input)
                            .setPositiveButton("save", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (input.getText() != null){
                                        currentQuestion.setIssue(input.getText().toString());
                                    }
                                    currentQuestion.setAnswer("N/A");
                                    currentQuestion.setAnswered(true);
                                    currentQuestion.setChoiceNumber(3);
                                    nextQuestion();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                // Cancelling the N/A dialog also clears the selected state that
                                // was set at the start of the click.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                    v.setSelected(false);
                                }
                            })
                            .create();
                    alrtAnswerIssue.show();
                } else {
                    currentQuestion.setAnswer("N/A");
                    currentQuestion.setAnswered(true);
                    currentQuestion.setChoiceNumber(3);

                    nextQuestion();
                }
            }
        });

	}

	

}
