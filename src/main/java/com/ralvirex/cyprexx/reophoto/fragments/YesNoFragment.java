/*
 * Shows a yes/no question whose buttons stand for choice 1 (yes) and choice 2 (no). When the
 * question was answered before, it restores the selected button and, if an issue was written, the
 * links for editing that issue. A button whose number equals the inherited choiceText value first
 * asks for an explanation in a dialog. It records the issue, answer and choice number, and moves
 * on only when save is pressed. The other button records its answer and moves to the next question
 * at once.
 */
package com.ralvirex.cyprexx.reophoto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;

public class YesNoFragment extends TMFragment {

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void setUpQuestion() {
		findViewById(R.id.faYesNoLayout).setVisibility(View.VISIBLE);
	    ((TextView)findViewById(R.id.faynTitle)).setText(currentQuestion.getQuestionTitle());
	    // if the question has already been answered
	    // set the appropriate radio button selected
	    if (currentQuestion.isAnswered()) {
	    	// A stored choice number other than 1 or 2 leaves both buttons unselected.
	    	switch (currentQuestion.getChoiceNumber()) {
	    	case 1: findViewById(R.id.faynYesBtn).setSelected(true);
	    		break;
	    	case 2: findViewById(R.id.faynNoBtn).setSelected(true);
	    		break;
	    	default:
	    		break;
	    	}
	    	// set the issue click handler to be active
			if (currentQuestion.getIssue() != null 
						&& !currentQuestion.getIssue().isEmpty()) {
	    		// The issue links are shown and wired only for an answered question with a
	    		// non-empty issue; otherwise they are left untouched.
	    		View issueIcon = findViewById(R.id.faynIssueIcon);
	    		View issueTxt = findViewById(R.id.faynIssueTxt);
	    		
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
	    // set yes button click handler
	    findViewById(R.id.faynYesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button is marked selected before the dialog opens, so cancelling leaves it
				// selected while no new answer is stored.
				v.setSelected(true);
				// if this button allows you to open text dialog
				if (choiceText == 1) {
					final EditText input = new EditText(getActivity());
				       new AlertDialog.Builder(getActivity()).setTitle("issue")
				        .setMessage("please explain").setView(input)
				        .setPositiveButton("save", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				                // Whatever was typed, even nothing, is stored as the issue before
				                // the answer is set.
				                if (input.getText() != null)
				                	currentQuestion.setIssue(input.getText().toString());
				                currentQuestion.setAnswer("Yes");
								currentQuestion.setAnswered(true);
								currentQuestion.setChoiceNumber(1);
								nextQuestion();
				            }
				        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				            // Cancel only closes the dialog, and the question keeps whatever
				            // answer it had before.
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	
				            }
				        }).create().show();
				} else {
					// add answer to question
					currentQuestion.setAnswer("Yes");
					currentQuestion.setAnswered(true);
					currentQuestion.setChoiceNumber(1);
					nextQuestion();
				}
			}
		});
	    // set no button click handler
	    findViewById(R.id.faynNoBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				// if this button allows you to open text dialog
				if (choiceText == 2) {
				       final EditText input = new EditText(getActivity());
				       new AlertDialog.Builder(getActivity()).setTitle("issue")
				        .setMessage("please explain").setView(input)
				        .setPositiveButton("save", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				                if (input.getText() != null)
				                	currentQuestion.setIssue(input.getText().toString());
				                currentQuestion.setAnswer("No");
								currentQuestion.setAnswered(true);
								currentQuestion.setChoiceNumber(2);
								nextQuestion();
				            }
				        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	
				            }
				        }).create().show();
				} else {
					// add answer to question
					currentQuestion.setAnswer("No");
					currentQuestion.setAnswered(true);
					currentQuestion.setChoiceNumber(2);
					nextQuestion();
				}
			}
		});
	    
	}

}
