/*
 * Shows a free-text question and fills the field with any saved answer. When the keyboard's Done
 * action fires with non-empty text, it stores the answer, marks the question answered and moves
 * on.
 */
package com.ralvirex.cyprexx.reophoto.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;

public class TextQuestionFragment extends TMFragment {

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void setUpQuestion() {
		findViewById(R.id.faTextLayout).setVisibility(View.VISIBLE);
	    ((TextView)findViewById(R.id.fatlTitle)).setText(currentQuestion.getQuestionTitle());
	    final EditText et = (EditText)findViewById(R.id.fatlIssue);
	    // if the question is already answered, set the text in the
	    // edit text
	    if (currentQuestion.isAnswered()) {
	    	et.setText(currentQuestion.getAnswer());
	    }
	    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Done is consumed even when the field is empty, so nothing is saved and the page
		        // stays. Other actions return false and get the default handling.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	// if the edit text is filled in
		        	if (et.getText() != null && !et.getText().toString().isEmpty()) {
						// save the answer
						currentQuestion.setAnswer(et.getText().toString());
						currentQuestion.setAnswered(true);
						nextQuestion();
					}
		        	handled = true;
		        }
		        return handled;
			}
		});

	}	
}
