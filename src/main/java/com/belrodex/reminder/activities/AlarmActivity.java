/*
 * Shows a full-screen alarm over the lock screen for reminders passed in the intent as JSON, plays
 * the default alarm sound with a repeating vibration, and animates arrows that hint at a
 * horizontal swipe. Dragging the button left past a quarter of the screen width postpones every
 * listed reminder by five minutes through delayReminders. Dragging it right the same distance
 * silences the alarm and closes the screen without changing stored reminders here. If no swipe
 * finishes within 60 seconds, AutoDismissTimer reactivates the reminders that are due, posts
 * notifications and closes. The handled flag keeps a finished swipe and that timeout path apart,
 * and onStop cancels the timer, sound and vibration.
 */
package com.belrodex.reminder.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.App;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ReminderStorage;

import app.model.Reminder;
import app.model.ReminderList;
import app.data.RemindDatabase;
import app.data.AlarmScheduler;
import app.data.AppInitializer;
import app.data.NotificationHelper;
import app.util.CalendarDate;
import app.util.DateTimeUtil;
import app.util.DateFields;
import app.util.AppFileUtil;
import app.util2.VibrationHelper;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Stays null when the intent's RemindList extra is empty, so every use checks for null.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Reminders decoded from the intent. It is null when nothing was passed, which turns the
     * timeout into a plain finish() and makes delayReminders skip its loop.
     */
    private ReminderList reminders;
    private AutoDismissTimer countDownTimer;

    /**
     * Set once a swipe passes the dismiss distance. AutoDismissTimer then skips reactivating
     * reminders, which would otherwise undo a five-minute delay.
     */
    private boolean handled = false;

    /**
     * Runs on the Timer thread every 300 ms. It advances frame through 1, 2, 3, 1 and so on (3
     * becomes 4 and wraps to 1), then switches views on the UI thread because Timer threads may
     * not touch views.
     */
    class ArrowAnimationTask extends TimerTask {
        @Override
        public void run() {
            frame++;
            if (frame>=4) {
                frame = 1;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // All six arrows are hidden first, so exactly one left and one right arrow
                    // show per frame.
                    arrowLeft1.setVisibility(View.INVISIBLE);
                    arrowLeft2.setVisibility(View.INVISIBLE);
                    arrowLeft3.setVisibility(View.INVISIBLE);
                    arrowRight1.setVisibility(View.INVISIBLE);
                    arrowRight2.setVisibility(View.INVISIBLE);
                    arrowRight3.setVisibility(View.INVISIBLE);
                    if (frame==1) {
                        arrowLeft1.setVisibility(View.VISIBLE);
                        arrowRight1.setVisibility(View.VISIBLE);
                    } else if (frame==2) {
                        arrowLeft2.setVisibility(View.VISIBLE);
                        arrowRight2.setVisibility(View.VISIBLE);
                    } else {
                        arrowLeft3.setVisibility(View.VISIBLE);
                        arrowRight3.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Closes the alarm once the countdown runs out. onTick is empty because only the end of the 60
     * seconds matters.
     */
    private class AutoDismissTimer extends CountDownTimer {

        public AutoDismissTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // A reminder is reactivated when its date is today and its time, cut to the minute and
            // given ":00", equals the current minute, or when isDateTimeAfter is true for now
            // against its planned date and time. For example, a reminder planned for 09:30 is due
            // at 09:30 and, after that check, at later times. Reminders without a date or time are
            // left unchanged.
            if (!handled && reminders != null){
                final String nowDate = DateTimeUtil.currentDate();
                final String nowTime = DateTimeUtil.toHourMinute(DateTimeUtil.currentTime()) + ":00";
                RemindDatabase database = new RemindDatabase(AlarmActivity.this);
                List<Reminder> visibleReminds = database.getVisibleReminds();
                boolean anyReactivated = false;
                // Both settings are stored as strings and count as on when missing, because of the
                // "1" default.
                boolean showSystemNotifications = ReminderStorage.getStringOrDefault(App.getContext(), "showSystemNotifications","1").equals("1");
                boolean showUntaggedReminders = ReminderStorage.getStringOrDefault(App.getContext(), "showUntagged","1").equals("1");
                // The tag list is loaded from the database when the main screen never ran.
                AppInitializer.initialize(AlarmActivity.this);

                for (int i=0;i< reminders.reminders.size();i++) {
                    Reminder r = reminders.reminders.get(i);
                    String planTime = DateTimeUtil.toHourMinute(r.planTime)+":00";
                    if(!r.planTime.isEmpty() && !r.planDate.isEmpty()){
                        if((r.planDate.equals(nowDate) && planTime.equals(nowTime))||(DateTimeUtil.isDateTimeAfter(nowDate,r.planDate,nowTime,planTime))){
                            // The reminder goes back to normal and active, and it is saved before
                            // its tags are read so the database holds the new state.
                            r.delayType = Reminder.DelayType.normal;
                            r.active = true;
                            anyReactivated = true;
                            database.updateRemind(r);
                            // The intent's JSON carries no tags, so they are read back from the database.
                            r.setTags(database.getTagsOfRemind(r));
                            boolean isTagShown = r.hasTagIn(AppFileUtil.tagList.getEnabled(), showUntaggedReminders);
                            if (showSystemNotifications && isTagShown) {
                                // visibleReminds was read once before the loop, so this last entry
                                // reflects the database before this loop's updates. It is shown
                                // before r.
                                if(visibleReminds.size()>0){
                                    NotificationHelper.showReminder(AlarmActivity.this, visibleReminds.get(visibleReminds.size()-1));
                                }
                                NotificationHelper.showReminder(AlarmActivity.this, r);
                            }
                        }
                    }
                }
                // The main screen reloads only if some reminder changed and the main activity
                // still exists and is not finishing.
                if (anyReactivated) {
                    Activity mainActivity = AppFileUtil.mainActivity;
                    if ((mainActivity != null) && (!mainActivity.isFinishing())) {
                        AppFileUtil.mainActivity.reloadRunnable.run();
                    }
                }
            }
            // Runs whether or not reminders were reactivated, so the alarm screen never stays open
            // past the countdown.
            finish();
        }
    }

    private TextView actionLabel;
    private ImageView delayImage;
    private ImageView completedImage;
    private RelativeLayout alarmButton;

    private ImageView arrowLeft1;
    private ImageView arrowLeft2;
    private ImageView arrowLeft3;
    private ImageView arrowRight1;
    private ImageView arrowRight2;
    private ImageView arrowRight3;
    /**
     * Shared with ArrowAnimationTask. It starts at 0, so the first tick shows frame 1.
     */
    private int frame = 0;

    private Timer timer;

    /**
     * Postpones every listed reminder to five minutes from now with seconds cut off. For example,
     * at 10:07:42 the target is 10:12:00. Each reminder stores the target as a "tmp:date:" tag
     * with its epoch millis and gets its own alarm. The id of that alarm is the current millis
     * cast to int plus the loop index, so reminders in one call get different ids.
     */
    private void delayReminders() {
        RemindDatabase database = new RemindDatabase(this);
        CalendarDate delayDT = new CalendarDate();
        delayDT.setTimeInMillis(System.currentTimeMillis()+ 300000L);
        delayDT.set(Calendar.SECOND,0);
        delayDT.set(Calendar.MILLISECOND,0);
        String delayTag = "tmp:date:"+String.valueOf(delayDT.getTimeInMillis());
        for (int i=0;reminders!=null&&i<reminders.reminders.size();i++){
            Reminder r = reminders.reminders.get(i);
            // Reminders with no planned date or time stay active and are marked normalWithAlarms.
            // Dated ones become delayed and inactive until the new alarm fires.
            if (r.planTime.isEmpty()||r.planDate.isEmpty()){
                r.delayType = Reminder.DelayType.normalWithAlarms;
            }else {
                r.delayType = Reminder.DelayType.delayed;
                r.active = false;
            }
            r.additionalPlanDateTimes.add(delayTag);
            database.updateRemind(r);
            AlarmScheduler.getInstance().scheduleAlarm((int) System.currentTimeMillis()+i, delayDT,delayDT.getHour(),delayDT.getMinute());
        }
        // Refreshes the main screen so it shows the new delay state, if that screen is still
        // alive.
        Activity mainActivity = AppFileUtil.mainActivity;
        if ((mainActivity !=null)&&(!mainActivity.isFinishing())) {
            AppFileUtil.mainActivity.reloadRunnable.run();
        }
    }

    /**
     * Hides the label completely at alpha 0 instead of drawing fully transparent text. The colour
     * alpha comes from the view's current text colours.
     */
    private void setActionAlpha(TextView action,int alpha){
        actionLabel.setVisibility(alpha >0?View.VISIBLE:View.INVISIBLE);
        action.setTextColor(action.getTextColors().withAlpha(alpha));
    }

    /**
     * Every key event is consumed, so no key reaches the system while the alarm shows. The volume
     * keys also stop the ringtone and vibration without closing the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.cancel();
            }
            return true;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // These window flags let the alarm appear over the keyguard, wake the screen and keep it
        // on for the whole countdown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Newer APIs get immersive mode, which keeps the navigation bar hidden after the user
        // touches the screen. Older versions get the flags each level supports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        setContentView(R.layout.activity_alarm);

        arrowLeft1=findViewById(R.id.arrow_left1);
        arrowLeft2=findViewById(R.id.arrow_left2);
        arrowLeft3=findViewById(R.id.arrow_left3);
        arrowRight1=findViewById(R.id.arrow_right1);
        arrowRight2=findViewById(R.id.arrow_right2);
        arrowRight3=findViewById(R.id.arrow_right3);

        final TextView text=findViewById(R.id.text);
        final TextView time=findViewById(R.id.time);
        final ImageView alarmClock=findViewById(R.id.alarmclock);

        alarmButton=findViewById(R.id.alarm_button);

        actionLabel = findViewById(R.id.label_action);

        delayImage = findViewById(R.id.img_delay);
        completedImage = findViewById(R.id.img_completed);

        // The action label starts hidden, and both icons start at half opacity to show no swipe is
        // in progress.
        setActionAlpha(actionLabel,0);

        delayImage.setAlpha(0.5f);
        completedImage.setAlpha(0.5f);

        // Starts the arrow animation at once and repeats it every 300 ms. onDestroy cancels it.
        if (timer==null) {
            timer = new Timer();
            timer.schedule(new ArrowAnimationTask(), 0, 300);
        }

        // Starts the 60-second auto-dismiss before the reminders are parsed, so the screen closes
        // by itself even when the intent held no reminders.
        countDownTimer = new AutoDismissTimer(60000L, 1000L);
        countDownTimer.start();

        String remindList = getIntent().getStringExtra("RemindList");
        if (!remindList.isEmpty()){
            reminders = new ReminderList();
            reminders.fromJson(remindList);
            String info = "";
            String nowDate = DateTimeUtil.currentDate();
            // One reminder gets a large text of up to 7 lines and a separate time line. Several
            // reminders are listed in the main text at a smaller size and the time line is hidden.
            if(reminders.reminders.size()==1){
                info = reminders.reminders.get(0).text;
                String dateTime = "";
                Reminder r = reminders.reminders.get(0);
                if (!r.planDate.isEmpty()&&!r.planTime.isEmpty()) {
                    if (nowDate.equals(r.planDate)) {
                        dateTime = getString(R.string.today_at_) + " " + DateTimeUtil.toHourMinute(r.planTime);
                    } else {
                        dateTime = new DateFields(this).parseDate(r.planDate).toDisplayDate() + " " + getString(R.string._at_) + " " + DateTimeUtil.toHourMinute(r.planTime);
                    }
                }else {
                    // Without a planned date and time, the current time is shown as the moment of
                    // the alarm.
                    dateTime = DateTimeUtil.toHourMinute(DateTimeUtil.currentTime());
                }
                text.setText(info);
                time.setText(dateTime);
                text.setMaxLines(7);
                text.setTextSize(25);
            }else {
                int i = 0;
                String timeNow = DateTimeUtil.toHourMinute(DateTimeUtil.currentTime());
                // i is incremented before it is written, so entries are numbered from 1. Each
                // entry is followed by a blank line, for example "1. Call back\nToday at
                // 14:30\n\n".
                while (i < reminders.reminders.size()) {
                    Reminder r = reminders.reminders.get(i);
                    i++;
                    info = info.concat(String.valueOf(i)).concat(". ").concat(r.text).concat("\n");
                    if (!r.planDate.isEmpty() && !r.planTime.isEmpty()) {
                        if (nowDate.equals(r.planDate)) {
                            info = info.concat(getString(R.string.today_at_)).concat(" ");
                        } else {
                            info = info.concat(new DateFields(this).parseDate(r.planDate).toDisplayDate()).concat(" ").concat(getString(R.string._at_)).concat(" ");
                        }
                        info = info.concat(DateTimeUtil.toHourMinute(r.planTime)).concat("\n\n");
                    } else {
                        // Undated reminders in the list show today's current time, taken once
                        // before the loop so all entries show the same minute.
                        info = info.concat(getString(R.string.today_at_)).concat(" ").concat(timeNow).concat("\n\n");
                    }
                }
                text.setText(info);
                text.setMaxLines(9);
                text.setTextSize(19);
                time.setVisibility(View.GONE);
            }

            // The default alarm tone is played on the alarm stream, through usage attributes on
            // Lollipop and above and a stream type below, so it follows the alarm volume.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
            } else {
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
            }

            vibrator =(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

            // Sound and vibration start 200 ms after onCreate instead of at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The pattern means no initial wait, 500 ms of vibration, then 1000 ms of
                    // pause. Index 0 as the repeat start loops it until cancel() in onStop or on a
                    // volume key.
                    ringtone.play();
                    // defines when to vibrate or not
                    long[] pattern = {0, 500, 1000};
                    // repeat the pattern from index 0 until cancelled
                    vibrator.vibrate(pattern, 0);
                }
            }, 200);
        }
        // A one-element array so the anonymous listener can store the button's position at
        // touch-down.
        final float[] startX = new float[1];
        final double halfWidth = getResources().getDisplayMetrics().widthPixels/2d;
        final double dismissDistance = halfWidth/2;

        alarmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:

                        // The button's X at touch-down is the place it springs back to after the
                        // drag.
                        startX[0] = alarmButton.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        setActionAlpha(actionLabel,0);
                        delayImage.setAlpha(0.5f);
                        completedImage.setAlpha(0.5f);
                        // Dismissing needs the button centre to travel more than a quarter of the
                        // screen width (dismissDistance). On a 1080 px wide screen that is 1080 / 2 / 2
                        // = 270 px; a shorter swipe only springs the button back.
                        if (Math.abs(startX[0] - (event.getRawX()- alarmButton.getWidth()/2))>dismissDistance) {
                            if (ringtone != null && ringtone.isPlaying()) {
                                ringtone.stop();
                            }
                            VibrationHelper.vibrate(AlarmActivity.this, 20);
                            // A positive difference means the button ended left of where it
                            // started. Only that direction postpones the reminders. A rightward
                            // swipe just silences the alarm and closes the screen.
                            if((startX[0] - (event.getRawX()- alarmButton.getWidth()/2)>0)){
                                delayReminders();
                            }
                            // Set before finish() so the auto-dismiss path skips its reactivation.
                            handled = true;
                            finish();
                        }
                        // Runs even after finish(), so the button springs back whether or not the
                        // swipe reached the dismiss distance.
                        alarmButton.animate().x(startX[0]).setDuration(200).start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The button follows the finger with its centre under the raw X; startX[0] is
                        // compared against this same centred value.
                        alarmButton.animate().x(event.getRawX() - alarmButton.getWidth() / 2).setDuration(0).start();
                        // Logs the same offset the direction check uses, positive for leftward
                        // drags.
                        Log.i("RAWX", String.valueOf(startX[0] - (event.getRawX() - alarmButton.getWidth() / 2)));
                        double delta = (startX[0]- (event.getRawX()- alarmButton.getWidth()/2));
                        // Despite its name, 0 here marks a leftward drag, which lights the delay
                        // icon, and 1 marks a rightward drag, which lights the completed icon.
                        double rightSwipe=1;
                        if (delta>0){
                            rightSwipe=0;
                            actionLabel.setText(R.string.delay_5min);
                        }else {
                            actionLabel.setText(R.string.complete);
                        }
                        // delta is clamped to dismissDistance. The label alpha goes 0..255 and the icon
                        // alpha 0.5..1.0. For example, with a limit of 270 and a delta of 135,
                        // progress is 0.5, the label alpha is 127 and the icon alpha is 0.75.
                        delta = Math.abs(delta);
                        delta = Math.min(dismissDistance, delta);
                        double lt = dismissDistance - delta;
                        double progress = lt/dismissDistance;
                        setActionAlpha(actionLabel,(int) ((1-progress)*255));
                        progress = (1-progress)/2+0.5;
                        if(rightSwipe==0){
                            delayImage.setAlpha((float) progress);
                            completedImage.setAlpha(0.5f);
                        }else {
                            delayImage.setAlpha(0.5f);
                            completedImage.setAlpha((float) progress);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Also cancels the countdown, so once the alarm leaves the foreground AutoDismissTimer neither
     * reactivates reminders nor calls finish().
     */
    @Override
    protected void onStop() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The arrow animation's Timer thread would otherwise keep running after the screen closes.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window loses focus, a broadcast asks the system to close the notification
        // shade and system dialogs, which gives focus back to the alarm.
        if (!hasFocus) {
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(it);
        }
    }

    /**
     * Back is swallowed, so the alarm closes through a swipe or the 60-second timeout instead.
     */
    @Override
    public void onBackPressed() {
        //it is disabled
    }
}
