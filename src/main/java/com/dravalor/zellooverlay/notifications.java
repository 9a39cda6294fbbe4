/*
 * Posts and cancels the overlay's ongoing status-bar notification and handles its EXIT button.
 * Tapping it or pressing OPTIONS opens MainActivity. EXIT starts NotificationActionService with
 * action "exit", which cancels the notification, stops the overlay service and ends the process.
 * The id 1 is written separately in all three places, so they must change together.
 */
package com.dravalor.zellooverlay;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class notifications {

    //show notification
    public void showNotification(Context ctx) {

        Intent defaultIntent = new Intent(ctx,MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses an existing pending intent with request code 0 and replaces
        // its extras with this intent's.
        PendingIntent defaultPendingIntent = PendingIntent.getActivity(ctx,
                0,
                defaultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent exitIntent = new Intent(ctx,NotificationActionService.class)
                .setAction("exit");

        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent exitPendingIntent = PendingIntent.getService(ctx, 0, exitIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(),R.mipmap.icon_split);

        // Ongoing keeps the notification from being swiped away; the tap target and the OPTIONS
        // action share one pending intent.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setTicker("Zello Overlay is Active")
                        .setSmallIcon(R.mipmap.icon_split)
                        .setLargeIcon(largeIcon)
                        .setContentTitle("Zello Overlay")
                        .setContentText("Active")
                        .setContentIntent(defaultPendingIntent)
                        .setOngoing(true)
                        .addAction(android.R.drawable.ic_menu_preferences,"OPTIONS",defaultPendingIntent)
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel,"EXIT",exitPendingIntent);

        int mNotificationId = 1;
        NotificationManager mNotifyMgr = (NotificationManager) ctx
                .getSystemService(ctx.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(mNotificationId, mBuilder.build());

    }

    public void removeNotification(Context ctx){
        NotificationManager mNotifyMgr =
                (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(1);
    }

    public static class NotificationActionService extends IntentService {
        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            Log.v("com.dravalor.zellooverlay",action);
            if ("exit".equals(action)) {
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(1);
                stopService(new Intent(getApplication(), overlay_service.class));
                // Ends the whole process right after requesting the service stop.
                System.exit(0);
            }
        }
    }
}
