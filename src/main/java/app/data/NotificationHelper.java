/*
 * Builds and posts the app's status-bar notifications: birthday events on their own channel,
 * reminders with per-content-type action buttons, a shared ongoing group summary for reminders,
 * and ongoing sync notifications that are only built here. Every action button or dismissal sends
 * a PendingIntent broadcast to one of two receivers, whose extras carry the notification id and an
 * action name. All posting goes through a lazily cached NotificationManager taken from the App
 * context. The static channel-name fields read string resources when the class loads, so
 * App.getContext() must already return a context the first time this class is touched.
 */
package app.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.App;
import com.belrodex.reminder.receivers.BirthdayActionsReceiver;
import com.belrodex.reminder.receivers.NotificationActionsReceiver;

import androidx.core.app.NotificationCompat;
import app.model.Event;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.CalendarDate;

public class NotificationHelper {

    /**
     * Channel ids shared by the builders below and createNotificationChannels; a builder whose id
     * names no created channel is not shown on Android O and later.
     */
    public static String REMIND_CHANNEL_ID = "com.belrodex.reminder.REMIND_CHANNEL";
    public static String BIRTHDAYS_CHANNEL_ID = "com.belrodex.reminder.BIRTHDAYS_CHANNEL";
    public static String SYNC_CHANNEL_ID = "com.belrodex.reminder.SYNC_CHANNEL";

    public static String remindChannelName = App.getContext().getString(R.string.reminds);
    public static String birthdaysChannelName = App.getContext().getString(R.string.events_title);
    public static String syncChannelName = App.getContext().getString(R.string.sync);

    /**
     * Cached by getNotificationManager on first use and shared by every static method here.
     */
    private static NotificationManager notificationManager;

    /**
     * Posts a birthday notification for the event on the birthdays channel, tagged "Event" so its
     * id never clashes with reminder notifications posted without a tag. The event's sequenceId is
     * overwritten with the current time cast to int and then serves as notification id and
     * request-code base, so later dismissal or cancel calls must use event.sequenceId.
     */
    public static void showBirthdayNotification(Context context, Event event, boolean withSound, boolean vibrate) {
        event.sequenceId = (int) System.currentTimeMillis();
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, BIRTHDAYS_CHANNEL_ID);
        n.setColor(context.getResources().getColor(R.color.colorAccent));

        CalendarDate today = CalendarDate.create();
        // Age is the plain year difference, without looking at month or day; for example today in
        // 2024 and a date in 1990 give 34.
        int age = today.getYear()-event.date.getYear();
        // pick the plural form of "years" for the age
        int lastDigit = age % 10;
        if (lastDigit >= 10)
            lastDigit = lastDigit % 10;
        String yearsWord = context.getString(R.string.years);
        // Example: 21 ends in 1 and takes years2; 34 ends in 4 and takes years3; 11 to 14 are
        // excluded, so 11 and 12 keep the default years word.
        if (lastDigit == 1 && age != 11)
            yearsWord = context.getString(R.string.years2);
        else if ((lastDigit == 2 || lastDigit == 3 || lastDigit == 4) && age != 12 && age != 13 && age != 14)
            yearsWord = context.getString(R.string.years3);

        String ageNote = "";
        // No age is appended when the birth year is unknown, so the text is just the person's
        // name.
        if (!event.unknownYear) {
            // When the localized word is "turns" the word goes before the number (", turns 34"),
            // otherwise after it (", 34 years").
            ageNote = (yearsWord.equals("turns")) ? ", " + yearsWord + " " + String.valueOf(age) : ", " + String.valueOf(age) + " " + yearsWord;
        }
        n.setContentTitle(event.label);
        n.setContentText(event.person.name+ageNote);
        n.setSmallIcon(R.drawable.notify_cake);
        n.setAutoCancel(false);
        n.setPriority(NotificationCompat.PRIORITY_HIGH);
        n.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        n.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        n.setPriority(withSound ? Notification.PRIORITY_LOW : Notification.PRIORITY_MIN);
        // Sound and vibration are requested together only when both flags are true; otherwise only
        // lights are requested.
        if (withSound && vibrate)
            n.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        else
            n.setDefaults(Notification.DEFAULT_LIGHTS);

