/*
 * Keeps the app process running in the background with a foreground service, a partial wake lock
 * and a tick broadcast sent every ten seconds. startKeepAlive and stopKeepAlive set or clear the
 * keepAliveEnabled flag on the lazily created singleton, then start or stop each piece.
 * KeepAliveService reads that flag and the notification config from the same singleton. The
 * service enters the foreground first, trying service types from the richest down to none and then
 * a plainer notification, and only then starts its heartbeat thread. Static helpers prompt the
 * user until they confirm and open vendor auto-start or app details settings pages.
 */
package com.pellanex.sdk.core.keepalive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import bm.Logger;

import com.pellanex.sdk.ErrorLogger;

/**
 * 保活管理器
 * 支持前台服务、通知栏保活、WakeLock
 */
public class KeepAliveManager implements IKeepAlive {
    /**
     * Action of the tick broadcast sent by the heartbeat thread and by AlarmReceiver, limited to
     * this app's package so other modules can listen without depending on these classes.
     */
    public static final String ACTION_KEEPALIVE_TICK = "com.pellanex.sdk.keepalive.ACTION_TICK";
    private static final String TAG = "KeepAliveManager";
    /**
     * SharedPreferences file and key that record that the user tapped the confirm button, after
     * which checkAndPrompt shows no dialog.
     */
    private static final String PREF_NAME = "keep_alive_pref";
    private static final String KEY_USER_CONFIRMED = "user_confirmed_auto_start";
    /**
     * The only action AlarmReceiver reacts to; nothing in this class sends it, since
     * scheduleAlarms only logs.
     */
    private static final String ALARM_ACTION = "com.common.keepalive.ALARM_TRIGGER";

    /**
     * CHANNEL_ID also forms the emergency channel id with a "_fb" suffix; every startForeground
     * attempt uses the same NOTIFICATION_ID.
     */
    private static final String CHANNEL_ID = "KeepAliveChannel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Must stay volatile so the double-checked locking in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile KeepAliveManager instance;
    /**
     * Null until setNotificationConfig is called; getSafeNotificationConfig supplies a default in
     * that case.
     */
    private NotificationConfig notificationConfig;
    /**
     * Written by startKeepAlive and stopKeepAlive and read from the heartbeat thread, service
     * callbacks and AlarmReceiver, hence volatile.
     */
    private volatile boolean keepAliveEnabled = false;

    /**
     * Created once and then reused; releaseWakeLock sets it back to null so the next acquire
     * builds a new lock.
     */
    private PowerManager.WakeLock wakeLock;

