package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.viewcontroller.FormsActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.QuestionActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.server.StubServer;

/** The questionnaire of a maintenance job, answered through its screens, and the rules it rests on. */
public class FormTest extends UiTest {

    private static final String MAINTENANCE = "{title:'12 Oak Ave',status:'accepted',job_type:'maintenance'}";

    private QuestionActivity questions;
    private Job job;

    /** Opens the maintenance job and its form from the menu row. */
    private FormsActivity openForm() {
        job = openJob("free", MAINTENANCE);
        click(R.id.formsRow);
        return next(FormsActivity.class);
    }

    /** Opens the form and the question in that row of its list. */
    private QuestionActivity openQuestion(int row) {
        openForm();
        pick(R.id.qlList, row);
        return questions = next(QuestionActivity.class);
    }

    /** The question in front, as the activity and its fragment share it. */
    private Question current() {
        return app.getCurrentQuestion();
    }

    /** The stored question with that number. */
    private Question stored(int number) {
        Form form = app.getFormsForJob(job).get(0);
        for (Question q : app.getQuestionsFromForm(form)) {
            if (q.getQuestionNumber() == number) {
                return q;
            }
        }
        return null;
    }

    private String position() {
        return text(R.id.faQuestionNumber);
    }

    /** Taps answer 1 (yes), 2 (no) or 3 (n/a) of a yes/no question, or that choice row of a multiple-choice one. */
    private void choose(int choice) {
        String type = current().getQuestionType();
        if (type.equals(Question.TYPE_YESNO)) {
            click(choice == 1 ? R.id.faynYesBtn : R.id.faynNoBtn);
        } else if (type.equals(Question.TYPE_YESNO_NA)) {
            click(new int[] {R.id.faynnYesBtn, R.id.faynnNoBtn, R.id.faynnNABtn}[choice - 1]);
        } else {
            click(choice);
        }
    }

    /** Answers the question in front and each one after it with the choice given for its number, through the last. */
    private void answerAll(int... choiceByNumber) {
        while (!questions.isFinishing()) {
            int n = current().getQuestionNumber();
            choose(choiceByNumber[n]);
            if (n == 24) {
                click(R.id.famaSave);
            }
            if (n == 5 || n == 24) {
                typeInDialog(n == 5 ? "keys missing" : "gutters sag");
                answer("save");
            }
        }
    }

    /**
     * The form is answered through its screens and goes to the server with the completed job: its
     * name, and every question with number and title, answers and issue only where given.
     */
    @Test
    public void answerForm() throws Exception {
        AbsListView list = (AbsListView) openForm().findViewById(R.id.qlList);
        assertEquals("the active questions", 24, list.getAdapter().getCount());
        assertEquals("Completed on " + new SimpleDateFormat("MM/dd/yyyy").format(new Date()),
                text(R.id.qlDateTxt));
        pick(R.id.qlList, 0);
        questions = next(QuestionActivity.class);
        assertEquals("1 of 24", position());
        assertEquals("Is this vacant land?", text(R.id.faynTitle));
        //        number: 0  1  2  3  4  5  6  7  8  9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25
        answerAll(0, 0, 2, 2, 2, 2, 1, 3, 2, 2, 1, 4, 1, 3, 1, 2, 1, 1, 1, 3, 0, 0, 1, 1, 1, 1);
        assertEquals("keys missing", stored(5).getIssue());
        assertEquals("Not Present", stored(11).getAnswer());
        assertEquals(1, app.getFormsForJob(job).size());

        show(JobHomeActivity.class, new Intent(app, JobHomeActivity.class).putExtra("hasTasks", false));
        click("complete job");
        assertEquals("Insufficient Photos", dialogTitle());
        answer("Complete");
        next(JobListActivity.class);
        assertTrue("the complete date is stamped", stored(1).getAnswer().length() > 0);
        click(R.id.tbSync);
        sendAll();
        Map<?, ?> sent = null;
        for (Map<String, Object> r : StubServer.requests("PUT /api/v1/jobs/\\d+")) {
            if (((Map<?, ?>) r.get("body")).containsKey("form_data")) {
                sent = (Map<?, ?>) ((Map<?, ?>) r.get("body")).get("form_data");
            }
        }
        assertEquals("Maintenance Vendor Questionnaire", sent.get("name"));
        List<?> sentQuestions = (List<?>) sent.get("questions");
        assertEquals(25, sentQuestions.size());
        Map<?, ?> q2 = (Map<?, ?>) sentQuestions.get(1), q20 = (Map<?, ?>) sentQuestions.get(19),
                q24 = (Map<?, ?>) sentQuestions.get(23), q25 = (Map<?, ?>) sentQuestions.get(24);
        assertEquals(2L, q2.get("number"));
        assertEquals("Is this vacant land?", q2.get("title"));
        assertEquals("skipped", 20L, q20.get("number"));
        assertFalse(q20.containsKey("answerText") || q20.containsKey("choices") || q20.containsKey("issueText"));
        assertEquals(Arrays.asList("Landscape Package"), q24.get("choices"));
        assertEquals("gutters sag", q24.get("issueText"));
        assertEquals("Yes", q25.get("answerText"));
        assertFalse(q25.containsKey("choices"));
    }