        n.setGroup("GM Events");
        n.setGroupSummary(true);

        // Dismissing the notification broadcasts "Close" to BirthdayActionsReceiver with the id it
        // needs to identify this notification.
        Intent closeIntent = new Intent(context, BirthdayActionsReceiver.class);
        closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        closeIntent.putExtra("notificationId", event.sequenceId);
        closeIntent.putExtra("Action", "Close");
        // Request code sequenceId + 101 keeps this delete intent apart from the content intent,
        // which uses sequenceId itself.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, event.sequenceId + 101, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.setDeleteIntent(deleteIntent);

        // A negative person id means no linked contact, so the notification gets no tap action;
        // otherwise a tap opens the contact's entry in the system contacts provider.
        if (event.person.id > -1) {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(event.person.id));
            Intent contIntent = new Intent(Intent.ACTION_VIEW, contactUri);
            n.setContentIntent(PendingIntent.getActivity(context, event.sequenceId, contIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification noti = n.build();
        getNotificationManager().notify("Event", event.sequenceId, noti);
    }

    /**
     * Shortcut for a silent reminder notification with the same action buttons.
     */
    public static void showReminder(Context context, Reminder reminder) {
        showReminderWithActions(context, reminder, false);
    }

    /**
     * Posts a reminder notification with the reminder id as notification id, a
     * content-type-specific tap action plus Share and a dismissal action, then on Android N and
     * later posts the group summary with id 0 if none is showing yet. Its shown time is the
     * reminder's scheduled date and time, not the posting time.
     */
    public static void showReminderWithActions(Context context, Reminder reminder, boolean withSound) {
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, REMIND_CHANNEL_ID);
        // Before Android N the title and full text are set here explicitly; on N and later the
        // style is left empty and the content type is shown as sub-text instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            n.setContentTitle("GM Reminder");
            n.setStyle(new NotificationCompat.BigTextStyle().bigText(reminder.text).setBigContentTitle("GM Reminder"));
        }
        else
            n.setStyle(new NotificationCompat.BigTextStyle().bigText("").setBigContentTitle(""));
        n.setSmallIcon(R.drawable.notify_small);
        // A reminder whose text is blank or only whitespace shows the title AppFileUtil derives
        // for it instead.
        n.setContentText(reminder.text.trim().isEmpty() ? AppFileUtil.getNoteTitle(context, reminder) : reminder.text);
        n.setColor(context.getResources().getColor(R.color.colorAccent));
        n.setAutoCancel(false);
        n.setShowWhen(true);
        // With sound all default alerts are requested, otherwise only lights.
        n.setDefaults(withSound ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS);
        n.setGroup("GM Reminder");
        // Alerts for the group come only from the summary, so each child reminder posts without
        // its own alert.
        n.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        CalendarDate date = new CalendarDate();
        // Date and time strings are parsed into one CalendarDate to give the epoch millis passed
        // to setWhen.
        date.parseDate(reminder.date);
        date.parseTime(reminder.time);
        n.setWhen(date.getTimeInMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            n.setSubText(context.getString(reminder.getContentType() == Reminder.ContentType.TypeAudio
                    ? R.string.new_audio_note
                    : reminder.getContentType() == Reminder.ContentType.TypeImage
                    ? R.string.new_photo_note
                    : reminder.getContentType() == Reminder.ContentType.TypeDoc
                    ? R.string.new_doc_note
                    : R.string.new_text_note));

        // Each content type gets its own receiver action name and request-code offset. Within one
        // reminder, codes reminderId * 10 + 1 to 6 keep every action's PendingIntent separate,
        // also from the next reminder's.
        if (reminder.getContentType() == Reminder.ContentType.TypeAudio) {
            // Every action intent carries the same extras (text, audio, image, newline-joined
            // document paths, date and time), so the receiver gets the whole reminder along with
            // the action name.
            Intent audioIntent = new Intent(context, NotificationActionsReceiver.class);
            audioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            audioIntent.putExtra("notificationId", reminder.reminderId);
            audioIntent.putExtra("notificationAction", "PlayAudio");
            audioIntent.putExtra("message", reminder.text);
            audioIntent.putExtra("audioPath", reminder.audioName);
            audioIntent.putExtra("imagePath", reminder.imageName);
            audioIntent.putExtra("docPath", AppFileUtil.joinStrings(reminder.docNames, "\n"));
            audioIntent.putExtra("date", reminder.date);
            audioIntent.putExtra("time", reminder.time);
            PendingIntent audioPendingIntent = PendingIntent.getBroadcast(context, reminder.reminderId * 10 + 1, audioIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            n.setContentIntent(audioPendingIntent);
            n.addAction(0, context.getString(R.string.action_play), audioPendingIntent);
        }
        else if (reminder.getContentType() == Reminder.ContentType.TypeImage) {
            Intent showIntent = new Intent(context, NotificationActionsReceiver.class);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            showIntent.putExtra("notificationId", reminder.reminderId);
            showIntent.putExtra("notificationAction", "ShowImage");
            showIntent.putExtra("message", reminder.text);
            showIntent.putExtra("audioPath", reminder.audioName);
            showIntent.putExtra("imagePath", reminder.imageName);
            showIntent.putExtra("docPath", AppFileUtil.joinStrings(reminder.docNames, "\n"));
            showIntent.putExtra("date", reminder.date);
            showIntent.putExtra("time", reminder.time);
            PendingIntent showPendingIntent = PendingIntent.getBroadcast(context, reminder.reminderId * 10 + 2, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            n.setContentIntent(showPendingIntent);
            n.addAction(0, context.getString(R.string.action_view), showPendingIntent);
        }
        else if (reminder.getContentType() == Reminder.ContentType.TypeDoc) {
            Intent docIntent = new Intent(context, NotificationActionsReceiver.class);
            docIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            docIntent.putExtra("notificationId", reminder.reminderId);
            docIntent.putExtra("notificationAction", "OpenDoc");
            docIntent.putExtra("message", reminder.text);
            docIntent.putExtra("audioPath", reminder.audioName);
            docIntent.putExtra("imagePath", reminder.imageName);
            docIntent.putExtra("docPath", AppFileUtil.joinStrings(reminder.docNames, "\n"));
            docIntent.putExtra("date", reminder.date);
            docIntent.putExtra("time", reminder.time);
            PendingIntent docPendingIntent = PendingIntent.getBroadcast(context, reminder.reminderId * 10 + 4, docIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            n.setContentIntent(docPendingIntent);
            n.addAction(0, context.getString(R.string.action_view), docPendingIntent);
        }
        else {
            Intent editIntent = new Intent(context, NotificationActionsReceiver.class);
            editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            editIntent.putExtra("notificationId", reminder.reminderId);
            editIntent.putExtra("notificationAction", "EditText");
            editIntent.putExtra("message", reminder.text);
            editIntent.putExtra("audioPath", reminder.audioName);
            editIntent.putExtra("imagePath", reminder.imageName);
            editIntent.putExtra("docPath", AppFileUtil.joinStrings(reminder.docNames, "\n"));
            editIntent.putExtra("date", reminder.date);
            editIntent.putExtra("time", reminder.time);
            // Unlike the other actions, the edit intent is one-shot: once sent, the system will
            // not deliver it again.
            PendingIntent editPendingIntent = PendingIntent.getBroadcast(context, reminder.reminderId * 10 + 3, editIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            n.addAction(0, context.getString(R.string.notify_edit), editPendingIntent);
            n.setContentIntent(editPendingIntent);
        }

        Intent sendIntent = new Intent(context, NotificationActionsReceiver.class);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sendIntent.putExtra("notificationId", reminder.reminderId);
        sendIntent.putExtra("notificationAction", "Send");
        sendIntent.putExtra("message", reminder.text);
        sendIntent.putExtra("audioPath", reminder.audioName);
        sendIntent.putExtra("imagePath", reminder.imageName);
        sendIntent.putExtra("docPath", AppFileUtil.joinStrings(reminder.docNames, "\n"));
        sendIntent.putExtra("date", reminder.date);
        sendIntent.putExtra("time", reminder.time);
        // Share is added for every content type; for reminderId 7 it uses request code 75.
        PendingIntent sendPendingIntent = PendingIntent.getBroadcast(context, reminder.reminderId * 10 + 5, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.addAction(0, context.getString(R.string.action_share), sendPendingIntent);

        Intent closeIntent = new Intent(context, NotificationActionsReceiver.class);
        closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        closeIntent.putExtra("notificationId", reminder.reminderId);
        closeIntent.putExtra("notificationAction", "Close");
        closeIntent.putExtra("message", reminder.text);
        closeIntent.putExtra("audioPath", reminder.audioName);
        closeIntent.putExtra("imagePath", reminder.imageName);
        closeIntent.putExtra("docPath", AppFileUtil.joinStrings(reminder.docNames, "\n"));
        closeIntent.putExtra("date", reminder.date);
        closeIntent.putExtra("time", reminder.time);
        // Request code reminderId * 10 + 6 (76 for reminder 7) ties the dismissal broadcast to
        // this reminder only.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, reminder.reminderId * 10 + 6, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.setDeleteIntent(deleteIntent);

        Notification noti = n.build();
        getNotificationManager().notify(reminder.reminderId, noti);
        // hasActiveGroup(0) looks for an active grouped notification with id 0, the id the summary
        // is posted under, so the summary is posted once and then left in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !hasActiveGroup(0))
            getNotificationManager().notify(0, buildGroupSummary(context));
    }

    /**
     * Registers the three channels on Android O and later and returns at once on older versions,
     * where channels do not exist. Once a channel exists the system keeps the user's settings for
     * it, so changing importance or lights here does not change an existing channel.
     */
    public static void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // Reminders use low importance with no lights or vibration, and private lockscreen
        // visibility, which hides their content on a secure lockscreen.
        NotificationChannel channel = new NotificationChannel(REMIND_CHANNEL_ID, remindChannelName, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(channel);

        // Birthdays use high importance, green lights, vibration and public lockscreen visibility.
        NotificationChannel channel2 = new NotificationChannel(BIRTHDAYS_CHANNEL_ID, birthdaysChannelName, NotificationManager.IMPORTANCE_HIGH);
        channel2.enableLights(true);
        channel2.enableVibration(true);
        channel2.setLightColor(Color.GREEN);
        channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(channel2);

        NotificationChannel channel3 = new NotificationChannel(SYNC_CHANNEL_ID, syncChannelName, NotificationManager.IMPORTANCE_LOW);
        channel3.enableLights(false);
        channel3.enableVibration(false);
        channel3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(channel3);
    }

    /**
     * Creates the manager from the App context on first call and returns the same instance
     * afterwards.
     */
    public static NotificationManager getNotificationManager() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager;
    }

    /**
     * Ongoing summary for the reminder group; posted under id 0 by showReminderWithActions, so the
     * user cannot swipe it away while reminders are grouped under it.
     */
    private static Notification buildGroupSummary(Context context) {
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, REMIND_CHANNEL_ID);
        n.setStyle(new NotificationCompat.BigTextStyle().bigText("").setBigContentTitle(""));
        n.setSmallIcon(R.drawable.notify_small);
        n.setColor(context.getResources().getColor(R.color.colorAccent));
        n.setGroup("GM Reminder");
        n.setGroupSummary(true);
        n.setOngoing(true);
        n.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        return n.build();
    }

    /**
     * Builds but does not post an ongoing sync notification; the caller must post it or use it as
     * a foreground notification.
     */
    public static Notification buildSyncNotification(Context context, String title, String message) {
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, SYNC_CHANNEL_ID);
        n.setSmallIcon(R.drawable.notify_cloud);
        n.setContentTitle(title);
        n.setTicker(message);
        n.setContentText(message);
        n.setColor(context.getResources().getColor(R.color.colorAccent));
        n.setOngoing(true);
        return n.build();
    }

    /**
     * Scans the currently active notifications and returns true only for one that both belongs to
     * a group and has the given id.
     */
    private static boolean hasActiveGroup(int groupID) {
        for (StatusBarNotification x : getNotificationManager().getActiveNotifications())
            if (x.isGroup() && groupID == x.getId())
                return true;

        return false;
    }

}
