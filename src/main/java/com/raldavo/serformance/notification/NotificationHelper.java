package com.raldavo.serformance.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * System notifications of received push messages: one per chat (tagged with its id) and one per
 * push category (tagged with getTag). Messages for the screen the user is looking at are not
 * notified; the screens report themselves through setActiveChat, enterCategory and
 * enterCategoryList, and leave. A screen starts before the one it replaces stops, so leave ends
 * the earliest entered screen. showNotification plays the app's sound signals.
 */
public class NotificationHelper
{
    private static long activeChat = 0;
    /** The push screens entered and not yet left, earliest first; ALL stands for the category list. */
    private static final LinkedList<Integer> screens = new LinkedList<>();
    private static final int ALL = -1;
    private static boolean hidden = false;
    /** Last message and number of messages of each posted notification, by tag. */
    private static final Map<String, PushMessage> posted = new HashMap<>();
    private static final Map<String, Integer> counts = new HashMap<>();

    private static final int[] TONES = {
        ToneGenerator.TONE_PROP_ACK,
        ToneGenerator.TONE_PROP_NACK,
        ToneGenerator.TONE_PROP_PROMPT,
        ToneGenerator.TONE_SUP_ERROR
    };

    public static String getTag(int category)
    {
        return "push" + category;
    }

    private static String tagOf(PushMessage message)
    {
        return message.category == 0 ? String.valueOf(message.refId) : getTag(message.category);
    }

    private static boolean isOnScreen(PushMessage message)
    {
        if(message.category == 0) return activeChat != 0 && message.refId == activeChat;
        return screens.contains(ALL) || screens.contains(message.category);
    }

    private static NotificationManager getManager(Context context)
    {
        return context == null ? null : (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Vibration as chosen in the settings (R.array.vibration_modes): 1 always, 2 only while the
     * ringer is silenced to vibrate mode.
     */
    private static int getDefaults(Context context)
    {
        int flags = Notification.DEFAULT_LIGHTS;
        switch(Settings.getInt("C2DM.Vibration", 2))
        {
            case 1:
                flags |= Notification.DEFAULT_VIBRATE;
                break;
            case 2:
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                if(am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) flags |= Notification.DEFAULT_VIBRATE;
                break;
        }
        return flags;
    }

    /**
     * The ringtone picked in the settings; an empty value is the silent choice.
     */
    private static Uri getSound()
    {
        String sound = Settings.getString("C2DM.Sound", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        return TextUtils.isEmpty(sound) ? null : Uri.parse(sound);
    }

    private static void post(Context context, String tag)
    {
        NotificationManager manager = getManager(context);
        PushMessage message = posted.get(tag);
        if(manager == null || message == null) return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channel = PushMessage.categoryName(message.category);
            if(manager.getNotificationChannel(channel) == null)
                manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH));
        }

        // MainActivity.handlePushIntent opens the chat or the category from these extras.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("MainActivityPushCategory", message.category);
        intent.putExtra("MainActivityPushBy", message.refId);

        Notification notification = message.buildNotification(context, intent, getDefaults(context), getSound(), counts.get(tag), false);
        if(notification != null) manager.notify(tag, 0, notification);
    }

    private static void cancel(Context context, String tag)
    {
        NotificationManager manager = getManager(context);
        if(manager != null) manager.cancel(tag, 0);
    }

    /**
     * Called for every received message. While a chat screen is open (clearNotifications) the
     * notification is only kept, and posted by restoreNotifications.
     */
    public static synchronized void show(Context context, PushMessage message)
    {
        if(context == null || message == null || isOnScreen(message)) return;

        String tag = tagOf(message);
        Integer count = counts.get(tag);
        counts.put(tag, count == null ? 1 : count + 1);
        posted.put(tag, message);

        if(!hidden) post(context, tag);
    }

    public static synchronized void setActiveChat(long id)
    {
        activeChat = id;
    }

    public static synchronized void enterCategoryList()
    {
        screens.add(ALL);
    }

    public static synchronized void enterCategory(int category)
    {
        screens.add(category);
    }

    public static synchronized void leave()
    {
        screens.poll();
    }

    /**
     * Removes the notifications of what is now on screen.
     */
    public static synchronized void refresh()
    {
        Context context = LMAApplication.getContext();
        for(String tag : new ArrayList<>(posted.keySet()))
        {
            if(!isOnScreen(posted.get(tag))) continue;
            posted.remove(tag);
            counts.remove(tag);
            cancel(context, tag);
        }
    }

    /**
     * Takes every notification off the status bar while a chat is open.
     */
    public static synchronized void clearNotifications()
    {
        hidden = true;
        Context context = LMAApplication.getContext();
        for(String tag : posted.keySet()) cancel(context, tag);
    }

    /**
     * Puts back what clearNotifications took off, except the chat just read.
     */
    public static synchronized void restoreNotifications()
    {
        hidden = false;
        String read = String.valueOf(activeChat);
        posted.remove(read);
        counts.remove(read);
        activeChat = 0;

        Context context = LMAApplication.getContext();
        for(String tag : posted.keySet()) post(context, tag);
    }

    /**
     * Sound signals in the app: 0 request done, 1 request failed, 2 requote, 3 demo account not
     * allocated. The trade signals (0-2) follow the order sounds setting.
     */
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
