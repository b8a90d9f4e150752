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
 * Lets the user toggle any number of choices and saves them all when submit is pressed.
 */
public class MultipleAnswerFragment extends TMFragment {

	private int color;
	

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void setUpQuestion() {
		// set visibility
		findViewById(R.id.faMAnswerLayout).setVisibility(View.VISIBLE);
		// set question Title
		((TextView)findViewById(R.id.famaTitle)).setText(currentQuestion.getQuestionTitle());
		// populate linear layout with choices
        final LinearLayout sv = (LinearLayout) findViewById(R.id.famaLL);
        
        // get choices and answers
        final ArrayList<String> choices = currentQuestion.getChoices();
        // These lists start empty on every setup; an already answered question's choices are
        // added back below as their rows are marked.
        final ArrayList<String> choiceAnswers = new ArrayList<String>();
        final ArrayList<Integer> choiceNumbers = new ArrayList<Integer>();
        
    	LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        for ( int i = 0; i < choices.size(); i++) {
	        // set the background of the choice
	        if (i % 2 == 1) color = Color.WHITE;
	        else color = Color.parseColor("#eeeeee");
	        // Copied per row because the color field is overwritten on each loop pass; the
	        // listener needs this row's own color.
	        final int selectedColor = color;
	        
	        // inflate the view
	        final View choiceView = inflater.inflate(R.layout.form_choice, sv, false);
	        choiceView.setBackgroundColor(color);
	        
	        // set the wording and an id to the view
	        final String choiceText = choices.get(i);
	        // Ids are 1-based (index 0 gets id 1), matching the numbers stored by
	        // setNumbersChosen.
	        choiceView.setId(i+1);
	        ((TextView)choiceView.findViewById(R.id.fcTxt)).setText(choiceText);

	        // add an on click listener
	        choiceView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// if it hasn't been selected make it selected 
					// by setting the background color to red
					if (!v.isSelected()) {
						v.setSelected(true);
						v.setBackgroundColor(Color.rgb(192, 18, 38));
						// change text color to white
						((TextView)v.findViewById(R.id.fcTxt)).setTextColor(Color.WHITE);
						// add answer to list
						choiceAnswers.add(choiceText);
						// Numbers are added in click order, not row order.
						choiceNumbers.add(v.getId());
					} 
					// if it has been selected, deselect it 
					// by setting the background color to 
					// white/light-grey based on position
					else {
						v.setSelected(false);
						v.setBackgroundColor(selectedColor);
						// change its color back to black
						((TextView)v.findViewById(R.id.fcTxt)).setTextColor(Color.BLACK);
						// remove the answer from the list
						choiceAnswers.remove(choiceText);
						// Boxing is required: remove(int) would remove by index rather than by
						// value.
						choiceNumbers.remove(Integer.valueOf(v.getId()));
					}
				}
			});

	        // add the view
	        sv.addView(choiceView);
	        
	        // if the question has already been answered
			// mark the choice as selected
			if (currentQuestion.isAnswered()) {
				// Stored numbers are the 1-based row ids, so contains compares against getId().
				ArrayList<Integer> j = currentQuestion.getNumbersChosen();
				if (j.contains(choiceView.getId())) {
					choiceView.setSelected(true);
					choiceView.setBackgroundColor(Color.rgb(192, 18, 38));
					// change text color to white
					((TextView)choiceView.findViewById(R.id.fcTxt)).setTextColor(Color.WHITE);
					choiceAnswers.add(choiceText);
					choiceNumbers.add(choiceView.getId());
				}
			}
        }
              
    	// add listener to submit button
        findViewById(R.id.famaSave).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentQuestion.setChoiceAnswers(choiceAnswers);
				currentQuestion.setNumbersChosen(choiceNumbers);
				// The question is marked answered before the dialog opens, so Cancel keeps the
				// answers but does not advance.
				currentQuestion.setAnswered(true);
				// ask for an explanation
				if (currentQuestion.getChoiceAnswers().size() > 0) {
					final EditText input = new EditText(getActivity());
				       new AlertDialog.Builder(getActivity()).setTitle("issue")
				        .setMessage("please explain").setView(input)
				        .setPositiveButton("save", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				                if (input.getText() != null) currentQuestion.setIssue(input.getText().toString());
				                // go to next question
								nextQuestion();
				            }
				        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	
				            }
				        }).create().show();
				} else { 
					// go to next question
					nextQuestion();
				}
			
			}
		});
        
        // add issue Handler
        if (currentQuestion.isAnswered() && currentQuestion.getIssue() != null && !currentQuestion.getIssue().isEmpty()) {
        	View issueIcon = findViewById(R.id.famaIssueIcon);
        	View issueText = findViewById(R.id.famaIssueTxt);
        	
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
