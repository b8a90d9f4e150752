/*
 * Sends a contact request for the current job as a JSON POST and reports the result with a toast.
 * The submit handler reads the text field and, if it is not empty, starts SendContactOperation.
 * That task shows the inherited progress dialog, posts in the background, and dismisses the dialog
 * when done. onStart finishes the activity when no job is selected, since the request path is
 * built from the job's id.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.util.Util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailContractorActivity extends TMActivity {

    EditText et;
    String contactText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ec_email_contractor);
    }

    @Override
    public void onStart(){
        super.onStart();
        if(this.getApp().getCurrentJob() == null)
            finish();
    }

    /**
     * Calls submitBtn, so either handler name sends the same request.
     */
    public void sendBtn(View v){
        submitBtn(v);
    }

    public void submitBtn(View v){
        et = (EditText) findViewById(R.id.ecTxtFld);
        contactText = et.getText().toString();
        // Empty text sends nothing and shows no message; whitespace-only text is not empty and is
        // sent.
        if(!contactText.isEmpty()){
            new SendContactOperation().execute();
        }

    }

    private class SendContactOperation extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute(){
            pd.setMessage("Sending...");
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The job id is read when the task runs, so the request targets whichever job is
            // current at that moment.
            String url = "https://api.service.example/api/v1/jobs/" +getApp().getCurrentJob().getId() + "/contact_request";

            // With no network the request is skipped and reported as a failure.
            if(Util.isNetworkAvailable(getApp())){
                try{
                    HttpPost post = new HttpPost(url);

                    post.addHeader(getApp().getContentHeader());
                    post.addHeader(getApp().getAuthHeader());

                    DefaultHttpClient httpClient = new DefaultHttpClient();

                    JSONObject jsonFeedback = new JSONObject();

                    jsonFeedback.put("text", contactText);

                    // The body is the JSON object with one "text" field, encoded as UTF-8 bytes.
                    post.setEntity(new ByteArrayEntity(jsonFeedback.toString().getBytes("UTF8")));
                    HttpResponse res = httpClient.execute(post);

                    // Only the status code decides success; the response body is not read.
                    if(Util.isWebRequestSuccessful(res.getStatusLine().getStatusCode()))
                        return true;
                    else
                        return false;
                }catch(JSONException e){
                    // JSON and I/O errors are printed and turned into false, so the user sees the
                    // error toast.
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed request keeps the text, so it can be sent again.
            if (result) {
                Toast.makeText(EmailContractorActivity.this, "an email has been sent", Toast.LENGTH_SHORT).show();
                et.setText("");
            } else {
                Toast.makeText(EmailContractorActivity.this, "there was an error. check your connection and try again.", Toast.LENGTH_LONG).show();
            }
            // Dismisses only while the dialog is still showing.
            if(pd.isShowing())
                pd.dismiss();

        }
    }
}
