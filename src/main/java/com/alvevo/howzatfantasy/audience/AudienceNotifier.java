/*
 * Turns FCM data messages whose "source" is "audienceNetwork" into a local notification; any other
 * message is ignored. showNotification copies the data into a map filled with defaults, builds the
 * tap and dismiss intents, picks a channel and sets up a builder. It then either posts right away
 * or starts an ImageLoadTask chain: the big picture first, then the large icon. onImageLoaded and
 * onLargeIconLoaded finish that chain and post. The builder, map and manager live in fields, so
 * the callbacks act on whatever showNotification stored most recently.
 */
package com.alvevo.howzatfantasy.audience;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.alvevo.howzatfantasy.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class AudienceNotifier {

    /**
     * Set on every showNotification call and read by the image callbacks when they post.
     */
    NotificationManager notificationManager;
    /**
     * The filled-in map for the notification being built. Every key read by the callbacks is
     * present, and "" means "not provided".
     */
    HashMap<String,String> data;
    NotificationCompat.Builder builder;
    android.content.Intent intent;

    /**
     * Builds the broadcast that PNNotificationDismissedReceiver gets when the notification is
     * dismissed. pushNotificationId must be a decimal integer string or parseInt throws
     * NumberFormatException; here it is always String.valueOf of the random id.
     */
    private PendingIntent createDismissIntent(Context context ,String pushNotificationId,String uuid){
        android.content.Intent intent = new android.content.Intent(context,PNNotificationDismissedReceiver.class);
        intent.putExtra("notificationId",pushNotificationId);
        intent.putExtra("uuid",uuid);
        // The notification id is the request code, so each notification keeps its own extras.
        return PendingIntent.getBroadcast(context,Integer.parseInt(pushNotificationId),intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void showNotification(RemoteMessage remoteMessage, Context context, Class activityToLaunch) {
        Map<String,String> data = remoteMessage.getData();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        intent = new android.content.Intent(context, activityToLaunch);

        // Messages without source "audienceNetwork" return here and post nothing.
        if(data.containsKey("source") && "audienceNetwork".equals(data.get("source"))) {

            // Code for Audience Network
            int notifId = new Random().nextInt(NotificationConfig.NOTIFICATION_ID_LIMIT);

            // Every field gets a default first, so the later get calls and equals("") checks never
            // see null.
            HashMap<String,String> pN = new HashMap<String,String>();
            pN.put("title","");
            pN.put("body","");
            pN.put("source","audienceNetwork");
            pN.put("image","");
            pN.put("largeIcon","");
            pN.put("icon","small_icon");
            pN.put("notification_id",String.valueOf(notifId));
            pN.put("deep_link","");
            pN.put("uuid","");
            pN.put("message_id","");

            //fcm ID
            if(data.containsKey("message_id")){
                // Only the key's presence is checked; the value stored is the FCM message id from
                // getMessageId(), not the data entry.
                pN.put("message_id",remoteMessage.getMessageId());
            }

            //title
            if(data.containsKey("title")){
                pN.put("title",data.get("title"));
            }
            //body
            if(data.containsKey("body")){
                pN.put("body",data.get("body"));
            }

            //image
            if(data.containsKey("image")){
                pN.put("image",data.get("image"));
            }
            //largeIcon
            if(data.containsKey("largeIcon")){
                pN.put("largeIcon",data.get("largeIcon"));
            }

            //icon
            if(data.containsKey("icon") &&
                    (data.get("icon").equals("small_icon1")
                            || data.get("icon").equals("small_icon2") ||
                            data.get("icon").equals("small_icon3"))){
                pN.put("icon",data.get("icon"));
            }

            //deep_link
            if(data.containsKey("deep_link")){
                pN.put("deep_link",data.get("deep_link"));
            }
            if(data.containsKey("id")){
                pN.put("uuid",data.get("id"));
            }

            if(data.containsKey("channelName")){
                pN.put("channelName",data.get("channelName"));
            }else {
                pN.put("channelName","Default");
            }

            // Saved for onImageLoaded and onLargeIconLoaded, which run after the images download.
            this.data = pN;

            intent.putExtra("notificationId",pN.get("notification_id"));
            intent.putExtra("deep_link",pN.get("deep_link"));
            intent.putExtra("source","audienceNetwork");
            intent.putExtra("message_id",pN.get("message_id"));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // MainActivity.onNewIntent looks for this flag to handle the tap and forward
            // "remoteMessage".
            intent.putExtra("AudienceNotiClick",true);

            // The raw FCM data map is sent, not pN, so Dart gets the original keys.
            JSONObject object = (new JSONObject(remoteMessage.getData()));
            intent.putExtra("remoteMessage",object.toString());

            // A unique action makes each Intent distinct under filterEquals. Even with request
            // code 0, this creates a new PendingIntent each time instead of reusing an earlier
            // one, and FLAG_ONE_SHOT lets it fire only once.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            String id = "";
            String channel_name = "";

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // "hz_alerts" gets its own channel with the hzvoice raw sound. Any other channelName,
            // including the "Default" fallback, goes to "channel-01" with the system's default
            // notification sound.
            if(pN.get("channelName").equals("hz_alerts")){
                id = "Alvevo Alerts";
                channel_name = "Crease Alerts";
                defaultSoundUri = Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + R.raw.hzvoice);
            }else {
                id = "channel-01";
                channel_name = "Push Notification Service";
            }

            // Channels exist only from API 26. After a channel is first created, creating it again
            // with the same id does not change its sound or vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(id, channel_name,
                        NotificationManager.IMPORTANCE_HIGH);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setVibrationPattern(new long[]{1000, 1000});
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(defaultSoundUri,audioAttributes);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder  = new NotificationCompat.Builder(context,id);
            builder.setSmallIcon(R.drawable.notification_icon_small);
            builder.setColor(Color.parseColor(NotificationConfig.ACCENT_COLOR));
            builder.setContentTitle(pN.get("title"));
            builder.setContentText(pN.get("body"));
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.bigText(pN.get("body"));
            builder.setStyle(textStyle);
            builder.setAutoCancel(true);
            // Vibration and sound set on the builder take effect on versions below API 26, where
            // there are no channels.
            builder.setVibrate(new long[] { 1000, 1000,});
            builder.setSound(defaultSoundUri);
            builder.setDeleteIntent(createDismissIntent(context.getApplicationContext(),pN.get("notification_id"),pN.get("uuid")));
            builder.setContentIntent(pendingIntent);

            // The launcher icon serves as a placeholder large icon. onLargeIconLoaded replaces it
            // only when the download succeeds.
            if(!pN.get("largeIcon").equals("")) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            }

            // There are three paths. With no image and no large icon, the notification is posted
            // now. With only a large icon, a type 1 task loads it. With an image, a type 0 task
            // loads it, and onImageLoaded then loads the large icon if there is one.
            if(pN.get("image").equals("")){
                if(pN.get("largeIcon").equals("")) {
                    notificationManager.notify(Integer.parseInt(pN.get("notification_id")), builder.build());
                } else {
                    new ImageLoadTask(1, pN.get("largeIcon")).execute();
                }
            }else {
                new ImageLoadTask(0,pN.get("image")).execute();
            }

        }
    }

    /**
     * Downloads one bitmap from imageUrl. type 0 means the big picture and any other value means
     * the large icon; execute() passes no arguments because the URL comes from the constructor.
     */
    public class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

        int type;
        String imageUrl;
        // Set when the load failed and the failure path has run, so onPostExecute adds nothing.
        boolean failed;

        public ImageLoadTask(int type , String imageUrl) {
            this.type = type;
            this.imageUrl = imageUrl;
        }


        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            // The content returned by the URL is cast to InputStream and closed by
            // try-with-resources. decodeStream returns null if the bytes cannot be decoded, and
            // that null is then treated as a successful load.
            try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e("AsyncTaskLoadImage", e.getMessage());
                failed = true;
                // On IOException, the matching callback runs straight from the worker thread with
                // isLoaded false, so the notification is still posted without that image.
                if(type == 0) {
                    onImageLoaded(null,false);
                }else {
                    onLargeIconLoaded(null,false);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.e("AsyncTaskLoadImage", "onPostExecute: ");
            if (failed) {
                return;
            }
            if(type == 0) {
                onImageLoaded(bitmap,true);
            }else {
                onLargeIconLoaded(bitmap,true);
            }
        }
    }

    /**
     * On success, the text style is replaced by a big-picture style that shows the title and uses
     * the body as summary. Both branches then post right away, or load the large icon if one was
     * given.
     */
    public void onImageLoaded(Bitmap bitmap,boolean isLoaded){
        if(isLoaded) {
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            pictureStyle.bigPicture(bitmap);
            pictureStyle.setBigContentTitle(data.get("title"));
            pictureStyle.setSummaryText(data.get("body"));
            builder.setStyle(pictureStyle);
            if(data.get("largeIcon").equals("")) {
                notificationManager.notify(Integer.parseInt(data.get("notification_id")), builder.build());
            } else {
                new ImageLoadTask(1, data.get("largeIcon")).execute();
            }
        } else {
            if(data.get("largeIcon").equals("")) {
                notificationManager.notify(Integer.parseInt(data.get("notification_id")), builder.build());
            } else {
                new ImageLoadTask(1,data.get("largeIcon")).execute();
            }
        }
    }

    /**
     * The last step of the chain. If the load failed, the launcher placeholder set in
     * showNotification stays as the large icon.
     */
    public void onLargeIconLoaded(Bitmap bitmap,boolean isLoaded){

        if(isLoaded){
            builder.setLargeIcon(bitmap);
            notificationManager.notify(Integer.parseInt(data.get("notification_id")), builder.build());
        }else {
            notificationManager.notify(Integer.parseInt(data.get("notification_id")), builder.build());
        }

    }

}
