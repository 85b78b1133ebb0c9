package com.raldavo.serformance.notification;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.raldavo.serformance.tools.Settings;

/**
 * Sound signals in the app: 0 request done, 1 request failed, 2 requote, 3 demo account not
 * allocated. The trade signals (0-2) follow the order sounds setting.
 */
public class NotificationHelper2
{
    private static final int[] TONES = {
        ToneGenerator.TONE_PROP_ACK,
        ToneGenerator.TONE_PROP_NACK,
        ToneGenerator.TONE_PROP_PROMPT,
        ToneGenerator.TONE_SUP_ERROR
    };

    public static void showNotification(int kind, Activity activity)
    {
        if(activity == null || kind < 0 || kind >= TONES.length) return;
        if(kind < 3 && !Settings.getBoolean("Trade.Sound", true)) return;

        // Silent and vibrate ringer modes play nothing.
        AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        if(am == null || am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;

        try
        {
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(TONES[kind], 300);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run() { tone.release(); }
            }, 500);
        }
        catch(RuntimeException e) { /* no audio output available */ }
    }
}
