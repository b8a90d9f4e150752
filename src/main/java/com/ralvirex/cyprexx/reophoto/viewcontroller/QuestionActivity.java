/*
 * Walks the user through the questions of the current job's first form, one at a time, showing a
 * fragment chosen by each question's type. onStart loads the questions and picks the starting one.
 * setUpQuestion then refreshes the counter and the last-question flag, publishes the question to
 * the app and swaps in its fragment. The arrow buttons call previousQuestion and nextQuestion.
 * Each saves a changed answer, applies cyprexxCheck's dependency rules, then searches by question
 * number for the nearest active neighbour. The questions list and currentQuestion are shared by
 * all these methods, and setUpQuestion must only run after currentQuestion has been set.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.fragments.MultipleAnswerFragment;
import com.ralvirex.cyprexx.reophoto.fragments.MultipleChoiceFragment;
import com.ralvirex.cyprexx.reophoto.fragments.TextQuestionFragment;
import com.ralvirex.cyprexx.reophoto.fragments.YesNoFragment;
import com.ralvirex.cyprexx.reophoto.fragments.YesNoNAFragment;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Question;

import java.util.ArrayList;
import java.util.Arrays;

public class QuestionActivity extends TMActivity {
		
	/**
	 * Every question of the form, active or not; navigation scans it by question number rather
	 * than by position.
	 */
	private ArrayList<Question> questions;
	/**
	 * Rebuilt on every setUpQuestion call from the questions whose active flag is set; feeds only
	 * the "n of m" counter and the last-question flag.
	 */
	private ArrayList<Question> activeQuestions;
	private Form form;
	private Question currentQuestion;
	private int choiceText = 0;
	/**
	 * True when the shown question is the last active one, which makes nextQuestion finish instead
	 * of advancing.
	 */
	private boolean lastQuestion = false;

	 /* Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_question);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// With no current job there is nothing to show, so the screen closes.
		if (getApp().getCurrentJob() != null){
			form = getApp().getFormsForJob(getApp().getCurrentJob()).get(0);
			questions = getApp().getQuestionsFromForm(form);
			
			// The starting question is searched for only when currentQuestion is still null.
			for (Question q : questions){
				// The starting question is matched by id against the "q_number" extra, which
				// defaults to 2. When the screen starts again, it stays at the question it showed.
				if ((currentQuestion == null ? getIntent().getIntExtra("q_number", 2) : currentQuestion.getId()) == q.getId()){
					currentQuestion = q;
					break;
				}
			}
			
			setUpQuestion();
			findViewById(R.id.faLeftArrow).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					previousQuestion();	
				}
			});
			findViewById(R.id.faRightArrow).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					nextQuestion();
				}
			});
		}
		else{
			finish();
		}
			
	}
	
	private void setUpQuestion(){
		activeQuestions = new ArrayList<Question>();
		for (Question q : questions){
			if (q.isActive()){
				activeQuestions.add(q);
			}
		}
		// The position is 1-based among active questions: the third of five active questions gives
		// index 2, so "3 of 5"; an inactive current question gives index -1, so 0.
		int currentNumber = activeQuestions.indexOf(currentQuestion) + 1;
		((TextView) findViewById(R.id.faQuestionNumber)).setText(currentNumber + " of " + activeQuestions.size());

		if (currentNumber == activeQuestions.size()){
			lastQuestion = true;
		}
		else{
			lastQuestion = false;
		}
		
		choiceText = currentQuestion.getTextOnChoice();
		getApp().setCurrentQuestion(currentQuestion);
		// A type matching none of these strings performs no replace, so the container keeps
		// whatever fragment it already holds.
		if (currentQuestion.getQuestionType().equals("yesNo")){
			getSupportFragmentManager().beginTransaction().replace(R.id.faFragmentContainer, new YesNoFragment()).commit();
		}
		else if (currentQuestion.getQuestionType().equals("yesNoNA"))
			getSupportFragmentManager().beginTransaction().replace(R.id.faFragmentContainer, new YesNoNAFragment()).commit();
		else if (currentQuestion.getQuestionType().equals("textInput")){
			getSupportFragmentManager().beginTransaction().replace(R.id.faFragmentContainer, new TextQuestionFragment()).commit();
		}
		else if (currentQuestion.getQuestionType().equals("multipleChoice")){
			// Multiple-choice questions get a multi-select or a single-select fragment depending
			// on the question's flag.
			if (currentQuestion.isAllowMultipleAnswers()){
				getSupportFragmentManager().beginTransaction().replace(R.id.faFragmentContainer, new MultipleAnswerFragment()).commit();
			}
			else{
				getSupportFragmentManager().beginTransaction().replace(R.id.faFragmentContainer, new MultipleChoiceFragment()).commit();
			}
		}
	}
	
	public void nextQuestion(){
		// A changed answer is written back and stored before moving on, and the flag is cleared so
		// the same answer is not stored again.
		if (currentQuestion.isChanged()){
			questions.set(questions.indexOf(currentQuestion), currentQuestion);
			getApp().getQuestionManager().updateQuestion(currentQuestion);
			currentQuestion.setChanged(false);
		}
		// Advances unless the question number equals the total question count or the question is
		// the last active one; otherwise the form is logged as JSON and the screen closes.
		if (currentQuestion.getQuestionNumber() != questions.size() && !lastQuestion){
			// The dependency rules run before the search so that questions they have just
			// deactivated are skipped.
			cyprexxCheck();
			Question candidate = null;
			// Picks the active question with the smallest number above the current one. For
			// example, leaving question 2 with choice 1 deactivates everything but 1, 2, 12, 15
			// and 25, so the search from 3 lands on 12.
			int searchIndex = currentQuestion.getQuestionNumber() + 1;
			for (Question q : questions){
				if (q.getQuestionNumber() >= searchIndex){
					if (q.isActive()){
						if (candidate == null){
							candidate = q;
						}
						else{
							if (q.getQuestionNumber() < candidate.getQuestionNumber()){
								candidate = q;
							}
						}
					}
				}
			}
			
			// If no active question follows, currentQuestion stays as it is and is shown again.
			if (candidate != null){
				currentQuestion = candidate;
			}
			
			if (currentQuestion.getQuestionNumber() <= questions.size()){
				setUpQuestion();
			}
		}
		else{
			Log.d("Form JSON Output",form.toJSON().toString());
			finish();
		}
	}
	
	private void previousQuestion(){
		if (currentQuestion.isChanged()){
			questions.set(questions.indexOf(currentQuestion), currentQuestion);
			getApp().getQuestionManager().updateQuestion(currentQuestion);
			currentQuestion.setChanged(false);
		}
		// Question number 2 is treated as the first question (matching the default start), so Back
		// does nothing there; otherwise the active question with the largest number below the
		// current one is picked.
		if (currentQuestion.getQuestionNumber() != 2){
			cyprexxCheck();
			Question candidate = null;
			int searchIndex = currentQuestion.getQuestionNumber() - 1;
			for (Question q : questions){
				if (q.getQuestionNumber() <= searchIndex){
					if (q.isActive()){
						if (candidate == null){
							candidate = q;
						}
						else{
							if (q.getQuestionNumber() > candidate.getQuestionNumber()){
								candidate = q;
							}
						}
					}
				}
			}
			currentQuestion = candidate;
			setUpQuestion();
		}
	}
	
	// Activates, deactivates or pre-answers dependent questions based on the current answer
	private void cyprexxCheck(){
		switch(currentQuestion.getQuestionNumber()){
		// Choice 1 deactivates every question outside 1, 2, 12, 15 and 25. Any other choice
		// reactivates all questions except number 1, which also undoes the rule for question 4.
		case 2:
			if (currentQuestion.getChoiceNumber() == 1){
				for (Question question : questions){
					if (!Arrays.asList(1,2,12,15,25).contains(question.getQuestionNumber())){
						question.setActive(false);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			else{
				for (Question question : questions){
					if (question.getQuestionNumber() != 1){
						question.setActive(true);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			break;
		// Same pattern as question 2, with a wider set of questions kept active when choice 1 is
		// picked.
		case 4:
			if (currentQuestion.getChoiceNumber() == 1){
				for (Question question : questions){
					if (!Arrays.asList(1,2,3,4,5,6,7,9,11,12,13,14,15,24,25).contains(question.getQuestionNumber())){
						question.setActive(false);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			else{
				for (Question question : questions){
					if (question.getQuestionNumber() != 1){
						question.setActive(true);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			break;
		// Choice 1 pre-answers question 13 as "N/A" with choice 3 and marks it answered; any other
		// choice clears that answer. The changed flag is reset because the question is stored
		// right here.
		case 12:
			if (currentQuestion.getChoiceNumber() == 1){
				for (Question question : questions){
					if (question.getQuestionNumber() == 13){
						question.setAnswer("N/A");
						question.setChoiceNumber(3);
						question.setAnswered(true);
						question.setChanged(false);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			else{
				for (Question question : questions){
					if (question.getQuestionNumber() == 13){
						question.setAnswer("");
						question.setChoiceNumber(0);
						question.setAnswered(false);
						question.setChanged(false);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			break;
		// Choice 1 hides only question 20 and leaves 21 as it was; choice 3 hides both 20 and 21;
		// any other choice shows both.
		case 19:
			if (currentQuestion.getChoiceNumber() == 1){
				for (Question question : questions){
					if (question.getQuestionNumber() == 20){
						question.setActive(false);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			else if (currentQuestion.getChoiceNumber() == 3){
				for (Question question : questions){
					if (question.getQuestionNumber() == 20 || question.getQuestionNumber() == 21){
						question.setActive(false);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			else {
				for (Question question : questions){
					if (question.getQuestionNumber() == 20 || question.getQuestionNumber() == 21){
						question.setActive(true);
						getApp().getQuestionManager().updateQuestion(question);
					}
				}
			}
			break;
		
		}
	}
	
}
