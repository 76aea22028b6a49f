/*
 * Shows an ongoing Android notification for a radio's signal strength, choosing one of five icons
 * by dBm band. onSignalLevel skips a level equal to the last one and passes a title and text to
 * show. show builds the notification once, later only updates icon, title and text on the same
 * builder, and posts it under a fixed id. cancel2 removes the notification if one was posted and
 * resets the remembered level.
 */
package app.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.NotificationCompat;

import app.config.AppConfig;
import fr.evvolia.king.R;

public class SignalNotifier
{

    private final ContextWrapper context;
    private final int notificationId;
    /**
     * Last level passed to onSignalLevel, compared against the next one. Both show and cancel2 set
     * it back to 0.
     */
    private int lastLevel = 0;
    boolean notified = false;
    int radioIndex;

    public SignalNotifier(ContextWrapper ctx, int notificationId, int radioIndex)
    {
        this.notificationId = notificationId;
        this.context = ctx;
        this.radioIndex = radioIndex;
    }

    public void cancel2()
    {
        lastLevel = 0;

        if(notified)
        {
            NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationService.cancel(notificationId);

            notified = false;
        }
    }

    NotificationCompat.Builder builder = null;

    public void onSignalLevel(int level)
    {
        if(lastLevel != level)
        {
            lastLevel = level;

            int iconId;
            String shortText;

            // Levels at or below -113 show the lost-signal text with no dBm value. The ranges -112
            // to -92, -91 to -85, -84 to -75 and above -75 pick icons 1 to 4. For example, -88
            // picks champ_2 and reads -88dBm.
            if(level <= -113)
            {
                iconId = R.drawable.champ_0;
                shortText = context.getString(R.string.champ_perdu);
            }
            else
            {
                if(level <= -92)
                {
                    iconId = R.drawable.champ_1;
                }
                else if(level <= -85)
                {
                    iconId = R.drawable.champ_2;
                }
                else if(level <= -75)
                {
                    iconId = R.drawable.champ_3;
                }
                else
                {
                    iconId = R.drawable.champ_4;
                }

                shortText = level + "dBm";
            }

            // A radio index of 2 appends " 2" to the title, and an index of 0 or less appends
            // nothing.
            String suffix = radioIndex > 0 ? " " + radioIndex : "";

            show(iconId, context.getString(R.string.champ_radio) + suffix, shortText);
        }
    }

    public void show(int iconId, String title, String shortText)
    {
        lastLevel = 0;

        NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first call fixes the timestamp and the ongoing, non-auto-cancel flags. Later calls
        // reuse the builder, so the notification changes in place.
        if(builder == null)
        {
            builder = AppConfig.createNotificationBuilder(context)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(shortText)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setOngoing(true);
        }
        else
        {
            builder.setContentTitle(title);
            builder.setContentText(shortText);
            builder.setSmallIcon(iconId);
        }

        Notification signalNotification = builder.build();

        // Posting under the same id replaces the notification already shown.
        notificationService.notify(notificationId, signalNotification);

        notified = true;

    }
}
