package com.BraveBex.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;

import com.BraveBex.Domain.Profile;
import com.BraveBex.Receivers.HeadsetPlugReceiver;
import com.BraveBex.Receivers.ToggleServiceReceiver;
import com.BraveBex.Receivers.WifiStateChangeReceiver;
import com.BraveBex.Stores.ProfileStore;
import com.synotix.BraveBex.R;

import java.util.List;

/**
 * Static helpers. All of them share the "com.BraveBex" preferences file.
 */
public class Tools {
  
  private static final String PREF_CUR_LOCATION = "com.bravebex.current.location";
  private static final String PREF_ALARM_IDS = "com.bravebex.alarm.ids";
  public static String notificationExtra = "notificationExtra";
  private final static int PINTENT_ID = 4;

  /**
   * The lock flag and its owner are written in one commit, so they are stored together.
   */
  public static void lockService(SharedPreferences.Editor edit, String who) {
    edit.putBoolean("com.BraveBex.service.locked", true);
    edit.putString("com.BraveBex.who.locked", who);
    edit.commit();
  }

  /**
   * The owner key is removed, not blanked.
   */
  public static void unlockService(SharedPreferences.Editor edit) {
    edit.putBoolean("com.BraveBex.service.locked", false);
    edit.remove("com.BraveBex.who.locked");
    edit.commit();
  }
  
  public static String getCurrentSetLocation(Context ctx){
	  SharedPreferences sh_Pref = ctx.getSharedPreferences("com.BraveBex",
			  Context.MODE_PRIVATE);
	  // Returns "" when no location has been set.
	  return sh_Pref.getString(PREF_CUR_LOCATION, "");
  }
  
  public static void setCurrentLocation(Context ctx, String name){
	  SharedPreferences sh_Pref = ctx.getSharedPreferences("com.BraveBex",
			  Context.MODE_PRIVATE);
	  
	  SharedPreferences.Editor editor = sh_Pref.edit();
	  editor.putString(PREF_CUR_LOCATION, name);
	  editor.commit();
	  
  }

  public static void set_profile(Context ctx, Profile profile) {

    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

    // Silent takes precedence over vibrate. The ring volume is only set in normal mode.
    if (profile.isSilent()) {
      Log.i(Tools.class.getName(), "It's silent");
      am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    } else if (profile.isVibrate()) {
    	// set vibrate as the ringer mode
    	Log.i(Tools.class.getName(), "It's vibrate");
    	am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    }else {
      am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      // Set the ringer volume
      int ring = profile.getRinger_vol();
      // Flags of 0 set the volume without showing any volume UI.
      am.setStreamVolume(AudioManager.STREAM_RING, ring, 0);
      Log.i(Tools.class.getName(), "Setting vols to: " + ring);

    }

    // check if headphones are plugged into the phone (indicated by the field
    // connectedHeadphones in HeadsetPlugReceiver.java; if they are plugged in
    // don't set the media volume, just set the field
    // HeadsetPlugReceiver.lastmediavol
    int mediavol = profile.getMedia_vol();

    if (HeadsetPlugReceiver.connectedHeadphones) {
      HeadsetPlugReceiver.lastmediavol = mediavol;
    } else {
      am.setStreamVolume(AudioManager.STREAM_MUSIC, mediavol, 0);
    }

  }

  /**
   * Alarm ids are stored as one comma-joined string. The first call stores and returns 5. The
   * next call reads the last value 5, returns 6 and stores "5,6".
   */
  public static Integer getNewAlarmId(Context ctx) {
    
    Integer retCode;
    SharedPreferences sh_Pref = ctx.getSharedPreferences("com.BraveBex",
        Context.MODE_PRIVATE);

    String alarmIds = sh_Pref.getString(PREF_ALARM_IDS, "");
    
    if(alarmIds.equals("")){
      // this is the first id to be used, store it in preferences
      SharedPreferences.Editor editor = sh_Pref.edit();
      editor.putString(PREF_ALARM_IDS, "5");
      editor.commit();
      // store the digit 5 since the end and start alarm ids will be derived from this number
      retCode = 5;
    }else{
      // parse the numbers and take the last value
      String[] split = alarmIds.split(",");
      // Takes the last stored id, not the largest. Removal keeps order, so this is the most
      // recently appended id.
      retCode = Integer.valueOf(split[split.length - 1]);
      retCode++; // increment the last value by 1
      // now update stored preference
      alarmIds = alarmIds + "," + retCode;
      SharedPreferences.Editor editor = sh_Pref.edit();
      editor.putString(PREF_ALARM_IDS, alarmIds);
      editor.commit();
    }
    return retCode;
    }
  
