/*
 * Fetches one room's messages from the server, shows them under a header about the question the
 * room began from, posts new ones and appends those pushed in while the screen is in front.
 * onCreate builds the views and the list adapter over arrayList, then calls getMessages. Sending
 * and fetching both post a form built by roomEntity, and the replies come back to
 * onDataRequestComplete, which fetches the room again after a send. onResume and onPause pair the
 * shared-preference flags with the receiver registration, and the adapter places each row by
 * comparing its user id with my_id from the last fetch.
 */
package com.ralrelix.replyme.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.SupportData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages of one room ("room_id" extra), own and the friend's apart, a field to send one,
 * and the messages GcmIntentService broadcasts while this room is shown.
 */
public class ChattingActivity extends Activity implements RequestCompleted {

    ListView chat_list;
    EditText message_text;
    Button send_message;

    View header;
    LinearLayout friend_question;
    TextView text_question;
    TextView detail_answer;

    String room_id;
    /**
     * Starts empty so the adapter's comparison never meets null. Until a fetch reply sets it,
     * every row, such as one broadcast in first, is drawn on the friend side.
     */
    String my_id = "";
    /**
     * Null until a fetch reply carries "aid", so a tap on the detail link before that starts the
     * answer screen with a null id.
     */
    String answer_id;

    SharedPreferences pref;
    /**
     * One editor is kept and reused by onResume and onPause, each of which ends with commit.
     */
    SharedPreferences.Editor editor;
    Context context;

