/*
 * Keeps a Netty client connection to the game server and sends protobuf requests over it for
 * activities bound to this service. Request methods build messages from the local database and
 * hand them to send, which writes on a background task if the channel is up, or reconnects and
 * tries once more after two seconds. The service also owns an in-memory bitmap cache and a queue
 * of image ids, which each new connection's pipeline passes to its message handler. When there is
 * no network, the failure is reported by broadcast rather than returned.
 */
package ru.allaro.rlrpg.app.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import com.google.protobuf.Message;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

import ru.allaro.rlrpg.app.BootService;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class NetService extends Service {

  /**
   * Message type codes; INTERNET_ERROR is the value sent as the "type" extra of the error
   * broadcast.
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
  public static final int ASSIGNMENT_USER_RESULT = 10;
  public static final int CONNECTION_ERROR = 10;
  public static final int IMAGE = 11;
  public static final int INTERNET_ERROR = 12;

  private Channel channel;
  private ClientBootstrap bootstrap;
  private final IBinder mBinder = new LocalBinder();
  private LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache;
  private LinkedList<Integer> imageRequestsQueue;

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Binder for clients in the same process, giving them direct access to this service's public
   * methods.
   */
  public class LocalBinder extends Binder {
    public NetService getService() {
      // Return this instance of NetService so clients can call public methods
      return NetService.this;
    }
  }

  @Override
  public void onCreate() {
    connect();
    final long memClass = Runtime.getRuntime().maxMemory();
    // Get 1/8th of the available memory for this memory cache.
    final int cacheSize = (int)(memClass / 1024) / 8;

    // Entries are weighed by bitmap size in kilobytes to match the budget, so a bitmap under 1 KB
    // counts as zero; the Long paired with each bitmap plays no part in eviction.
    mMemoryCache = new LruCache<Integer, Pair<Bitmap, Long>>(cacheSize) {
      @Override
      protected int sizeOf(Integer key, Pair<Bitmap, Long> bitmap) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return bitmap.first.getByteCount() /1024;
      }
    };
    imageRequestsQueue = new LinkedList<>();

    // Android 8 and later stop background services unless they run in the foreground, with a
    // notice on the app's one channel, which BootService shares.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      startForeground(666, BootService.foregroundNotice(this));
    }
  }

  
  /**
   * Returns the cached bitmap for an image id, or null when it was never cached or has been
   * evicted.
   */
  public Bitmap getBitmapFromMemCache(Integer key) {
    Pair<Bitmap, Long> p = mMemoryCache.get(key);
    if (p != null) return p.first;
    return null;
  }

  public LruCache<Integer, Pair<Bitmap, Long>> getmMemoryCache() {
    return mMemoryCache;
  }


  /**
   * Reads the host from the local config, then connects on port 4455; any earlier channel is
   * closed first and the threads of its connection released.
   */
  public void connect() {
    // The database handle is opened on the caller's thread but read and closed inside the
    // background task.
    final DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(this);
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] params) {
        if(channel != null) {
          channel.close();
        }
        if (bootstrap != null) {
          bootstrap.releaseExternalResources();
        }
        Config config = dataBaseAccess.getConfig();
        dataBaseAccess.close();
        // New pools are made for every connection because releasing the previous bootstrap shuts
        // down its executors; the boss pool has 1 core thread and the worker pool 4, each limited
        // to 4000000 bytes per channel and 20000000 in total.
        OrderedMemoryAwareThreadPoolExecutor bossExecutor = new OrderedMemoryAwareThreadPoolExecutor(1, 4000000, 20000000, 600, TimeUnit.SECONDS);
        OrderedMemoryAwareThreadPoolExecutor workerExecutor = new OrderedMemoryAwareThreadPoolExecutor(4, 4000000, 20000000, 600, TimeUnit.SECONDS);
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(bossExecutor, workerExecutor));
        bootstrap.setPipelineFactory(new ClientPipelineFactory(getApplicationContext(), mMemoryCache, imageRequestsQueue));
        try {
          // connect returns at once with a channel that may not be connected yet, so writers must
          // check isConnected, as send does.
          ChannelFuture future = bootstrap.connect(new InetSocketAddress(config.getHost(), 4455));
          channel = future.getChannel();
        } catch (RuntimeException e) {
          Log.e("netService", e.getMessage());
        }
        Log.w("adsSource", "connect");
        return null;
      }
    }.execute();
  }

  /**
   * Only adds the id to the queue shared with the message handlers; nothing is sent from here, and
   * the next send empties the queue.
   */
  public void loadImage(int imageId) {
    imageRequestsQueue.add(imageId);
  }

  /**
   * Synchronized so concurrent callers choose between writing and reconnecting one at a time,
   * though the write itself runs later on another thread.
   */
  public synchronized void send(final Message aMessage) {
    imageRequestsQueue.clear();
    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

    // With no active network, the message is dropped and an INTERNET_ERROR broadcast with action
    // errorFilterAction is sent instead.
    if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
      try {
        if (channel != null && channel.isConnected() && channel.isWritable()) {
          new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
              channel.write(aMessage);
              Log.w("adsSource", "write");
              return null;
            }
          }.execute();
        } else {
          // Otherwise the connection is rebuilt and one retry is made after 2000 ms; if the
          // channel is still not connected by then, the message is dropped without notice.
          connect();
          final Timer timer = new Timer();
          TimerTask task = new TimerTask() {
            public void run() {
              if (channel != null && channel.isConnected()) {
                channel.write(aMessage);
                Log.w("adsSource", "write");
              }
              // Cancelling the timer after its single run ends the timer's own thread.
              timer.cancel();
            }
          };
          timer.schedule(task, 2000);
        }
      } catch (NullPointerException e) {
        Log.w("fixMe", e.getMessage());
      }
    } else {
      Intent intent = new Intent();
      intent.putExtra("type", INTERNET_ERROR);
      intent.setAction("errorFilterAction");
      sendBroadcast(intent);
    }
  }


  public void sendAccountDataRequest(int aUserId, boolean needSkills, boolean needFriends, boolean needRequests) {
    RlrpgProto.AccountDataRequest.Builder request = RlrpgProto.AccountDataRequest.newBuilder();
    DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(this);

    request.setUserId(aUserId);
    // myId comes from the stored config, so the request names the local user as well as the user
    // being asked about.
    request.setMyId(dataBaseAccess.getConfig().getUserId());
    request.setNeedSkills(needSkills);
    request.setNeedFriends(needFriends);
    request.setNeedRequests(needRequests);
    // The database is closed when send returns, which may be before the message is actually
    // written.
    send(request.build());
    dataBaseAccess.close();
  }

  public void sendSync() {
    Log.w("adsSource", "sync");
    DataBaseAccess dataBaseAccess = new DataBaseAccessImpl(this);
    Config config = dataBaseAccess.getConfig();

    List<RlrpgProto.Achievement> achievementList = new ArrayList<>();
    for (Achievement a : dataBaseAccess.getSyncAchievementList()) {
      if (a.isUnlocked()) achievementList.add(AchievementConverter.convert(a));
    }

    List<RlrpgProto.Skill> skillList = new ArrayList<>();
    for (Skill s : dataBaseAccess.getSyncSkillList()) {
      skillList.add(SkillConverter.convert(s));
    }
    //главный навык добавляется отдельно
    skillList.add(SkillConverter.convert(dataBaseAccess.getMainSkill()));

    List<RlrpgProto.AssignmentUser> assignmentUserList = new ArrayList<>();
    List<Integer> assignmentIdList = new ArrayList<>();
    // Each assignment can contribute twice: a progress record when its update flag is set, and its
    // id when its author id is non-zero.
    for (Assignment assignment : dataBaseAccess.getAssignmentsList()) {
      if (assignment.getUpdate()) {
        RlrpgProto.AssignmentUser.Builder builder = RlrpgProto.AssignmentUser.newBuilder();
        builder.setAssignmentId(assignment.getId());
        builder.setUserId(config.getUserId());
        builder.setCompleted(assignment.getCompleted());
        builder.setStarted(assignment.getStarted());
        builder.setSubmitted(assignment.getSubmitted());
        assignmentUserList.add(builder.build());
      }
      if (assignment.getAuthorId() != 0) {
        assignmentIdList.add(assignment.getId());
      }
    }

    RlrpgProto.SyncRequest.Builder request = RlrpgProto.SyncRequest.newBuilder();
    request.setLastSyncTime(config.getLastSyncTime());
    request.setUserId(config.getUserId());
    request.addAllAchievement(achievementList);
    request.addAllSkill(skillList);
    request.addAllAssignmentId(assignmentIdList);
    request.addAllAssignmentUser(assignmentUserList);
    send(request.build());
    dataBaseAccess.close();
  }

  public void sendAdsSourceRequest() {
    RlrpgProto.AdsSourceRequest.Builder builder = RlrpgProto.AdsSourceRequest.newBuilder();
    builder.setId(1);
    builder.setAdvid("");
    send(builder.build());
  }

  public void sendReport(int aUserId) {
    RlrpgProto.ReportProfileRequest.Builder builder = RlrpgProto.ReportProfileRequest.newBuilder();
    builder.setUserId(aUserId);
    send(builder.build());
  }
}
