package com.ralrelix.replyme.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.SpannableString;
import android.util.Log;

import com.ralrelix.replyme.services.GcmIntentService;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.SupportData;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition. The {@code IntentService} calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} when it is ready to
 * release the wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.w("C2DM", "Registration Receiver called");
		// Only the GCM RECEIVE action is handled. Any other action starts no service and sets no
		// result code.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {

			DataList dataList = new DataList();	
	
			// The "method" extra decides which payload keys are copied into the DataList. If the
			// method is missing or unknown, the DataList stays empty but is still forwarded. The
			// null check comes first so that equals() is never called on null.
			if(intent.getStringExtra("method")!= null && intent.getStringExtra("method").equals(SupportData.SEND_TO_CORRECT_TEXT)){
				dataList.setQuestion(intent.getStringExtra("question_text"));
				dataList.setName(intent.getStringExtra("answer_user_name"));
				dataList.set_id(intent.getStringExtra("answer_id"));
				dataList.setRegdate(intent.getStringExtra("regdate"));
				dataList.setAnswer(new SpannableString(intent.getStringExtra("answer_text")));
				dataList.setImage_url(intent.getStringExtra("answer_user_cover"));
				dataList.setQuestion_image_url(intent.getStringExtra("question_img"));
				dataList.setMethod(intent.getStringExtra("method"));
			}else if(intent.getStringExtra("method")!= null && intent.getStringExtra("method").equals(SupportData.MESSAGE_PUSH)){				
				dataList.setPoints(intent.getStringExtra("points"));
				dataList.setRoom_id(intent.getStringExtra("room_id"));
				dataList.setName(intent.getStringExtra("name"));//User Name
				dataList.set_id(intent.getStringExtra("uid"));//User Id
				dataList.setImage_url(intent.getStringExtra("cover_img")); //User cover images
				dataList.setMid(intent.getStringExtra("mid"));// Message id
				dataList.setMessage(intent.getStringExtra("message"));//Message
				dataList.setRegdate(intent.getStringExtra("regdate"));//Date
				dataList.setAnswer_id(intent.getStringExtra("aid"));
				dataList.setQuestion(intent.getStringExtra("question"));
				dataList.setQuestion_image_url(intent.getStringExtra("question_img"));
				dataList.setMethod(intent.getStringExtra("method"));
			}else if(intent.getStringExtra("method")!= null && intent.getStringExtra("method").equals(SupportData.REPLY_PUSH)){
				dataList.set_id(intent.getStringExtra("answer_id"));
				dataList.setUser_id(intent.getStringExtra("correction_user_id"));
				dataList.setName(intent.getStringExtra("correction_user_name"));
				dataList.setImage_url(intent.getStringExtra("correction_user_cover"));
				dataList.setAnswer(new SpannableString(intent.getStringExtra("correction_text")));
				dataList.setMethod(intent.getStringExtra("method"));
			}else if(intent.getStringExtra("method")!= null && intent.getStringExtra("method").equals(SupportData.LIKE_PUSH)){
				dataList.set_id(intent.getStringExtra("answer_id"));
				dataList.setName(intent.getStringExtra("correction_user_name"));
				dataList.setMethod(intent.getStringExtra("method"));
				// Both like variants share the same fields, so the type string is what tells them
				// apart. The service stores the same two values under "like_back_page".
				dataList.setType("like_back_page");				
			}else if(intent.getStringExtra("method")!= null && intent.getStringExtra("method").equals(SupportData.LIKE_PUSH_BACK)){
				dataList.set_id(intent.getStringExtra("answer_id"));
				dataList.setName(intent.getStringExtra("correction_user_name"));
				dataList.setMethod(intent.getStringExtra("method"));
				dataList.setType("like_back_page_back");				 
			}
			

			// Briefly acquire a full wake lock to wake the screen
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE keeps it lit
			// for a short time after the release that follows.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");
			wakeLock.acquire();

			wakeLock.release();
			Log.i("GcmBroadcastReceiver.java | onReceive", "|=================|");

			// Explicitly specify that GcmIntentService will handle the intent.
			ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());

			// The DataList is serialized into the same intent that goes to the service. The
			// service therefore gets both the raw GCM extras and the object under "dataList", so
			// DataList must stay Serializable.
			Bundle b = new Bundle();
			b.putSerializable("dataList", dataList);
			intent.putExtras(b);

			// Start the service, keeping the device awake while it is
			// launching.
			startWakefulService(context, (intent.setComponent(comp)));
			setResultCode(Activity.RESULT_OK);
		}
	}
}