    ArrayList<DataList> arrayList;
    DataAdapter dataAdapter;
    DisplayImageOptions options;
    ChattingReceiver chattingReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chatting_layout);

        context = this;

        pref = getSharedPreferences("prefs", MODE_PRIVATE);
        editor = pref.edit();

        // Opened from a notification the process may be new, so the loader is set up here.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getBaseContext()));

        // Shared with the adapter: the cover drawable stands in while loading, for an empty URI
        // and on failure, and pictures are drawn with corners rounded by 20 pixels.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover)
                .showImageForEmptyUri(R.drawable.default_cover)
                .showImageOnFail(R.drawable.default_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // Required: it goes into every request form and into the preferences that mark this room
        // as open.
        room_id = getIntent().getExtras().getString("room_id");

        chat_list = (ListView) findViewById(R.id.chat_list);
        message_text = (EditText) findViewById(R.id.message_text);
        send_message = (Button) findViewById(R.id.send_message);

        header = getLayoutInflater().inflate(R.layout.header_chat, null);
        friend_question = (LinearLayout) header.findViewById(R.id.friend_question);
        text_question = (TextView) header.findViewById(R.id.text_question);
        detail_answer = (TextView) header.findViewById(R.id.detail_answer);

        // The header goes in before setAdapter, as older platforms require.
        chat_list.addHeaderView(header);

        arrayList = new ArrayList<DataList>();
        // The adapter wraps arrayList itself, so the list is changed in place (clear, add) and
        // then announced with notifyDataSetChanged. Assigning a new list to the field would leave
        // the adapter showing the old one.
        dataAdapter = new DataAdapter(context, arrayList);
        chat_list.setAdapter(dataAdapter);

        // Created once and reused, so onPause unregisters the very object that onResume
        // registered.
        chattingReceiver = new ChattingReceiver();

        // Opens the answer the room started from, with its corrections.
        detail_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuestionDetailActivity.class);
                intent.putExtra("answer_id", answer_id);
                startActivity(intent);
            }
        });

        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // First load: the list stays empty apart from the header until its reply arrives.
        getMessages();
    }

    /**
     * The form both requests start from: the member's credentials and the room.
     */
    private MultipartEntity roomEntity() throws UnsupportedEncodingException {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        // Both credentials fall back to an empty string when absent, so the form is still sent and
        // the server decides.
        reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
        reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
        reqEntity.addPart("room_id", new StringBody(room_id, chars));
        return reqEntity;
    }

    public void getMessages() {
        try {
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.GET_MESSAGES, roomEntity(), context, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty text is refused with a toast.
     */
    public void sendMessage() {
        // Only the trimmed text is tested, but the untrimmed text is sent: "  hi " goes out with
        // its spaces, while "   " is refused.
        if (!message_text.getText().toString().trim().equals("")) {
            Charset chars = Charset.forName("UTF-8");
            try {
                MultipartEntity reqEntity = roomEntity();
                reqEntity.addPart("message", new StringBody(message_text.getText().toString(), chars));

                HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.SEND_MESSAGE, reqEntity, context, false);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.message_empty), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The two replies are told apart by "method": "getMessages" is the room, whose header and
     * messages replace the list; "sendMessage" is a sent message: the field is emptied and the
     * room is read again.
     */
    @Override
    public void onDataRequestComplete(JSONObject result) {
        try {
            // A null result or any result other than SUCCESS gets the generic toast. A reply
            // missing "result" or "method" throws JSONException, which is only printed, so no
            // toast appears.
            if (result != null && result.getString("result").equals("SUCCESS")) {
                if (result.getString("method").equals("sendMessage")) {
                    // The field is emptied only once the server reports success, so a failed send
                    // keeps the text for another try.
                    message_text.setText("");
                    // Rather than appending the sent text locally, the whole room is fetched
                    // again, so the list shows the server's copy with its user id and date.
                    getMessages();
                } else if (result.getString("method").equals("getMessages")) {
                    // isNull is true for a missing key as well as for a JSON null, so in both
                    // cases the value from an earlier fetch is kept.
                    if (!result.isNull("my_id")) {
                        my_id = result.getString("my_id");
                    }

                    if (!result.isNull("aid")) {
                        answer_id = result.getString("aid");
                    }

                    if (!result.isNull("question")) {
                        text_question.setText(result.getString("question"));
                        friend_question.setVisibility(View.VISIBLE);
                    } else {
                        friend_question.setVisibility(View.GONE);
                    }

                    // The list is rebuilt from scratch, so a message broadcast in since the
                    // request went out is dropped unless the server's list already holds it.
                    arrayList.clear();
                    // getString on a key holding an array returns its JSON text, so "data" parses
                    // here whether the server sends an array or a string holding one.
                    JSONArray jsonArray = new JSONArray(result.getString("data"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        DataList dataList = new DataList();
                        // uid is what the adapter compares with my_id to pick the side of the row.
                        dataList.set_id(jsonObject.getString("uid"));
                        dataList.setName(jsonObject.getString("name"));
                        dataList.setImage_url(jsonObject.getString("cover_img"));
                        dataList.setMessage(jsonObject.getString("message"));
                        dataList.setRegdate(jsonObject.getString("regdate"));
                        arrayList.add(dataList);
                    }
                    showMessages();
                }
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the fetch reply and the receiver: the list is redrawn from arrayList and then
     * jumps to the bottom.
     */
    private void showMessages() {
        dataAdapter.notifyDataSetChanged();
        // The header is position 0 in the ListView, while getCount counts messages only. With
        // three messages getCount is 3, and position 3 is the last message.
        chat_list.setSelection(dataAdapter.getCount());
    }

    @Override
    public void internetConnectionProblem(String conectFail) {
        // The failure text is ignored; the same shared dialog is shown for every connection
        // problem.
        SupportData.internetConnectionDialog(context);
    }

    /**
     * While shown, GcmIntentService hands this room's messages to the receiver instead of posting
     * a notification.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // commit writes synchronously, so the flags are stored before the receiver is registered.
        editor.putString("chatting", "active");
        editor.putString("chatting_room_id", room_id);
        editor.commit();
        // Registered here and unregistered in onPause, so each registration has exactly one
        // matching removal. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(chattingReceiver, new IntentFilter("com.ralrelix.replyme.chatting"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Emptied so the room no longer counts as open once the screen leaves the front.
        editor.putString("chatting", "");
        editor.putString("chatting_room_id", "");
        editor.commit();
        unregisterReceiver(chattingReceiver);
    }

    private class ChattingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a DataList under "datalist" changes nothing. One with it is
            // appended, and the list scrolls to it.
            DataList dataList = (DataList) intent.getExtras().getSerializable("datalist");
            if (dataList != null) {
                arrayList.add(dataList);
                showMessages();
            }
        }
    }

    /**
     * A message whose user id is the one the server names as this member's goes on the right
     * (my_ll), any other on the left (friend_ll).
     */
    public class DataAdapter extends ArrayAdapter<DataList> {

        Context context;
        private LayoutInflater mInflater;

        public DataAdapter(Context context, ArrayList<DataList> object) {
            super(context, 0, object);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            View rowView = convertView;
            // A new row is inflated and its views are looked up once into a ViewHolder kept in the
            // tag. A recycled row takes its holder back from the tag.
            if (rowView == null) {

                holder = new ViewHolder();

                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = mInflater.inflate(R.layout.item_chat, null);

                holder.friend_ll = (LinearLayout) rowView.findViewById(R.id.friend_ll);
                holder.friend_profile_img = (ImageView) rowView.findViewById(R.id.friend_profile_img);
                holder.friend_name = (TextView) rowView.findViewById(R.id.friend_name);
                holder.friend_reg_date = (TextView) rowView.findViewById(R.id.friend_reg_date);
                holder.friend_message = (TextView) rowView.findViewById(R.id.friend_message);
                holder.my_ll = (LinearLayout) rowView.findViewById(R.id.my_ll);
                holder.my_profile_image = (ImageView) rowView.findViewById(R.id.my_profile_image);
                holder.my_name = (TextView) rowView.findViewById(R.id.my_name);
                holder.my_reg_date = (TextView) rowView.findViewById(R.id.my_reg_date);
                holder.my_message = (TextView) rowView.findViewById(R.id.my_message);

                rowView.setTag(holder);

            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            DataList data = getItem(position);

            if (data != null) {

                ImageView profile_image;
                TextView reg_date;

                // Both sides are set on every row because a recycled row may still show the
                // other side.
                if (my_id.equals(data.get_id())) {
                    holder.my_ll.setVisibility(View.VISIBLE);
                    holder.friend_ll.setVisibility(View.GONE);
                    holder.my_name.setText(data.getName());
                    holder.my_message.setText(data.getMessage());
                    profile_image = holder.my_profile_image;
                    reg_date = holder.my_reg_date;
                } else {
                    holder.friend_ll.setVisibility(View.VISIBLE);
                    holder.my_ll.setVisibility(View.GONE);
                    holder.friend_name.setText(data.getName());
                    holder.friend_message.setText(data.getMessage());
                    profile_image = holder.friend_profile_img;
                    reg_date = holder.friend_reg_date;
                }

                try {
                    // A null date leaves the date view as it is. A date that getconvertdate cannot
                    // parse is printed and also leaves the view unchanged.
                    if (data.getRegdate() != null) {
                        reg_date.setText(SupportData.getconvertdate(data.getRegdate()));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The stored value is appended to the profile base URL, and with the shared
                // options a picture that cannot be loaded shows the default cover.
                ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + data.getImage_url(), profile_image, options);

            }

            return rowView;
        }

        private class ViewHolder {
            LinearLayout friend_ll;
            ImageView friend_profile_img;
            TextView friend_name;
            TextView friend_reg_date;
            TextView friend_message;
            LinearLayout my_ll;
            ImageView my_profile_image;
            TextView my_name;
            TextView my_reg_date;
            TextView my_message;
        }
    }
}
