/*
 * Plays the device's default notification sound once for each intent received, on the service's
 * worker thread; nothing in the intent is read.
 */
package com.welnotro.navigator.backend;

import android.app.IntentService;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Plays the default notification sound once (on connect, disconnect and send).
 */
public class PlayMusicIntentService extends IntentService {

	public PlayMusicIntentService() {
		super("PlayMusicIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null)
			ringtone.play();
	}

}
