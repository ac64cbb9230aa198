/*
 * Runs when a scheduled alarm is broadcast, and the action string chooses the work. Action "1"
 * picks a random verse from BibleDatabase and saves it to preferences as "dailyVerse". It then
 * posts a high-priority notification whose collapsed and expanded custom views show that verse.
 * Action "2" only reschedules the reminder, and only when reminders are enabled. The
 * notificationViews field carries the expanded view from the Lollipop branch to the later
 * version-specific steps within the same onReceive call.
 */
package norvizo.study.bible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class MiriamNursing extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String alarmType = intent.getAction();
        // A null or empty action does nothing, so no database is opened.
        if(alarmType != null && !alarmType.equals(""))
        {
            AppPreferences settings = AppPreferences.INSTANCE;
            if(alarmType.equals("1"))
            {
                String b_name = "";
                String v_text = "";
                int v_num = 1;
                int c_num = 1;
                int b_id = 0;
                BibleDatabase database = new BibleDatabase(context);
                database.openDatabase();
                // Going by the reads below, index 0 is the verse number, 1 the book id, 2 the
                // chapter number, 3 the book name and 4 the verse text.
                ArrayList<String> ver = database.getRandomBlessing();

                String senderId = context.getResources().getString(R.string.sender_id);

                // An empty result posts nothing, but the database is still closed at the end of
                // this branch.
                if(ver.size() > 0)
                {
                    v_text = ver.get(4);
                    b_name = ver.get(3);
                    v_num = Integer.parseInt(ver.get(0));
                    c_num = Integer.parseInt(ver.get(2));
                    b_id = Integer.parseInt(ver.get(1));
                    int c_quant = database.getChapterCount(b_id);
                    // For example, book "John", chapter 3 and verse 16 give: John 3:16 "verse
                    // text".
                    String noteText = b_name+" "+c_num+":"+v_num+" \""+v_text+"\"";
                    int imgBg = settings.getBackgroundId(context);
                    // The stored fields, in order, are book id, book number, chapter, verse,
                    // background id, chapter count, book name and verse text, all joined with "|".
                    settings.getPreferences(context).edit().putString("dailyVerse", b_id+"|"+database.getBookNumberById(b_id)+"|"
                            +c_num+"|"+v_num+"|"+imgBg+"|"+c_quant+"|"+b_name+"|"+v_text).apply();
                    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    Intent resultIntent = new Intent(context, VerseImageActivity.class);
                    resultIntent.putExtra("ChapQuant", c_quant);
                    resultIntent.putExtra("v_text", v_text);
                    resultIntent.putExtra("b_name", b_name);
                    resultIntent.putExtra("v_number", v_num);
                    resultIntent.putExtra("c_number", c_num);
                    resultIntent.putExtra("b_id", b_id);
                    resultIntent.putExtra("imgBg", imgBg);
                    resultIntent.putExtra("from", "daily");
                    // PendingIntent matching compares actions but not extras, so a unique action
                    // keeps this intent from being treated as an earlier one with stale extras.
                    resultIntent.setAction(Long.toString(System.currentTimeMillis()));

                    Intent qa = new Intent(context, PresentJeduthun.class);
                    qa.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    qa.putExtra("Daily", 1);

                    // The current time, cut to an int, serves as the request code, and
                    // FLAG_ONE_SHOT lets each PendingIntent fire only once.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_ONE_SHOT);
                    PendingIntent quickAccessIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), qa, PendingIntent.FLAG_ONE_SHOT);
                    int icon = R.drawable.ic_launcher;
                    int layout = R.layout.shall_priest;

                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Before Lollipop, the shall_priest layout and launcher icon stay in use and
                    // no expanded view is built. From Lollipop on, the expanded view comes from
                    // behold_between and the collapsed layout switches to malefactors_night.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = R.drawable.ic_book;
                        layout = R.layout.behold_between;
                        notificationViews = new RemoteViews(context.getPackageName(), layout);
                        notificationViews.setTextViewText(R.id.notificationText, "\"" + v_text + "\"");
                        notificationViews.setTextViewText(R.id.verseNumber, b_name + " " + c_num + ":" + v_num);
                        String chIcon = AppPreferences.INSTANCE.getBackgroundName(context, imgBg);
                        Bitmap pic = AppPreferences.INSTANCE.decodeBitmap(chIcon);
                        notificationViews.setImageViewBitmap(R.id.verseImg, pic);
                        layout = R.layout.malefactors_night;
                    }

                    RemoteViews rv = new RemoteViews(context.getPackageName(), layout);
                    // The collapsed text ends in " (+)", unlike the expanded view's text.
                    rv.setTextViewText(R.id.notificationText, "\"" + v_text + "\" (+)");
                    rv.setTextViewText(R.id.verseNumber, b_name + " " + c_num + ":" + v_num);
                    String changeIcon = AppPreferences.INSTANCE.getBackgroundName(context, imgBg);
                    Bitmap bmp = AppPreferences.INSTANCE.decodeBitmap(changeIcon);
                    rv.setImageViewBitmap(R.id.verseImg, bmp);

                    Notification.Builder builder = new Notification.Builder(context)
                            .setSmallIcon(icon)
                            .setContentTitle(context.getResources().getString(R.string.title))
                            .setContentText(noteText)
                            .setAutoCancel(true)
                            .setContent(rv)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setSound(defaultSoundUri);

                    // On Nougat and later the builder attaches the expanded view, while Lollipop
                    // through Marshmallow set it on the built notification further down.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setCustomBigContentView(notificationViews);
                    }
                    builder.setContentIntent(resultPendingIntent);
                    builder.addAction(R.drawable.ic_book, context.getString(R.string.settings), quickAccessIntent);

                    // Oreo and later require a channel, whose id is the sender_id string and whose
                    // name is the package name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(
                                senderId, context.getPackageName(), NotificationManager.IMPORTANCE_HIGH);
                        if(nm != null)nm.createNotificationChannel(notificationChannel);
                        builder.setChannelId(senderId);
                    }

                    Notification n = builder.build();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        n.bigContentView = notificationViews;
                    }
                    // The fixed id 3010 makes each new daily verse replace the one already shown.
                    if(nm != null) nm.notify(3010, n);
                }
                database.closeDatabase();
            }
            else if(alarmType.equals("2"))
            {
                // Action "2" re-arms the reminder, and only while it is enabled.
                if(settings.isReminderEnabled(context))settings.scheduleReminder(context);
            }
        }
    }

    /**
     * This field is null until the Lollipop branch of onReceive assigns it.
     */
    private RemoteViews notificationViews;
}
