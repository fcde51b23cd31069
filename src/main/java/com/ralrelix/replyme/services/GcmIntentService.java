/*
 * Turns GCM pushes handed over by GcmBroadcastReceiver into notifications or in-app broadcasts.
 * onHandleIntent branches on the "method" extra into one of five payload kinds. Each branch copies
 * chosen fields into the "prefs" SharedPreferences, optionally fetches the sender's cover image,
 * and calls generateNotification. generateNotification maps the same method string to the activity
 * the notification opens and posts it under a fixed id. After the branches, completeWakefulIntent
 * releases the wake lock that startWakefulService took in the receiver.
 */
package com.ralrelix.replyme.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.chat.ChattingActivity;
import com.ralrelix.replyme.push.CorrectionPush;
import com.ralrelix.replyme.push.ProfileViewPush;
import com.ralrelix.replyme.push.ReplyMessagePush;
import com.ralrelix.replyme.receivers.GcmBroadcastReceiver;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.SupportData;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * These fields are reassigned at the start of every onHandleIntent call. IntentService
	 * delivers intents one at a time on a single worker thread, so one message's values never
	 * overlap another's.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	Context context;
	String name, answer_text;
	protected ImageLoader imageLoader;
	public String room_id;

	private Handler handler;

	public GcmIntentService() {
		// The string passed to super names the IntentService worker thread.
		super("GcmMessageHandler");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The extras are the original GCM extras plus the serialized DataList that
		// GcmBroadcastReceiver added before starting this service.
		Bundle extras = intent.getExtras(); 
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this); 
		// messageType is used only in the log line of the correction branch.
		String messageType = gcm.getMessageType(intent);
		pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		editor = pref.edit();
		context = GcmIntentService.this;


		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(GcmIntentService.this));

		if (extras != null) {

			// The receiver filled this DataList from the same extras. It is used only in the chat
			// branch, where it is re-sent under the key "datalist".
			DataList dataList = (DataList) extras.getSerializable("dataList");

			if (extras.getString("method") != null && extras.getString("method").equals(SupportData.SEND_TO_CORRECT_TEXT)) {
				name = extras.getString("answer_user_name");
				answer_text = extras.getString("answer_text");
				String method_ = extras.getString("method");

				// commit() writes synchronously, so these values are stored before the
				// notification that leads to them is posted.
				editor.putString("question_text_push", extras.getString("question_text"));
				editor.putString("answer_user_name_push", extras.getString("answer_user_name"));
				editor.putString("answer_id_push", extras.getString("answer_id"));
				editor.putString("u_id_push", extras.getString("u_id"));
				editor.putString("regdate_push", extras.getString("regdate"));
				editor.putString("answer_text_push", extras.getString("answer_text"));
				editor.putString("answer_user_cover_push", extras.getString("answer_user_cover"));
				editor.putString("question_img_push", extras.getString("question_img"));
				editor.putString("push", "1");
				editor.commit();

				if (extras.getString("answer_user_cover") != null
						&& !extras.getString("answer_user_cover").equals("")) {

					try {
						// loadImageSync blocks until the image arrives, which is allowed because
						// onHandleIntent runs off the main thread. Any exception falls back to a
						// null icon, which generateNotification replaces with the default cover.
						Bitmap bmp = imageLoader.loadImageSync(SupportData.MAIN_PROFILE_URL + extras.getString("answer_user_cover"));
						generateNotification(context, answer_text, name, bmp, method_,"");
					}catch (Exception e){
						generateNotification(context, answer_text, name, null, method_,"");
					}

				} else {
					generateNotification(context, answer_text, name, null, method_,"");
				}


				Log.i("GCM", "Received : (" + messageType + ")  " + extras.getString("title"));
			} else if (extras.getString("method") != null && extras.getString("method").equals(SupportData.MESSAGE_PUSH)) {
				name = extras.getString("name");
				answer_text = extras.getString("message");
				String method_ = extras.getString("method");
				room_id = extras.getString("room_id");

				// The points value is saved and then announced with the
				// "com.ralrelix.replyme.main" broadcast, which is sent whether or not a
				// notification follows.
				editor.putString("points", extras.getString("points"));
				editor.commit();

				Intent j = new Intent();
				j.setAction("com.ralrelix.replyme.main");
				sendBroadcast(j);

				// The getString defaults of "" mean missing preferences never match. A message is
				// therefore only forwarded in-app when "chatting" is "active" and the stored room
				// id equals this message's room_id. Otherwise it is shown as a notification.
				if(pref.getString("chatting","").equals("active") && pref.getString("chatting_room_id", "").equals(room_id)){

					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putSerializable("datalist", dataList);
					i.putExtras(b);
					i.setAction("com.ralrelix.replyme.chatting");
					sendBroadcast(i);

				}else{
					if (extras.getString("cover_img") != null
							&& !extras.getString("cover_img").equals("")) {
						try {
							Bitmap bmp = imageLoader.loadImageSync(SupportData.MAIN_PROFILE_URL + extras.getString("cover_img"));
							generateNotification(context, answer_text, name, bmp, method_,room_id);
						} catch (Exception e){
							generateNotification(context, answer_text, name, null, method_,room_id);
						}

					} else {
						generateNotification(context, answer_text, name, null, method_,room_id);
					}
				}

			} else if (extras.getString("method") != null && extras.getString("method").equals(SupportData.REPLY_PUSH)) {
				name = extras.getString("correction_user_name");
				answer_text = extras.getString("correction_text");
				String method_ = extras.getString("method");

				// Reply pushes store only the answer id and the correcting user's id.
				editor.putString("answer_id_push", extras.getString("answer_id"));
				editor.putString("user_id_push", extras.getString("correction_user_id"));
				editor.commit();

				if (extras.getString("correction_user_cover") != null
						&& !extras.getString("correction_user_cover").equals("")) {
					try {
						Bitmap bmp = imageLoader.loadImageSync(SupportData.MAIN_PROFILE_URL + extras.getString("correction_user_cover"));
						generateNotification(context, answer_text, name, bmp, method_,"");
					}catch (Exception e){
						generateNotification(context, answer_text, name, null, method_,"");
					}

				} else {
					generateNotification(context, answer_text, name, null, method_,"");
				}

			} else if (extras.getString("method") != null && extras.getString("method").equals(SupportData.LIKE_PUSH)) {
				name = extras.getString("correction_user_name");
				// Like payloads carry no text, so the notification body comes from a string
				// resource.
				answer_text = getResources().getString(R.string.like_push_text);
				String method_ = extras.getString("method");

				editor.putString("user_id", extras.getString("user_id"));
				editor.putString("like_back_page","like_back_page");
				editor.commit();

				if (extras.getString("correction_user_cover") != null
						&& !extras.getString("correction_user_cover").equals("")) {
					try {
						Bitmap bmp = imageLoader.loadImageSync(SupportData.MAIN_PROFILE_URL + extras.getString("correction_user_cover"));
						generateNotification(context, answer_text, name, bmp, method_,"");
					}catch (Exception e){
						generateNotification(context, answer_text, name, null, method_,"");
					}

				} else {
					generateNotification(context, answer_text, name, null, method_,"");
				}

			}else if (extras.getString("method") != null && extras.getString("method").equals(SupportData.LIKE_PUSH_BACK)) {
				// This branch matches the LIKE_PUSH branch except that "like_back_page" is stored
				// as "like_back_page_back".
				name = extras.getString("correction_user_name");
				answer_text = getResources().getString(R.string.like_push_text);
				String method_ = extras.getString("method");

				editor.putString("user_id", extras.getString("user_id"));
				editor.putString("like_back_page","like_back_page_back");
				editor.commit();

				if (extras.getString("correction_user_cover") != null
						&& !extras.getString("correction_user_cover").equals("")) {
					try {
						Bitmap bmp = imageLoader.loadImageSync(SupportData.MAIN_PROFILE_URL + extras.getString("correction_user_cover"));
						generateNotification(context, answer_text, name, bmp, method_,"");
					}catch (Exception e){
						generateNotification(context, answer_text, name, null, method_,"");
					}
				} else {
					generateNotification(context, answer_text, name, null, method_,"");
				}

			}

			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	// Put the message into a notification and post it.
	private static void generateNotification(Context context, String message, String title, Bitmap icon, String method_, String room_id) {
		PendingIntent intent;
		Intent notificationIntent = null;
		// The regex "\\\\n" matches a literal backslash followed by n, not a real newline. For
		// example, the text hi\nthere becomes "hi  there" with two spaces.
		String s = message.replaceAll("\\\\n", "  ");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notification;
		// A null icon is replaced by the default_cover drawable scaled to 140x140. A supplied icon
		// is scaled to 150x150 instead. Both are blurred through SupportData.blurBitmap before
		// being used as the large icon. The false filter argument gives unfiltered scaling.
		if(icon == null){
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);
			int width = 140;
			int height = 140;
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bm, width, height, false);
			resizedbitmap = SupportData.blurBitmap(resizedbitmap);
			notification = new NotificationCompat.Builder(context);
			notification.setSmallIcon(R.drawable.ic_launcher);
			notification.setContentTitle(title);
			notification.setTicker(title);
			notification.setContentText(s);
			notification.setAutoCancel(true);
			notification.setLargeIcon(resizedbitmap);
			notification.setSubText("Reply Me");
		}else{
			int width = 150, height= 150;
			Bitmap resizedbitmap2 = Bitmap.createScaledBitmap(icon, width, height, false);
			resizedbitmap2 = SupportData.blurBitmap(resizedbitmap2);
			notification = new NotificationCompat.Builder(context);
			notification.setSmallIcon(R.drawable.ic_launcher);
			notification.setContentTitle(title);
			notification.setTicker(title);
			notification.setContentText(s);
			notification.setAutoCancel(true);
			notification.setLargeIcon(resizedbitmap2);
			notification.setSubText("Reply Me");
		}


		// Both like variants open ProfileViewPush. Only the chat case adds an extra, room_id, so
		// ChattingActivity knows which room to open.
		if(method_.equals(SupportData.SEND_TO_CORRECT_TEXT)){
			notificationIntent = new Intent(context, CorrectionPush.class);
		}
		else if(method_.equals(SupportData.LIKE_PUSH) || method_.equals(SupportData.LIKE_PUSH_BACK)){
			notificationIntent = new Intent(context, ProfileViewPush.class);
		}
		else if(method_.equals(SupportData.MESSAGE_PUSH)){							
			notificationIntent = new Intent(context, ChattingActivity.class);
			notificationIntent.putExtra("room_id", room_id);
		}
		else if(method_.equals(SupportData.REPLY_PUSH)){
			notificationIntent = new Intent(context, ReplyMessagePush.class);
		}

		// NEW_TASK is required to start an activity from a service context. CLEAR_TASK replaces
		// whatever task already exists for that activity.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 is shared by all notifications, so FLAG_UPDATE_CURRENT reuses the
		// existing PendingIntent and overwrites its extras, such as room_id. FLAG_ONE_SHOT lets it
		// fire only once.
		intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|
				PendingIntent.FLAG_ONE_SHOT);

		notification.setContentIntent(intent);

		// The LED is red, on for 3000 ms and off for 3000 ms.
		notification.setLights(Color.RED, 3000, 3000);
		notification.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);	      

		Notification push = notification.build();
		// Id 1 is shared by every notification, so each new push replaces the one still showing
		// instead of stacking.
		notificationManager.notify(1, push);

	}

}
