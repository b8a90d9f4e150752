/*
 * Lists the active questions of the current job's first form and opens QuestionActivity for a
 * tapped question. onStart finishes without a current job and otherwise calls setUpForm, which
 * loads the job's forms. If there are none, CreateForm builds one in the background and then calls
 * setUpForm again, up to a fixed number of tries. onResume filters the questions again when the
 * screen comes back.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.QuestionAdapter;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Question;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormsActivity extends TMActivity {

    private List<Question> questions;
    private List<Question> activeQuestions;

    private List<Form> forms;

    private QuestionAdapter qa;
    private ListView lv;

    /**
     * Counts empty form loads; CreateForm starts only while this is below 5, so at most four
     * creation tries run (counts 1 to 4), and it is not reset in this class.
     */
    private int attempt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_qlist);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(this.getApp().getCurrentJob() == null)
            finish();
        else
            setUpForm();


    }

    @Override
    public void onResume(){

        super.onResume();

        if(qa != null){
            activeQuestions = filterQuestions(questions);
            qa.notifyDataSetChanged();
        }
    }


    /**
     * Returns a new list of only the questions whose isActive() is true, in their original order;
     * the input is unchanged and an empty input gives an empty list.
     */
    public List<Question> filterQuestions(List<Question> questions){
        List<Question> newList = new ArrayList<Question>();

        for(Question q : questions){
            if(q.isActive())
                newList.add(q);
        }

        return newList;
    }

    public void setUpForm(){
        // need to get forms for current job
        forms = getApp().getFormsForJob(this.getApp().getCurrentJob());

        // if the forms have a list
        if(forms.size() > 0){
            // Only the first form is shown; any others are ignored.
            Form form = forms.get(0);

            //setup header date
            if(form.getDate() == null){
                // A form with no date gets the current date, set on the form object itself, so the
                // header always has a date to format.
                form.setDate(new Date());
            }

            TextView dateTxt = (TextView)findViewById(R.id.qlDateTxt);
            // Formats the date as two-digit month and day and a four-digit year, separated by
            // slashes.
            dateTxt.setText("Completed on " + (new SimpleDateFormat("MM/dd/yyyy").format(form.getDate())));

            // setup listview
            // clone list
            questions = new ArrayList<Question>(form.getQuestions());
            activeQuestions = filterQuestions(questions);

            qa = new QuestionAdapter(filterQuestions(activeQuestions), this);
            lv = (ListView)findViewById(R.id.qlList);
            lv.setAdapter(qa);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(FormsActivity.this, QuestionActivity.class);
                    // The tapped position is looked up in activeQuestions, and that question's id
                    // is sent as the "q_number" extra.
                    intent.putExtra("q_number", activeQuestions.get(position).getId());
                    FormsActivity.this.startActivity(intent);
                }
            });
        }
        else{
            // form does not exist
            attempt ++;

            if(attempt < 5)
                new CreateForm().execute();
        }

    }



    public class CreateForm extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            // The progress dialog is used only if the base class has created it.
            if(pd != null){
                pd.setMessage("Loading Form...");
                pd.show();
            }
        }
        @Override
        protected Void doInBackground(Void... arg0)
        {
            getApp().createCyprexxForm(getApp().getCurrentJob());

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if(pd != null && pd.isShowing())
                pd.dismiss();
            // Runs setUpForm again to show the new form or, if still none exist, to try again
            // while under the limit.
            setUpForm();
        }
    }
}