    public static KeepAliveManager getInstance() {
        if (instance == null) {
            synchronized (KeepAliveManager.class) {
                if (instance == null) {
                    instance = new KeepAliveManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setNotificationConfig(NotificationConfig config) {
        notificationConfig = config;
    }

    private NotificationConfig getSafeNotificationConfig() {
        // Reads the field once into a local so a concurrent setNotificationConfig cannot change it
        // between the null check and the return.
        NotificationConfig cfg = notificationConfig;
        if (cfg != null) {
            return cfg;
        }
        // Builds a new default on every call; its channel id equals CHANNEL_ID.
        return new NotificationConfig.Builder()
                .setChannelId(CHANNEL_ID)
                .setChannelName("Background Service")
                .setTitle("Service Running")
                .setContent("Keeping app alive")
                .setIconResId(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void startKeepAlive(Context context) {
        // Set before the service starts so that onStartCommand and the heartbeat loop already see
        // keep-alive as enabled.
        keepAliveEnabled = true;
        try {
            Logger.debug(TAG, "startKeepAlive: keepAliveEnabled=true, pkg=" + (context != null ? context.getPackageName() : "null"));
        } catch (Throwable ignored) {
        }
        // The guard is installed before the service start, so a late startForeground failure
        // caused by that start is already covered.
        installForegroundServiceCrashGuard();
        startKeepAliveService(context);
        acquireWakeLock(context);
        scheduleAlarms(context);
    }

    /**
     * 兜底保护：吞掉前台服务未及时 startForeground 引发的异常，避免进程崩溃；
     * 其他异常仍交给原有的 UncaughtExceptionHandler。
     */
    private static volatile boolean crashGuardInstalled = false;

    private static void installForegroundServiceCrashGuard() {
        // Once the flag is set, later calls return here, so repeated startKeepAlive calls do not
        // wrap the handler again.
        if (crashGuardInstalled) return;
        crashGuardInstalled = true;

        // Captures the previous default handler so that other exceptions still reach it; when prev
        // is null, a non-matching exception gets no further handling in this lambda.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (isForegroundServiceException(e)) {
                try {
                    Log.e(TAG, "ForegroundServiceCrashGuard: swallowed " + e.getClass().getSimpleName(), e);
                } catch (Throwable ignored) {
                }
                // Returning without calling prev keeps the previous handler from ever seeing this
                // exception.
                return;
            }
            if (prev != null) {
                prev.uncaughtException(t, e);
            }
        });
    }

    private static boolean isForegroundServiceException(Throwable e) {
        if (e == null) return false;
        // Matches on a substring of the class name first and then on the message text, so the
        // exception type is never referenced directly.
        if (e.getClass().getName().contains("ForegroundServiceDidNotStartInTimeException")) return true;
        String msg = e.getMessage();
        return msg != null && msg.contains("Context.startForegroundService() did not then call Service.startForeground()");
    }

    @Override
    public void stopKeepAlive(Context context) {
        // Cleared first so that the heartbeat loop stops and onDestroy skips its scheduleAlarms
        // branch once the service is stopped.
        keepAliveEnabled = false;
        try {
            Logger.debug(TAG, "stopKeepAlive: keepAliveEnabled=false, pkg=" + (context != null ? context.getPackageName() : "null"));
        } catch (Throwable ignored) {
        }
        stopForegroundService(context);
        releaseWakeLock();
        cancelAlarms(context);
    }

    /**
     * True from startKeepAlive until stopKeepAlive, the span in which the foreground service is
     * meant to run; the device agent asks it before it lets a device connect.
     */
    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    @Override
    public boolean isIgnoringBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public void jumpToSettings(Activity activity) {
        // Opens the vendor auto-start page, which itself falls back to the app details page.
        jumpToAutoStartSetting(activity);
    }

    private void startKeepAliveService(Context context) {
        // A null context skips the service start, and startKeepAlive still goes on to
        // acquireWakeLock.
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            // 优先使用 applicationContext，取不到时使用传入的 context。
            Context safeContext = appContext != null ? appContext : context;
            Intent intent = new Intent(safeContext, KeepAliveService.class);
            try {
                // startForegroundService requires the service to call startForeground soon after
                // starting; KeepAliveService does this in both onCreate and onStartCommand.
                safeContext.startForegroundService(intent);
            } catch (Throwable t) {
                // 失败时降级为普通 startService。
                Logger.warn(TAG, "startForegroundService failed, fallback to startService: " + t.getMessage());
                safeContext.startService(intent);
            }
        } catch (Throwable e) {
            // The outer catch also covers a failure of the fallback startService, so
            // startKeepAlive still goes on to the wake lock.
            Logger.warn(TAG, "startKeepAliveService failed completely: " + e.getMessage());
        }
    }

    private void stopForegroundService(Context context) {
        try {
            Intent intent = new Intent(context, KeepAliveService.class);
            // Stopping the service leads to KeepAliveService.onDestroy, which stops its heartbeat
            // thread.
            context.stopService(intent);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("Stop foreground service failed"), TAG);
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock(Context context) {
        // WAKE_LOCK 为普通权限；若 manifest 未声明则直接 acquire 会抛 SecurityException。
        // 这里仅在权限已授予时才获取 WakeLock。
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "WAKE_LOCK 权限未授予，跳过 WakeLock 获取");
            return;
        }
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeepAliveLock");
        }
        // Acquires only when the lock is not held, so a call made while the timed lock is still
        // active does not extend it; the timeout is 10 * 60 * 1000 = 600000 ms.
        if (!wakeLock.isHeld()) {
            // 每次续期 10 分钟
            wakeLock.acquire(10 * 60 * 1000L);
            try {
                Logger.debug(TAG, "acquireWakeLock: acquired/renewed for 10min");
            } catch (Throwable ignored) {
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("Release wake lock failed"), TAG);
            }
            // Cleared even when release threw, so the next acquireWakeLock builds a new lock.
            wakeLock = null;
        }
    }

    private void scheduleAlarms(Context context) {
        // 为了应用商店合规性，移除定时/强拉起逻辑（AlarmManager 定时唤醒）。
        Logger.debug(TAG, "scheduleAlarms: disabled for store compliance");
    }

    /**
     * Only logs, since scheduleAlarms sets no alarm that would need cancelling.
     */
    private void cancelAlarms(Context context) {
        Logger.debug(TAG, "cancelAlarms: no-op");
    }

    // ----- Manual Checking Logic -----

    public static void checkAndPrompt(Activity activity) {
        // The dialog comes back on every call until the confirm button stores true under
        // KEY_USER_CONFIRMED.
        SharedPreferences sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean confirmed = sp.getBoolean(KEY_USER_CONFIRMED, false);
        if (!confirmed) {
            showConfirmDialog(activity);
        }
    }

    /**
     * The first button saves the confirmation and dismisses the dialog. The second opens settings
     * without storing anything, so the prompt appears again next time.
     */
    private static void showConfirmDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("后台运行提示")
                .setMessage("为了保证应用在后台持续运行，请开启自启动和忽略电池优化。\n您已经开启了吗？点击“已开启”将不再提示。")
                .setPositiveButton("已开启", (dialog, which) -> {
                    SharedPreferences sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    // apply() writes to disk in the background, but the in-memory value is visible
                    // to the next checkAndPrompt right away.
                    sp.edit().putBoolean(KEY_USER_CONFIRMED, true).apply();
                    dialog.dismiss();
                })
                .setNegativeButton("去开启", (dialog, which) -> {
                    try {
                        jumpToAutoStartSetting(activity);
                    } catch (Exception e) {
                        jumpToAppDetailSetting(activity);
                    }
                })
                .show();
    }

    // ----- Jump Settings Logic -----

    private static void jumpToAppDetailSetting(Activity activity) {
        try {
            // Final fallback: opens the system app details page for this package, and shows a
            // short toast if even that fails.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开设置页面", Toast.LENGTH_SHORT).show();
        }
    }

    private static void jumpToAutoStartSetting(Activity activity) {
        try {
            Intent intent = new Intent();
            // The lowercased manufacturer is matched by substring against four vendor names, each
            // mapped to one fixed security-app package and activity; any other manufacturer goes
            // straight to the app details page.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String packageName = "";
            String activityName = "";

            if (manufacturer.contains("xiaomi")) {
                packageName = "com.miui.securitycenter";
                activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";
            } else if (manufacturer.contains("huawei")) {
                packageName = "com.huawei.systemmanager";
                activityName = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
            } else if (manufacturer.contains("oppo")) {
                packageName = "com.coloros.safecenter";
                activityName = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
            } else if (manufacturer.contains("vivo")) {
                packageName = "com.vivo.abe";
                activityName = "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity";
            } else {
                jumpToAppDetailSetting(activity);
                return;
            }

            intent.setClassName(packageName, activityName);
            // resolveActivity returns null when no such component exists on the device, and the
            // app details page opens instead.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                jumpToAppDetailSetting(activity);
            }
        } catch (Exception e) {
            // Any other failure, such as startActivity throwing, also falls back to the app
            // details page.
            jumpToAppDetailSetting(activity);
        }
    }

    // ----- Inner Classes -----

    public static class KeepAliveService extends Service {
        /**
         * 10000 ms between tick broadcasts, which is about six ticks per minute while keep-alive
         * is enabled.
         */
        private static final long HEARTBEAT_INTERVAL_MS = 10_000L;
        /**
         * Per-instance state: clearing heartbeatThreadRunning ends the loop, and foregroundStarted
         * makes ensureForegroundStarted return at once after its first success.
         */
        private volatile boolean heartbeatThreadRunning = false;
        private volatile boolean foregroundStarted = false;
        /**
         * Kept so that onDestroy can interrupt the sleeping heartbeat thread.
         */
        private Thread heartbeatThread;

        @Override
        public IBinder onBind(Intent intent) {
            // Started-only service; returning null refuses any bind request.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // 创建后尽快转入前台；失败时停止自身而不是崩溃。
            if (ensureForegroundStarted()) {
                try {
                    Log.i(TAG, "KeepAliveService onCreate done foregroundStarted=" + foregroundStarted);
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    Log.e(TAG, "KeepAliveService onCreate: all startForeground attempts failed, stopSelf to avoid ANR/crash");
                } catch (Throwable ignored) {
                }
                try {
                    stopSelf();
                } catch (Throwable ignored) {
                }
            }

        }

        private void createNotificationChannel(NotificationConfig config) {
            // Importance comes from the config. The channel id must match the one
            // buildNotification passes to the builder, or the notification has no valid channel.
            NotificationChannel channel = new NotificationChannel(
                    config.getChannelId(),
                    config.getChannelName(),
                    config.getImportance()
            );
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        /**
         * Uses its own channel (CHANNEL_ID + "_fb", low importance) that does not depend on the
         * caller's config; it is used only after every attempt with the configured notification
         * has failed.
         */
        private Notification buildEmergencyForegroundNotification() {
            // 更极简的兜底通知，使用独立的通知渠道。
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID + "_fb",
                    "KeepAlive",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }

            Notification notification = new NotificationCompat.Builder(this, channel.getId())
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("Service")
                    .setContentText("Running")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .setSilent(true)
                    .build();
            // Sets the ongoing flag directly on the built notification, on top of the builder
            // settings.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            return notification;
        }

        /**
         * API 34+: mic|connected|dataSync, connected|dataSync, dataSync, 0. API 30 to 33:
         * mic|dataSync, dataSync, 0. API 29: dataSync, 0. Older: 0 only. Every list ends in 0,
         * which means the untyped call.
         */
        @SuppressLint("InlinedApi")
        private static int[] foregroundServiceTypeCandidates() {
            // 按系统版本返回需要依次尝试的 serviceType 候选列表，最后都降级到 none(type=0)。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return new int[]{
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        0
                };
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return new int[]{
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        0
                };
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new int[]{
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        0
                };
            }
            return new int[]{0};
        }

        private boolean tryStartForegroundWithTypes(Notification notification, int serviceType) {
            try {
                // Type 0 stands for no type, so the two-argument startForeground is used instead
                // of ServiceCompat.
                if (serviceType != 0) {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                return true;
            } catch (Throwable t) {
                try {
                    Logger.warn(TAG, "startForeground failed (typed): " + t.getMessage());
                } catch (Throwable ignored) {
                }
                // 带 type 启动失败时，降级再试一次普通 startForeground。
                if (serviceType != 0) {
                    // A typed failure gets one untyped retry; if that retry succeeds, the method
                    // reports success and the caller skips the remaining candidates.
                    try {
                        startForeground(NOTIFICATION_ID, notification);
                        return true;
                    } catch (Throwable t2) {
                        try {
                            Logger.warn(TAG, "startForeground failed (fallback 2-arg): " + t2.getMessage());
                        } catch (Throwable ignored) {
                        }
                        return false;
                    }
                }
                return false;
            }
        }

        /**
         * useLaunchIntent adds a tap action that opens the app's launcher activity; a package with
         * no launch intent gets a notification without a tap action.
         */
        private Notification buildNotification(NotificationConfig config, boolean useLaunchIntent) {
            PendingIntent pendingIntent = null;
            if (useLaunchIntent) {
                Intent intent = getPackageManager()
                        .getLaunchIntentForPackage(getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // FLAG_IMMUTABLE is required for PendingIntents on API 31+. Request code 0
                    // with FLAG_UPDATE_CURRENT reuses the same PendingIntent across rebuilds.
                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, config.getChannelId())
                    .setSmallIcon(config.getIconResId())
                    .setContentTitle(config.getTitle())
                    .setContentText(config.getContent())
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setSilent(true)
                    .setShowWhen(false);
            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }
            Notification notification = builder.build();
            // Ongoing and no-clear flags are set on the result so that clear-all does not remove
            // the notification.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            return notification;
        }

        private boolean ensureForegroundStarted() {
            if (foregroundStarted) {
                return true;
            }

            // The config is read only here, on the first successful start, so
            // setNotificationConfig must run before the service starts to have any effect.
            NotificationConfig config = getInstance().getSafeNotificationConfig();
            createNotificationChannel(config);
            Notification notification = buildNotification(config, true);

            // 依次尝试各个 serviceType 候选。
            int[] typeCandidates = foregroundServiceTypeCandidates();
            // Worked case on API 30: mic|dataSync (typed, then untyped retry), dataSync (typed,
            // then retry), then 0. That is up to five startForeground calls before the emergency
            // notification is tried.
            for (int serviceType : typeCandidates) {
                if (tryStartForegroundWithTypes(notification, serviceType)) {
                    foregroundStarted = true;
                    return true;
                }
            }

            // 兜底：换用更简单的通知再尝试一遍。
            Notification emergency = buildEmergencyForegroundNotification();
            // Second pass over the same candidate list using the emergency notification; when it
            // also fails, the caller stops the service.
            for (int serviceType : typeCandidates) {
                if (tryStartForegroundWithTypes(emergency, serviceType)) {
                    foregroundStarted = true;
                    return true;
                }
            }

            try {
                Logger.warn(TAG, "ensureForegroundStarted: all startForeground attempts failed");
            } catch (Throwable ignored) {
            }
            return false;
        }

        private void ensureHeartbeat() {
            // One heartbeat thread per service instance; repeated onStartCommand calls return
            // here.
            if (heartbeatThreadRunning) {
                return;
            }
            heartbeatThreadRunning = true;
            heartbeatThread = new Thread(() -> {
                // Runs until onDestroy clears heartbeatThreadRunning, stopKeepAlive clears
                // keepAliveEnabled, or an interrupt breaks the sleep.
                while (heartbeatThreadRunning && getInstance().keepAliveEnabled) {
                    try {
                        Log.i(TAG, "KeepAliveService heartbeat(thread): enabled=true");
                    } catch (Throwable ignored) {
                    }

                    // 通过广播通知其他模块，不直接依赖其他模块的类。
                    try {
                        Intent tick = new Intent(ACTION_KEEPALIVE_TICK);
                        // setPackage limits delivery to receivers inside this app.
                        tick.setPackage(getPackageName());
                        sendBroadcast(tick);
                    } catch (Throwable ignored) {
                    }
                    try {
                        // An interrupt from onDestroy ends the loop through the break; any other
                        // throwable from the sleep is ignored and the loop continues.
                        Thread.sleep(HEARTBEAT_INTERVAL_MS);
                    } catch (InterruptedException ignored) {
                        break;
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    Log.w(TAG, "KeepAliveService heartbeat(thread) stopped, lastAlive=" + System.currentTimeMillis());
                } catch (Throwable ignored) {
                }
            }, "KeepAliveHeartbeatThread");
            heartbeatThread.start();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // 第一时间保证进入前台状态。
            if (!ensureForegroundStarted()) {
                // 没有进入前台就不要长期驻留，避免无限重启。
                try {
                    Log.e(TAG, "KeepAliveService onStartCommand: startForeground failed, stopSelfResult");
                } catch (Throwable ignored) {
                }
                // stopSelfResult(startId) stops the service only if this is the latest start
                // request; START_NOT_STICKY keeps the system from recreating it after it is
                // killed.
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }

            try {
                Log.i(TAG, "KeepAliveService onStartCommand keepAliveEnabled=" + getInstance().keepAliveEnabled);
            } catch (Throwable ignored) {
            }

            ensureHeartbeat();
            // START_STICKY asks the system to recreate the service after the process is killed;
            // onStartCommand then runs again, possibly with a null intent, which this method never
            // reads.
            return START_STICKY;
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
            try {
                Log.i(TAG, "KeepAliveService onTaskRemoved keepAliveEnabled=" + getInstance().keepAliveEnabled);
            } catch (Throwable ignored) {
            }
            // scheduleAlarms only logs, so this branch has no other effect.
            if (getInstance().keepAliveEnabled) {
                getInstance().scheduleAlarms(getApplicationContext());
            }
        }

        @Override
        public void onDestroy() {
            try {
                Log.i(TAG, "KeepAliveService onDestroy keepAliveEnabled=" + getInstance().keepAliveEnabled);
            } catch (Throwable ignored) {
            }
            // Clears the flag and interrupts the thread, so a thread in its 10-second sleep exits
            // now instead of at the end of the sleep.
            heartbeatThreadRunning = false;
            Thread t = heartbeatThread;
            if (t != null) {
                try {
                    t.interrupt();
                } catch (Throwable ignored) {
                }
            }
            if (getInstance().keepAliveEnabled) {
                getInstance().scheduleAlarms(getApplicationContext());
            }
            super.onDestroy();
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every other action; ALARM_ACTION is never sent from this file because
            // scheduleAlarms sets no alarm.
            if (ALARM_ACTION.equals(intent.getAction())) {
                try {
                    Log.i(TAG, "AlarmReceiver onReceive: ALARM_ACTION fired");
                } catch (Throwable ignored) {
                }

                KeepAliveManager mgr = getInstance();
                // Only while keep-alive is enabled: renews the wake lock (no change if it is still
                // held) and sends one extra tick broadcast.
                if (mgr.keepAliveEnabled) {
                    mgr.acquireWakeLock(context);
                    mgr.scheduleAlarms(context);

                    // 补发一次 tick 广播。
                    try {
                        Intent tick = new Intent(ACTION_KEEPALIVE_TICK);
                        tick.setPackage(context.getPackageName());
                        context.sendBroadcast(tick);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
