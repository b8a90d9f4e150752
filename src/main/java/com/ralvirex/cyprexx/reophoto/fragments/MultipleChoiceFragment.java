package com.ralvirex.cyprexx.reophoto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;

import java.util.ArrayList;

/**
 * Single-choice question: tapping an unselected row records it and moves to the next question.
 */
public class MultipleChoiceFragment extends TMFragment {

	private int color;

	
    
    @Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void setUpQuestion() {
		// set visibility
		findViewById(R.id.faMChoiceLayout).setVisibility(View.VISIBLE);
		// set question Title
		((TextView)findViewById(R.id.famcTitle)).setText(currentQuestion.getQuestionTitle());
		// populate linear layout with choices
        final LinearLayout sv = (LinearLayout) findViewById(R.id.famcLL);
        
        // get choices and answers
        final ArrayList<String> choices = currentQuestion.getChoices();
        
    	LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < choices.size(); i++) {
	        // set the background of the choice
	        if (i % 2 == 1) color = Color.WHITE;
	        else color = Color.parseColor("#eeeeee");
	        // Captured per row because the color field changes every pass; deselecting restores
	        // this row's color.
	        final int choiceColor = color;
	        
	        // inflate the view
	        final View choiceView = inflater.inflate(R.layout.form_choice, sv, false);
	        choiceView.setBackgroundColor(color);
	        
	        // set the wording and an id to the view
	        final String choiceText = choices.get(i);
	        // 1-based, so getTextOnChoice and getChoiceNumber compare directly against view ids.
	        final int choiceId = i + 1; 
	        ((TextView)choiceView.findViewById(R.id.fcTxt)).setText(choiceText);
	        choiceView.setId(choiceId);

	        // add an on click handler
	        choiceView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// if it hasn't been selected make it selected 
					// by setting the background color to red
					if (!v.isSelected()) {
						v.setSelected(true);
						// mark every other children unselected
						for (int i = 0; i < sv.getChildCount(); i++) {
							View check = sv.getChildAt(i);
							if (check != v) {
								check.setSelected(false);
								// This matches the setup colors because id = index + 1. For
								// example, id 2 (index 1) is white and id 3 (index 2) is light
								// grey.
								if (check.getId() % 2 == 0) check.setBackgroundColor(Color.WHITE);
								else check.setBackgroundColor(Color.parseColor("#eeeeee"));
								((TextView)check.findViewById(R.id.fcTxt)).setTextColor(Color.BLACK);
							}
						}
						v.setBackgroundColor(Color.rgb(192, 18, 38));
						// change text color to white
						((TextView)v.findViewById(R.id.fcTxt)).setTextColor(Color.WHITE);
						// if this element is the one that allows text pop-up open the dialog
						if (currentQuestion.getTextOnChoice() == v.getId()) {
							final EditText input = new EditText(getActivity());
						       new AlertDialog.Builder(getActivity()).setTitle("issue")
						        .setMessage("please explain").setView(input)
						        .setPositiveButton("save", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						                if (input.getText() != null) currentQuestion.setIssue(input.getText().toString());
						    			// add answer to question
										currentQuestion.setAnswer(choiceText);
										// Nothing is saved until the user presses save; Cancel
										// leaves the row highlighted but the question unanswered.
										currentQuestion.setAnswered(true);
										currentQuestion.setChoiceNumber(choiceView.getId());
						                // go to next question
										nextQuestion();
						            }
						        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						            	
						            }
						        }).create().show();
						} 
						// otherwise continue
						else {
							// add answer to question
							currentQuestion.setAnswer(choiceText);
							currentQuestion.setAnswered(true);
							currentQuestion.setChoiceNumber(choiceView.getId());
							// go to next question
							nextQuestion();
						}
					} 
					// if it has been selected, deselect it 
					// by setting the background color to 
					// white/light-grey based on position
					else {
						v.setSelected(false);
						v.setBackgroundColor(choiceColor);
						((TextView)v.findViewById(R.id.fcTxt)).setTextColor(Color.BLACK);
					}
				}
			});

			// if the question has already been answered
			// mark the choice as selected
			if (currentQuestion.isAnswered()) {
				// Restores the earlier pick by its 1-based id.
				int j = currentQuestion.getChoiceNumber();
				if (choiceView.getId() == j) {
					choiceView.setSelected(true);
					choiceView.setBackgroundColor(Color.rgb(192, 18, 38));
					// change text color to white
					((TextView)choiceView.findViewById(R.id.fcTxt)).setTextColor(Color.WHITE);
				}
			}
	        sv.addView(choiceView);
        }
        
        // add issue Handler
        if (currentQuestion.isAnswered() && currentQuestion.getIssue() != null && !currentQuestion.getIssue().isEmpty()) {
        	View issueIcon = findViewById(R.id.famcIssueIcon);
        	View issueText = findViewById(R.id.famcIssueTxt);
        	
        	issueIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editIssue();
				}
			});
        	issueIcon.setVisibility(View.VISIBLE);
        	issueText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editIssue();
				}
			});
        	issueText.setVisibility(View.VISIBLE);
        }
	}

}