  /**
   * Ids that are not stored are ignored. If every id is removed, "" is stored, and the next
   * getNewAlarmId takes the first-id path.
   */
  public static void removeAlarmIds(Context ctx, List<Integer> ids){
    SharedPreferences sh_Pref = ctx.getSharedPreferences("com.BraveBex",
        Context.MODE_PRIVATE);
    
    String currAlarmIds = sh_Pref.getString(PREF_ALARM_IDS, "");
    
    if(!currAlarmIds.equals("")){
      
      String[] split = currAlarmIds.split(",");
      
      StringBuilder sb = new StringBuilder();
      // any alarm id value not in "ids" should be included in the updateAlarmIds
      for(String s : split){
        // Each stored piece must parse as an integer. contains compares with equals, so boxed
        // values match.
        if(!ids.contains(Integer.valueOf(s))){
          sb.append(s).append(",");
        }
      }
      // now remove the last comma entered
      if(sb.length() > 0){
        sb.deleteCharAt(sb.length() - 1);
      }
      SharedPreferences.Editor editor = sh_Pref.edit();
      editor.putString(PREF_ALARM_IDS, sb.toString());
      editor.commit();
    }
    
  }

  public static void set_notification(Context ctx,
			String whichCase,
			String profileName,
			String setProfile,
			String contentInfo,
			PendingIntent contentIntent,
			boolean ongoing) {
	  
	SharedPreferences sh_Pref = ctx.getSharedPreferences("com.BraveBex",
		        Context.MODE_PRIVATE);
	  
	// Get a reference to the NotificationManager:
	NotificationManager notman = (NotificationManager) ctx.getSystemService(
			Context.NOTIFICATION_SERVICE);
	
	// Notifications count as enabled when the preference has never been set.
	if(sh_Pref.getBoolean("com.BraveBex.noti_enabled", true)){
		
		// Create an intent that will toggle the service:
		Intent serintent = new Intent(ctx, ToggleServiceReceiver.class);
		// encapsulate it in a PendingIntent
		PendingIntent serpintent = PendingIntent.getBroadcast(
				ctx,
				PINTENT_ID,
				serintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// create the notification builder object
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(ctx)
			.setContentTitle(setProfile)
			.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.wifi);
		
		// populate it with data
		notiBuilder.setContentText(profileName);
		notiBuilder.setContentInfo(contentInfo);
		// The fixed request code PINTENT_ID together with FLAG_UPDATE_CURRENT makes each call
		// reuse the same broadcast PendingIntent.
		notiBuilder.addAction(android.R.drawable.checkbox_on_background, "Disable Wifi Profiles",
				serpintent);
		// decide whether it should be an onGoing event or dismissable
		notiBuilder.setOngoing(ongoing);

		// only create a richer view if it was a profile change 
		String lastSSID = sh_Pref.getString(
				WifiStateChangeReceiver.lastRouterKey, "");
		
		// The inbox view is only built when a previous SSID is known and differs from contentInfo.
		if(! lastSSID.equals("") && ! lastSSID.equals(contentInfo)){
		
			NotificationCompat.InboxStyle inbox= new NotificationCompat.InboxStyle();
			
			ProfileStore ps = new ProfileStore(ctx);
			ps.open();
			
			// lastSSID must still resolve to a profile, because getName is called on the lookup
			// result.
			Spannable text = new SpannableString(
					lastSSID + " -> " + 
				ps.getProfilebySSID(lastSSID).getName());
			
			text.setSpan(new StrikethroughSpan(), 0, text.length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
			inbox.setBigContentTitle("Wifi Profiles")
				.addLine(text)
				.addLine(whichCase + " -> " + profileName);
				
			notiBuilder.setStyle(inbox);
			
			ps.close();
		}
		
		// The fixed id mId makes each call replace the previous notification.
		notman.notify(WifiStateChangeReceiver.mId, notiBuilder.build());
		
	}else{
		// Put a mute so none remain if the user asked to disable
		notman.cancelAll();
	}

  }

}
