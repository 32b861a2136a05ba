/*
 * Receives decoded protobuf messages from a Netty channel and turns each one into local effects:
 * database writes, shared-preference updates, a bitmap cache entry or a notification. Most
 * branches then send a broadcast Intent, whose action picks the receiving screen and whose "type"
 * extra is one of the integer constants below. Profile images are fetched one at a time. Branches
 * that learn of user ids append them to the shared imageRequestsQueue, proceedQueue sends a
 * request for the head id, and each UserImageResponse calls proceedQueue again, so the queue
 * drains as responses arrive. An inserted assignment sets a flag that a later SyncComplete turns
 * into a single notification.
 */
package ru.allaro.rlrpg.app.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import java.net.ConnectException;
import java.util.LinkedList;
import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

import ru.allaro.rlrpg.app.MainScreenActivity;
import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.AdvertisementSdk;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.MessageLine;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class ProtoMessageHandler extends SimpleChannelHandler {
    private Context context;
    /**
     * Captured in channelConnected; proceedQueue writes image requests to it, so it is null until
     * the connection is up.
     */
    private Channel channel;
    /**
     * Pending user ids whose images have not yet been requested; it is supplied by the caller, so
     * ids queued outside this handler are also sent from here.
     */
    private LinkedList<Integer> imageRequestsQueue;

    /**
     * Values of the "type" extra on the broadcast Intents, which receivers use to choose their
     * handling.
     */
    public static final int LOGIN_MESSAGE = 1;
    public static final int ACCOUNT_DATA = 2;
    public static final int USER_LIST = 3;
    public static final int SETTINGS = 4;
    public static final int LOGOUT = 5;
    public static final int SYNC_COMPLETE = 6;
    public static final int ADD_ASSIGNMENT_COMPLETE = 7;
    public static final int REMOVE_ASSIGNMENT_COMPLETE = 8;
    public static final int SHOW_EDIT_ASSIGNMENT = 9;

    public static final int CONNECTION_ERROR = 10;

    public static final int IMAGE = 11;

    public static final int REPORT = 12;

    /**
     * Result codes for LoginResponse.getCode(); only LOGIN_OK changes the stored config.
     */
    public static final int LOGIN_OK = 1;
    public static final int LOGIN_ALREADY_USED = 2;
    public static final int LOGIN_FAIL = 3;

    /**
     * Keyed by user id; each entry holds the square bitmap and the server's last sync time for it,
     * which proceedQueue sends as lastSyncTime in the next request for that user.
     */
    private LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache;
    /**
     * Set when an AssignmentMessage inserts an assignment not yet in the database, and cleared
     * once SyncComplete shows the notification; being a field, it lets the insert and the
     * notification arrive in separate messages.
     */
    private boolean notice;
    public static final int ASSIGNMENT_USER_RESULT = 10;


    /**
     * Replaces any earlier entry for the same user.
     */
    public void addBitmapToMemoryCache(Integer userId,long lastSync,Bitmap bitmap) {
        mMemoryCache.put(userId, new Pair<Bitmap, Long>(bitmap,lastSync));
    }

    public void setmMemoryCache(LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    /**
     * The cache and queue are kept by reference, so the caller and this handler see each other's
     * changes.
     */
    public ProtoMessageHandler(Context context, LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache, LinkedList<Integer> imageRequestsQueue) {
        this.context = context;
        this.mMemoryCache = mMemoryCache;
        this.imageRequestsQueue = imageRequestsQueue;
    }

    @Override
    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent channelStateEvent) throws Exception {
        channel = ctx.getChannel();
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelDisconnected(ctx, e);
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent event) {
        Intent intent;
        // Opened for each message and closed at the end of the method, whichever branch ran.
        DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(context);
        if (event.getMessage() instanceof RlrpgProto.ReportProfileResponse) {
            intent = new Intent();
            intent.putExtra("type", REPORT);
            intent.setAction("UserActivityReceiver");
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.AdsSourceResponse) {
            RlrpgProto.AdsSourceResponse response = (RlrpgProto.AdsSourceResponse) event.getMessage();
            // Stores the ad source id and the keys for the three known banner names; any other
            // banner name is ignored, and commit writes synchronously.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(AdvertisementSdk.ADVERTISEMENT_ID_KEY, response.getSourceId());

            for (RlrpgProto.AdsKey item : response.getKeyList()) {
                if(item.getBannerName().equals("admob_small")) editor.putString("admob_small", item.getKey());
                else if(item.getBannerName().equals("admob_fullscreen")) editor.putString("admob_fullscreen", item.getKey());
                else if(item.getBannerName().equals("appodeal")) editor.putString("appodeal", item.getKey());
            }

            editor.commit();
            Log.w("adsSource","response");
        } else if (event.getMessage() instanceof RlrpgProto.LoginResponse) {
            RlrpgProto.LoginResponse response = (RlrpgProto.LoginResponse) event.getMessage();
            // On success the user's id and name are stored and the last sync time is reset to 1;
            // the broadcast below is sent whatever the code.
            if (response.getCode() == LOGIN_OK) {
                Config config = dataBaseAccess.getConfig();
                config.setUserId(response.getUser().getId());
                config.setUserName(response.getUser().getName());
                config.setLastSyncTime(1L);
                dataBaseAccess.updateConfig(config);
            }
            intent = new Intent();
            intent.putExtra("type", LOGIN_MESSAGE);
            intent.putExtra("message", response);
            intent.setAction("AccountMessageReceiver");
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.AccountDataResponse) {
            RlrpgProto.AccountDataResponse response = (RlrpgProto.AccountDataResponse) event.getMessage();
            // The account's own id is queued ahead of its friends, so its image is requested
            // first; e.g. own id 5 and friends 7 and 8 give queue [5,7,8], proceedQueue sends 5,
            // and 7 and 8 follow as image responses come back.
            saveImages(response.getUser().getId());
            intent = new Intent();
            intent.putExtra("type", ACCOUNT_DATA);
            intent.putExtra("message", response);
            intent.setAction("AccountMessageReceiver");
            context.sendBroadcast(intent);
            saveImages(response.getFriendList());
            proceedQueue();
            // These are queued after the first request has gone out, and they are still drained
            // because each image response calls proceedQueue again.
            saveImages(response.getFriendToList());
            saveImages(response.getFriendFromList());
        } else if (event.getMessage() instanceof RlrpgProto.FindUserResponse) {
            RlrpgProto.FindUserResponse response = (RlrpgProto.FindUserResponse) event.getMessage();
            saveImages(response.getUserList());
            proceedQueue();
            intent = new Intent();
            intent.putExtra("type", USER_LIST);
            intent.putExtra("message", response);
            intent.setAction("FindUserMessageReceiver");
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.SettingResponse) {
            RlrpgProto.SettingResponse response = (RlrpgProto.SettingResponse) event.getMessage();
            intent = new Intent();
            intent.putExtra("type", SETTINGS);
            intent.putExtra("code", response.getCode());
            intent.setAction("UserActivityReceiver");
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.SyncComplete) {
            RlrpgProto.SyncComplete response = (RlrpgProto.SyncComplete) event.getMessage();
            // Stores the server's sync time, then shows at most one notification for the new
            // assignments seen, if the "allNotice" preference (default true) allows it; while it
            // is false the flag stays set.
            dataBaseAccess.updateLastSyncTime(response.getLastSyncTime());
            intent = new Intent();
            intent.putExtra("type", SYNC_COMPLETE);
            intent.setAction("UserActivityReceiver");
            boolean allNotice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allNotice", true);
            if (notice && allNotice) {
                createNotification();
                notice = false;
            }
            dataBaseAccess.close();
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.AssignmentMessage) {
            RlrpgProto.AssignmentMessage message = (RlrpgProto.AssignmentMessage) event.getMessage();
            // On a server update the local started, submitted and completed flags are kept, while
            // a new assignment starts with all three false; update is cleared in both cases.
            for (RlrpgProto.Assignment assignment : message.getAssignmentList()) {
                Assignment newAssignment = AssignmentConverter.convert(assignment);
                Assignment oldAssignment = dataBaseAccess.getAssignment(newAssignment.getId());
                if (oldAssignment != null) {
                    newAssignment.setStarted(oldAssignment.getStarted());
                    newAssignment.setSubmitted(oldAssignment.getSubmitted());
                    newAssignment.setCompleted(oldAssignment.getCompleted());
                    newAssignment.setUpdate(false);
                    dataBaseAccess.updateAssignment(newAssignment);
                } else {
                    newAssignment.setStarted(false);
                    newAssignment.setSubmitted(false);
                    newAssignment.setCompleted(false);
                    newAssignment.setUpdate(false);
                    dataBaseAccess.addAssignment(newAssignment);
                    notice = true;
                }
            }
            // Deletions are applied after inserts and updates, so an id that appears in both lists
            // ends up deleted.
            for (Integer id : message.getDeletedAssignmentList()) {
                dataBaseAccess.deleteAssignment(id);
            }

        } else if (event.getMessage() instanceof RlrpgProto.MessageLineMessage) {
            RlrpgProto.MessageLineMessage message = (RlrpgProto.MessageLineMessage) event.getMessage();

            // Each message line is copied field by field and inserted as received.
            for (RlrpgProto.MessageLine protoMessage : message.getMessageList()) {
                MessageLine messageLine = new MessageLine();
                messageLine.setId(protoMessage.getId());
                messageLine.setLocale(protoMessage.getLocale());
                messageLine.setMessage(protoMessage.getMessage());
                dataBaseAccess.insertMessage(messageLine);
            }
        } else if (event.getMessage() instanceof RlrpgProto.CreateUpdateAssignmentResponse) {
            intent = new Intent();
            intent.putExtra("type", ADD_ASSIGNMENT_COMPLETE);
            intent.setAction("AddAssignmentsMessageReceiver");
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.DeleteAssignmentResponse) {
            intent = new Intent();
            intent.putExtra("type", REMOVE_ASSIGNMENT_COMPLETE);
            intent.setAction("AssignmentsMessageReceiver");
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.AssignmentResponse) {
            Log.w("addAssignment", "AssignmentResponse");
            intent = new Intent();
            intent.putExtra("type", SHOW_EDIT_ASSIGNMENT);
            RlrpgProto.AssignmentResponse response = (RlrpgProto.AssignmentResponse) event.getMessage();
            // Queues the participants' images and sends the first request; each UserImageResponse
            // starts the next one.
            saveAssignmentImages(response.getAssignmentUserList());
            proceedQueue();
            intent.putExtra("message", response);
            intent.setAction("AddAssignmentsMessageReceiver");
            Log.w("addAssignment", "SEND");
            context.sendBroadcast(intent);
        } else if (event.getMessage() instanceof RlrpgProto.UserImageResponse) {
            RlrpgProto.UserImageResponse response = (RlrpgProto.UserImageResponse) event.getMessage();
            // Caches the image if there is one, tells listeners, then requests the next queued id;
            // once the queue is empty proceedQueue does nothing and the chain stops.
            saveImage(response);
            intent = new Intent();
            intent.putExtra("type", IMAGE);
            intent.setAction("UserActivityReceiver");
            context.sendBroadcast(intent);
            proceedQueue();
        }
        dataBaseAccess.close();
    }

    /**
     * Only queues each user's id; nothing is sent here.
     */
    private void saveImages(List<RlrpgProto.User> userList) {
        for (RlrpgProto.User u : userList) {
            saveImages(u.getId());
        }
    }

    /**
     * Sends one request at most, for the head of the queue, with that user's cached sync time or 0
     * when no image is cached. Example: queue [5,7] with only 7 cached; this call removes 5 and
     * sends lastSyncTime 0, and the next call sends 7 with its cached time.
     */
    private void proceedQueue() {
        if (imageRequestsQueue.size() != 0) {
            Integer id = imageRequestsQueue.poll();
            RlrpgProto.UserImageRequest.Builder imageRequest = RlrpgProto.UserImageRequest.newBuilder();
            imageRequest.setUserId(id);
            Pair<Bitmap, Long> bitmapLongPair = mMemoryCache.get(id);
            if (bitmapLongPair == null) {
                imageRequest.setLastSyncTime(0L);
            } else {
                imageRequest.setLastSyncTime(bitmapLongPair.second);
            }
            channel.write(imageRequest.build());
        }
    }

    /**
     * Duplicate ids are not filtered, so a user listed twice is requested twice.
     */
    private void saveImages(int id) {
        imageRequestsQueue.add(id);
    }

    private void saveAssignmentImages(List<RlrpgProto.AssignmentUser> userList) {
        for (RlrpgProto.AssignmentUser au : userList) {
            saveImages(au.getUser().getId());
        }
    }

    /**
     * Decodes the Base64 image and crops a square from the top-left corner, with its side equal to
     * the shorter dimension; e.g. a 300x200 image becomes its left 200x200 part. A response
     * without an image leaves the cache unchanged.
     */
    private void saveImage(RlrpgProto.UserImageResponse response) {
        if (response.hasImage()) {
            byte[] imageData = Base64.decode(response.getImage(), Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            int squareSize = b.getWidth() > b.getHeight() ? b.getHeight() : b.getWidth();
            Bitmap squarePhoto = Bitmap.createBitmap(b, 0, 0, squareSize, squareSize);
            addBitmapToMemoryCache(response.getUserId(), response.getLastSyncTime(), squarePhoto);
        }
    }

    /**
     * The notification opens MainScreenActivity with the isAssignmentNotice extra. SINGLE_TOP
     * reuses an instance already on top, FLAG_UPDATE_CURRENT refreshes the extras of the existing
     * pending intent, and the fixed notification id makes a new notice replace the previous one;
     * auto-cancel dismisses it on tap.
     */
    private void createNotification() {
        Intent notificationIntent = new Intent(context, MainScreenActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle extras = new Bundle();
        extras.putBoolean("isAssignmentNotice", true);
        notificationIntent.putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        Resources res = context.getResources();

        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notice_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.newAssignment))
                .setContentText(context.getString(R.string.newAssignmentText));
        Notification notification = builder.getNotification();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(101, notification);
    }



    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        if (!(e.getCause() instanceof ConnectException) && !(e.getCause() instanceof ReadTimeoutException)) {
            final Intent intent = new Intent();
            intent.putExtra("type", CONNECTION_ERROR);
            intent.setAction("errorFilterAction");
            context.sendBroadcast(intent);
        }

        Log.w("net", e.toString());
        Channels.close(e.getChannel());
    }
}
