/*
 * Posts the user's feedback text as JSON to the feedback endpoint and reports the result with a
 * toast. Either button handler reads the field and, if it is not empty, starts
 * SendFeedbackOperation. That task shows the inherited progress dialog, sends in the background,
 * then clears the field on success and hides the dialog. No job is needed, so unlike the contact
 * screen nothing is checked in onStart.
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

public class FeedbackActivity extends TMActivity {

    EditText et;
    String feedbackText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
    }

    /**
     * Calls submitBtn, so both handler names behave the same.
     */
    public void sendBtn(View v){
        submitBtn(v);
    }

    public void submitBtn(View v){
        et = (EditText) findViewById(R.id.feedbackField);
        feedbackText = et.getText().toString();
        // Nothing is sent for empty text, and no message is shown; text of only spaces counts as
        // non-empty.
        if(!feedbackText.isEmpty()){
            new SendFeedbackOperation().execute();
        }

    }

    private class SendFeedbackOperation extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute(){
            pd.setMessage("Sending...");
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = "https://api.service.example/api/v1/feedbacks";

            // When no network is available this returns false without trying the request.
            if(Util.isNetworkAvailable(getApp())){
                try{
                    HttpPost post = new HttpPost(url);

                    post.addHeader(getApp().getContentHeader());
                    post.addHeader(getApp().getAuthHeader());

                    DefaultHttpClient httpClient = new DefaultHttpClient();

                    JSONObject jsonFeedback = new JSONObject();

                    jsonFeedback.put("text", feedbackText);

                    // Wraps the JSON object, which has one "text" field, as UTF-8 bytes for the
                    // request body.
                    ByteArrayEntity postBody = new ByteArrayEntity(jsonFeedback.toString().getBytes("UTF8"));
                    post.setEntity(postBody);
                    HttpResponse res = httpClient.execute(post);

                    // Success is judged only from the HTTP status code.
                    if(Util.isWebRequestSuccessful(res.getStatusLine().getStatusCode()))
                        return true;
                    else
                        return false;
                }catch(JSONException e){
                    // Any JSON or I/O failure is printed and reported as false, which leads to the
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
                Toast.makeText(FeedbackActivity.this, "feedback sent, thank you for your input!", Toast.LENGTH_SHORT).show();
                et.setText("");
            } else {
                Toast.makeText(FeedbackActivity.this, "there was an error. check your connection and try again.", Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed only if it is still visible.
            if(pd.isShowing())
                pd.dismiss();

        }
    }

}
