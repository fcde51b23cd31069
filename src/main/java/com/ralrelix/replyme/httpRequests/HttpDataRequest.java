/*
 * Sends a multipart POST request to a server URL and hands the parsed JSON reply back to the
 * calling context, which is cast to RequestCompleted. httpPostRequest either reports a
 * connectivity problem at once or starts a background task. That task shows an optional progress
 * dialog, runs the request off the UI thread, then dismisses the dialog and delivers the result,
 * which is null when the request or parsing fails.
 */
package com.ralrelix.replyme.httpRequests;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.supports.SupportData;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDataRequest {

    /**
     * Each call builds a new client and reads the whole response body as text without checking the
     * status code. A body that is not a JSON object makes the JSONObject constructor throw
     * JSONException.
     */
    private static JSONObject requestToServer(String path, MultipartEntity reqEntityReq)
            throws IOException,JSONException
    {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(path);

        httppost.setEntity(reqEntityReq);
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();

        String result = EntityUtils.toString(entity);
        JSONObject jsonObject = new JSONObject(result);

        return jsonObject;
    }

    public static void httpPostRequest(String path, MultipartEntity reqEntityReq, Context context,boolean showProgress)
    {
        if(SupportData.isInternetAvailable())
        {
            new HttpDataRequest.sendDataAsyncTask(path, reqEntityReq, context,showProgress).execute();
        }

        else
        {

            // The context must implement RequestCompleted, or this cast throws ClassCastException;
            // the task's constructor relies on the same cast.
            RequestCompleted mCallBack = (RequestCompleted) context;
            mCallBack.internetConnectionProblem(context.getResources().getString(R.string.internet_problems));
        }
    }

    private static class sendDataAsyncTask extends AsyncTask<Void, Void, JSONObject>
    {
        /**
         * jsonObject keeps its null start value whenever doInBackground catches an exception, so
         * that null is what the callback receives.
         */
        String path = "";
        JSONObject jsonObject = null;
        MultipartEntity reqEntity;
        RequestCompleted mCallBack;
        ProgressDialog progressDialog;

        public sendDataAsyncTask(String path, MultipartEntity reqEntityReq, Context context,boolean showProgress)
        {
            this.path = path;
            reqEntity = reqEntityReq;
            mCallBack = (RequestCompleted) context;

            // The dialog exists only when showProgress is true, which is why onPreExecute and
            // onPostExecute both null-check it.
            if(showProgress) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Replay ME");
                progressDialog.setMessage("Please wait");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            try {
                jsonObject = requestToServer(path, reqEntity);
            } catch (IOException | JSONException e) {
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            // Runs on the UI thread after the dialog is dismissed, with either the parsed reply or
            // null.
            mCallBack.onDataRequestComplete(result);
        }
    }
}
