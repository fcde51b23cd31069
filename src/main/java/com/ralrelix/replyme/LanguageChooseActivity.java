/*
 * Loads the available languages from the server into two spinners, then sends the chosen native
 * and learning language codes and stores the profile that comes back. getLanguages and saveData
 * both post requests whose replies arrive in onDataRequestComplete, which tells them apart by the
 * "method" field: "languages" fills the spinners and "insert" writes the profile to the "prefs"
 * file and opens MainActivity. The save button is made unclickable while a save is pending and
 * clickable again on any reply or connection problem.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.SupportData;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageChooseActivity extends Activity implements RequestCompleted {
    Context context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Spinner native_lng;
    Spinner learning_lng;
    Button save_btn;
    /**
     * Kept parallel to languageList: index i in both lists is the same language, so a spinner
     * position is also a languageList index.
     */
    ArrayList<String> languageArray;
    ArrayList<DataList> languageList;
    /**
     * Indexes into languageList; 0, the first language, until a spinner reports a selection or the
     * device locale matches.
     */
    int native_selected = 0;
    int learning_selected = 0;
    String questions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar so the chooser runs full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.language_choose_layout);
        context = this;
        pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        native_lng = (Spinner) findViewById(R.id.native_lng);
        learning_lng = (Spinner) findViewById(R.id.learning_lng);
        save_btn = (Button) findViewById(R.id.save_btn);
        languageArray = new ArrayList<String>();
        languageList = new ArrayList<DataList>();
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be saved before the languages have loaded.
                if (languageList.isEmpty()) {
                    return;
                }
                // Stops a second tap from sending a second save while the first is pending.
                save_btn.setClickable(false);
                saveData();
            }
        });

        native_lng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions equal languageList indexes because the spinner's adapter is
                // built from languageArray.
                native_selected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

        learning_lng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                learning_selected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        getLanguages();
    }

    public void saveData() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            // The account email from SupportData is sent as "mid".
            reqEntity.addPart("mid", new StringBody(SupportData.getAccounEmail(context), chars));
            reqEntity.addPart("token", new StringBody(pref.getString("token", ""), chars));
            reqEntity.addPart("device_id", new StringBody(SupportData.getDeviceID(context), chars));
            // With languageList [en, fr, de], native_selected 1 and learning_selected 2, this
            // sends "fr" and "de".
            reqEntity.addPart("native_lng", new StringBody(languageList.get(native_selected).getCode(), chars));
            reqEntity.addPart("learning_lng", new StringBody(languageList.get(learning_selected).getCode(), chars));

            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.ADD_TOKEN, reqEntity, context, true);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void getLanguages() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(SupportData.getAccounEmail(context), chars));
            reqEntity.addPart("token", new StringBody(pref.getString("token", ""), chars));
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.GET_LANGUAGES, reqEntity, context, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataRequestComplete(JSONObject result) {
        // A failed save can be tapped again; a saved one leaves this screen.
        save_btn.setClickable(true);
        try {
            // A failed request or a malformed reply arrives as null and stores nothing.
            if (result == null) {
                return;
            }
            // Every key read in this branch must be present; a missing one throws JSONException
            // before commit, so nothing is committed and the screen stays.
            if (result.getString("method").equals("insert")) {
                editor.putString("mid", result.getString("mid"));
                editor.putString("authkey", result.getString("authkey"));
                editor.putString("name", result.getString("name"));
                editor.putString("birthday", result.getString("birthday"));
                editor.putString("cover_img", result.getString("cover_img"));
                editor.putString("native_lng", result.getString("native_lng"));
                editor.putString("learning_lng", result.getString("learning_lng"));
                editor.putString("status", result.getString("status"));
                editor.putString("gender", result.getString("gender"));
                editor.putString("token", result.getString("token"));
                editor.putString("device_id", result.getString("device_id"));
                editor.putString("alarm_status", result.getString("alarm_status"));
                editor.putString("points", result.getString("points"));
                editor.putString("whatsapp", result.getString("whatsapp"));
                editor.putString("line", result.getString("line"));
                editor.putString("messenger", result.getString("messenger"));
                editor.putString("viber", result.getString("viber"));
                editor.putString("skype", result.getString("skype"));
                editor.putString("wechat", result.getString("wechat"));
                editor.putString("katok", result.getString("katok"));
                editor.putString("description", result.getString("description"));
                editor.putString("alarm_status", result.getString("alarm_status"));
                // The server's "language" field is stored under "learning_language".
                editor.putString("learning_language", result.getString("language"));

                // isNull is true for a missing key or a JSON null, so these two keys are optional.
                if (!result.isNull("question_date")) {
                    editor.putString("question_date", result.getString("question_date"));
                }
                if (!result.isNull("images")) {
                    editor.putString("images", result.getString("images"));
                }
                // commit writes synchronously, so MainActivity sees the new values when it starts.
                editor.commit();
                SupportData.deleteProfileImage();
                // Read after the commit, so a missing "questions" key leaves the profile saved but
                // never opens MainActivity.
                questions = result.getString("questions");
                Intent intent = new Intent(LanguageChooseActivity.this, MainActivity.class);
                intent.putExtra("question", questions);
                startActivity(intent);
                // Finishing removes this screen, so Back from MainActivity does not return here.
                finish();
            } else if (result.getString("method").equals("languages")) {
                // Each entry needs "id", "language" and "code"; the two lists are appended in the
                // same order.
                JSONArray jsonArray = new JSONArray(result.getString("data"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DataList dataList = new DataList();
                    dataList.set_id(jsonObject.getString("id"));
                    dataList.setName(jsonObject.getString("language"));
                    dataList.setCode(jsonObject.getString("code"));
                    languageList.add(dataList);
                    languageArray.add(jsonObject.getString("language"));
                }
                for (int i = 0; i < languageList.size(); i++) {
                    // Preselects the device's language: a French locale gives "fr", which selects
                    // the entry whose code is "fr"; with no match native_selected keeps its value.
                    if (Locale.getDefault().getLanguage().equals(languageList.get(i).getCode())) {
                        native_selected = i;
                        break;
                    }
                }

                // One adapter serves both spinners; the learning spinner gets no setSelection, so
                // it starts on position 0.
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_row, languageArray);
                native_lng.setAdapter(adapter);
                native_lng.setSelection(native_selected);
                learning_lng.setAdapter(adapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void internetConnectionProblem(String conectFail) {
        // A save that failed to connect can be tapped again.
        save_btn.setClickable(true);
    }
}