    /** Vacant land leaves questions 2, 12, 15 and 25; "no" brings the rest back. */
    @Test
    public void vacantLandRule() {
        openQuestion(0);
        choose(1);
        assertEquals("2 of 4", position());
        assertEquals(12, current().getQuestionNumber());
        assertFalse(stored(3).isActive());
        click(R.id.faLeftArrow);
        choose(2);
        assertEquals(3, current().getQuestionNumber());
        assertEquals("2 of 24", position());
    }

    /** No access to the interior (yes, with its issue) skips the interior questions. */
    @Test
    public void interiorAccessRule() {
        openQuestion(2);
        assertEquals(4, current().getQuestionNumber());
        choose(1);
        typeInDialog("dog inside");
        answer("save");
        assertEquals("dog inside", stored(4).getIssue());
        assertEquals(5, current().getQuestionNumber());
        assertFalse(stored(8).isActive() || stored(23).isActive());
        assertEquals("4 of 14", position());
        // leaving the screen (to take a photo, say) and coming back keeps the place in the form
        front.pause().stop().restart().resume();
        idle();
        assertEquals(5, current().getQuestionNumber());
        assertEquals("4 of 14", position());
    }

    /** A for-sale sign answers the HOA question with N/A; another answer clears it again. */
    @Test
    public void hoaRule() {
        openQuestion(10);
        assertEquals(12, current().getQuestionNumber());
        choose(1);
        assertEquals(13, current().getQuestionNumber());
        assertEquals("N/A", stored(13).getAnswer());
        assertTrue(questions.findViewById(R.id.faynnNABtn).isSelected());
        click(R.id.faLeftArrow);
        choose(2);
        assertFalse(stored(13).isAnswered());
        assertEquals("", stored(13).getAnswer());
    }

    /** A winterized heating system skips the temperature question; N/A also skips the winterization photos; no shows both. */
    @Test
    public void winterizationRule() {
        openQuestion(17);
        assertEquals(19, current().getQuestionNumber());
        choose(1);
        assertEquals(21, current().getQuestionNumber());
        click(R.id.faLeftArrow);
        choose(3);
        assertEquals(22, current().getQuestionNumber());
        click(R.id.faLeftArrow);
        assertEquals(19, current().getQuestionNumber());
        choose(2);
        typeInDialog("boiler drained only");
        answer("save");
        assertEquals(20, current().getQuestionNumber());
        assertTrue(stored(21).isActive());
    }

    /** The choice that asks for an issue prompts for it: cancel leaves the question open, save stores it, the issue icon edits it. */
    @Test
    public void issuePrompts() {
        openQuestion(3);
        assertEquals(5, current().getQuestionNumber());
        choose(2);
        assertEquals("please explain", dialogMessage());
        answer("Cancel");
        assertEquals(5, current().getQuestionNumber());
        assertFalse(current().isAnswered());
        choose(2);
        typeInDialog("lockbox gone");
        answer("save");
        assertEquals(6, current().getQuestionNumber());
        click(R.id.faLeftArrow);
        View icon = questions.findViewById(R.id.faynIssueIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(questions.findViewById(R.id.faynNoBtn).isSelected());
        click(R.id.faynIssueIcon);
        typeInDialog("lockbox and keys gone");
        answer("save");
        click(R.id.faRightArrow);
        assertEquals("lockbox and keys gone", stored(5).getIssue());
        assertEquals("No", stored(5).getAnswer());
    }

    /** The multiple-answer question saves every chosen row (toggled rows left out), with its issue, and shows them again. */
    @Test
    public void multipleAnswerSave() {
        openQuestion(22);
        assertEquals(24, current().getQuestionNumber());
        click(1);
        click(3);
        click(1);
        click(5);
        click(R.id.famaSave);
        typeInDialog("fence leans");
        answer("save");
        assertEquals(25, current().getQuestionNumber());
        Question q = stored(24);
        assertTrue(q.isAnswered());
        assertEquals(Arrays.asList("Exterior Package", "Fence Repair"), q.getChoiceAnswers());
        assertEquals(Arrays.asList(3, 5), q.getNumbersChosen());
        assertEquals("fence leans", q.getIssue());
        click(R.id.faLeftArrow);
        LinearLayout rows = (LinearLayout) questions.findViewById(R.id.famaLL);
        assertFalse(rows.getChildAt(0).isSelected());
        assertTrue(rows.getChildAt(2).isSelected() && rows.getChildAt(4).isSelected());
        assertEquals(View.VISIBLE, questions.findViewById(R.id.famaIssueIcon).getVisibility());
        // one more row, and the earlier answers stay
        click(1);
        click(R.id.famaSave);
        typeInDialog("fence leans");
        answer("save");
        assertEquals(Arrays.asList(3, 5, 1), stored(24).getNumbersChosen());
    }

    /** The text question is saved by the keyboard's done action, and not while it is empty. */
    @Test
    public void textQuestion() {
        openForm();
        Intent i = new Intent(app, QuestionActivity.class).putExtra("q_number", stored(1).getId());
        questions = show(QuestionActivity.class, i);
        EditText text = (EditText) questions.findViewById(R.id.fatlIssue);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(stored(1).isAnswered());
        text.setText("06/30/2030");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("06/30/2030", stored(1).getAnswer());
    }

    /** For a job that is not a maintenance job the forms row is grey and opens nothing. */
    @Test
    public void formsRowGreyForOtherJobs() {
        openJob("free", "{title:'48 Pine Rd',status:'accepted',job_type:'preservation'}");
        assertEquals(0xff777777, ((TextView) front.get().findViewById(R.id.nmFormsText)).getCurrentTextColor());
        click(R.id.formsRow);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
