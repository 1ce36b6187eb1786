/*
 * Keeps a heartbeat request going on a timer and stops the core service when the server answers
 * ret=0. Each cycle is a chain: doPing sets an ELAPSED_REALTIME_WAKEUP alarm whose PendingIntent
 * restarts this service with ACTION_PING, onStartCommand passes that to ping, ping sends the
 * request through RetrofitManager, and onPingResponse or onPingError calls doPing with the next
 * delay. These steps share failCount, SS_link and isStopping, and all of them run on the main
 * thread because responses are observed there. A partial wake lock with a ten-minute timeout is
 * taken in onCreate and renewed per ping, and onDestroy undoes the receiver, lock, request and
 * alarm.
 */
package com.github.ss.app.ui

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.github.shadowsocks.Core
import com.github.shadowsocks.ForegroundHelper
import com.github.shadowsocks.ReceiverRegistrar
import com.github.ss.app.Constants
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.TTUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import org.json.JSONObject

class PingService : Service() {
    private val mBinder = PingBinder()
    /**
     * Sent as the "link" request parameter; filled from the start intent's "link" extra or, when
     * still empty, from the stored "link" preference.
     */
    var SS_link: String = ""
    private var receiver: PingStarterReceiver? = null
    /**
     * Incremented on every failed cycle and reset to 0 only by a ret=1 answer; at 5 or more the
     * retry delay grows from 5 s to 30 s.
     */
    private var failCount = 0 // 连续失败计数

    /**
     * Every acquire passes WAKELOCK_TIMEOUT_MS, so the lock lapses by itself and ping takes it
     * again once it is no longer held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /** The ping request in flight; disposed in onDestroy so that a late answer schedules nothing. */
    private var pingRequest: Disposable? = null

    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate() {
        super.onCreate()
        // 获取系统服务
        try {
            // If this block throws, wakeLock stays null and ping then skips re-acquiring it.
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // 创建 CPU 唤醒锁
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "PingService::WakeLock"
            )
            // 设置超时（防止忘记释放） - 10分钟
            wakeLock?.acquire(WAKELOCK_TIMEOUT_MS)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onDestroy() {
        // 注销接收器
        receiver?.let {
            unregisterReceiver(it)
            receiver = null
        }

        // 释放唤醒锁
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
                wakeLock = null
            }
        }

        mHandler.removeMessages(666)
        pingRequest?.dispose()
        // 取消 AlarmManager 的闹钟
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so this intent with the same component, action
        // and request code 666 matches the alarm set in doPing and cancels it.
        val intent = Intent(this, PingService::class.java).apply {
            action = ACTION_PING
        }
        val pendingIntent = PendingIntent.getService(
            this, 666, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)

        super.onDestroy()
    }
    /**
     * Set by stopCoreService so that doPing and ping return early; cleared again by every
     * onStartCommand.
     */
    private var isStopping=false

    /**
     * Bound to the main looper and used to run the delayed stop steps posted by stopCoreService;
     * handleMessage acts on no message.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                else -> {}
            }
        }
    }

    /**
     * Binding also schedules a ping cycle, taking the binding intent's "ping" extra as the delay
     * in seconds (absent or 0 means 5).
     */
    override fun onBind(intent: Intent): IBinder {
        doPing(intent.getIntExtra("ping", 0))
        return mBinder
    }

    /**
     * Two kinds of start arrive here: alarm ticks carrying ACTION_PING, which run one ping, and
     * any other start, which registers the screen receiver once, refreshes SS_link and schedules
     * the first ping.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isStopping=false
        // Removes everything queued on mHandler, including the delayed Core.stopService retries
        // and stopSelf posted by stopCoreService.
        mHandler.removeCallbacksAndMessages(null)
        if (intent?.action == ACTION_PING) {
            // 这是从 AlarmManager 触发的定时ping
            ping()
            // 返回START_STICKY使服务被杀后能够自动重启
            return START_STICKY
        }

        // Registered at most once per service instance; onDestroy unregisters it and nulls the
        // field.
        if (receiver == null) {
            receiver = PingStarterReceiver()
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            // SDK 34 is Android 14; from that level on registration goes through ReceiverRegistrar
            // instead of the plain call.
            if (Build.VERSION.SDK_INT >= 34){
                ReceiverRegistrar.register(this, receiver, filter)

            }else{
                registerReceiver(receiver, filter)
            }
        }

        try {
            var interval = 0
            if (intent != null) {
                // A non-empty "link" extra wins; otherwise the value already held is kept, and
                // only when that is empty is the stored preference read.
                var link = intent.getStringExtra("link")
                if (null != link && link != "") {
                    SS_link = link
                }
                if (SS_link == null || SS_link == "") {
                    SS_link = TTUtil.getPre("link")
                }
                // An absent extra gives 0, which doPing turns into the 5-second default.
                interval = intent.getIntExtra("ping", 0)
            }

            doPing(interval)
            return START_STICKY
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return START_STICKY
    }

    // 前台服务超时时停止自身
    override fun onTimeout(startId: Int) {
        try {
            Log.w(Constants.TAG, "PingService onTimeout(startId=$startId), stopping self")
            try {
                // A failure of stopForeground is swallowed so that stopSelf still runs.
                ForegroundHelper.stopForeground(this)
            } catch (_: Throwable) {
            }
            stopSelf(startId)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    
    // 带前台服务类型的重载，交给上面的实现处理
    override fun onTimeout(startId: Int, fgsType: Int) {
        onTimeout(startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun stopService(name: Intent?): Boolean {
        mHandler.removeMessages(666)
        return super.stopService(name)
    }

    /**
     * Keeps at most one pending tick: the PendingIntent has a fixed request code and component, so
     * setting it again replaces the earlier alarm instead of adding a second one.
     */
    fun doPing(pingInterval: Int) {
        // 如果服务正在停止，不应该继续ping
        if (isStopping) {
            Log.d(Constants.TAG, "Service is stopping, skip doPing")
            return
        }
        
        Log.d(Constants.TAG, "doping in ping=:" + pingInterval)
        try {
            // 默认间隔为5秒
            var interval = pingInterval
            // Example: a pingInterval of 0 or -3 becomes 5, so the alarm fires 5000 ms after the
            // current elapsed time.
            if (interval <= 0) {
                interval = 5
            }
            mHandler.removeMessages(666)

            // 使用 AlarmManager 来精确控制定时任务，即使在后台也能执行
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, PingService::class.java).apply {
                action = ACTION_PING
                putExtra("ping", interval)
            }
            val pendingIntent = PendingIntent.getService(
                this, 666, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 使用ELAPSED_REALTIME_WAKEUP来唤醒设备，在Doze模式下也能准时执行
            val triggerTime = SystemClock.elapsedRealtime() + interval * 1000
            
            // 根据Android版本使用不同的AlarmManager API
            try {
                // Without the exact-alarm permission the inexact set is used, so the system may
                // deliver the tick later than triggerTime.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 (API 31) 及以上版本
                    // 检查是否有精确闹钟权限
                    if (alarmManager.canScheduleExactAlarms()) {
                        // 有权限，使用精确的闹钟
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                    } else {
                        // 没有权限，使用非精确闹钟
                        alarmManager.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android 6.0 (API 23) 及以上版本，使用允许在Doze模式下执行的闹钟
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                } else {
                    // 旧版本，使用标准闹钟
                    alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                }
            } catch (e: SecurityException) {
                // 捕获安全异常（可能是权限问题）
                Log.e(Constants.TAG, "AlarmManager security exception", e)
                // 降级使用普通闹钟
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
            }

            Log.d(Constants.TAG, "schedule next ping with AlarmManager in ${interval}s")
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    /**
     * Runs one heartbeat: re-arms the wake lock, builds the parameters, and either sends the
     * request or, with neither a service id nor a link, backs off without a network call.
     */
    private fun ping() {
        // 如果服务正在停止，不应该继续ping
        if (isStopping) {
            Log.d(Constants.TAG, "Service is stopping, skip ping")
            return
        }
        
        // 重新获取 WakeLock
        if (wakeLock != null && !wakeLock!!.isHeld) {
            // The lock taken earlier may have lapsed after WAKELOCK_TIMEOUT_MS; taking it again
            // keeps the CPU awake for this request.
            try {
                wakeLock?.acquire(WAKELOCK_TIMEOUT_MS)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        
        Log.d("PingService", "ping().network.... start")
        // 先清除之前的Handler消息
        mHandler.removeMessages(666)
        
        try {
                        // "link" and "id" are added only when present, so a sent request carries
                        // at least one of them.
                        val params = HashMap<String, String>()

                        params.put("imei", TTUtil.getIMEI(this))
                        params.put("user", TTUtil.getUser())
                        params.put("v", TTUtil.getVersionName(this) ?: "")  // 添加版本号
                        params.put("cid", TTUtil.getCid(this))  
                        if (SS_link == null || SS_link.length == 0) {
                            SS_link = TTUtil.getPre("link")
                        }
                        // A preference read that throws counts as no service id.
                        val serviceId = try {
                            TTUtil.getIntPre("service_id")
                        } catch (_: Exception) {
                            0
                        }
                        // 当未获取到 link 且 service_id 也无效时，不发起请求，进行退避后重试
                        if ((serviceId <= 0) && (SS_link == null || SS_link.length == 0)) {
                            // Example: failCount 4 becomes 5 here, so the next alarm is set 30 s
                            // out instead of 5 s.
                            Log.d(Constants.TAG, "cant find service_id/link, failCount=$failCount")
                            failCount++
                            // 连续失败5次后按30秒间隔重试
                            val next = if (failCount >= 5) 30 else 5
                            doPing(next)
                            return
                        }
                        if (SS_link != null && SS_link.length != 0) {
                            params.put("link", SS_link)
                        }
                        if (serviceId > 0) {
                            params.put("id", serviceId.toString())
                        }
                        Log.d("PingService", "Before RetrofitManager.service.ping")
                        val observable = RetrofitManager.getService().ping(params)
                        Log.d("PingService", "After RetrofitManager.service.ping, subscribing...")
                        // Network work and disposal run on the io scheduler while both callbacks
                        // arrive on the main thread, where failCount and SS_link are also changed;
                        // each new request replaces the Disposable held in pingRequest.
                        pingRequest = observable.subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response -> onPingResponse(response) },
                            { error -> onPingError(error) }
                        )
                        Log.d("PingService", "Ping request subscribed")
            
        } catch (e: Exception) {
            // Counts as a failed cycle under the same 5 s / 30 s backoff as the other error paths.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d(Constants.TAG, "ping exception: $e")
            // 异常情况下也要安排下一次ping
            failCount++
            val next = if (failCount >= 5) 30 else 5
            doPing(next)
        }
    }
    
    /**
     * Picks the next step from the JSON "ret" field: 0 stops the core service and this one, 1
     * schedules the server-given delay, any other value retries in 30 s.
     */
    private fun onPingResponse(response: String) {
        Log.d("PingService", "Ping success callback")
        try {
            val j = JSONObject(response)
            // optInt returns 0 when "ret" is missing or not a number, so such a response takes the
            // stop branch.
            val ret = j.optInt("ret")
            val msg = j.optString("msg")
            Log.d(Constants.TAG, "ping result ret=$ret, msg=$msg")
            
            // 直接处理ping结果，不需要Handler切换
            when (ret) {
                0 -> {
                    Log.d(Constants.TAG, "ping ret=0, stopping service immediately")
                    // 立即停止服务，不再安排下一次ping
                    stopCoreService()
                    return
                }
                1 -> {
                    // A missing "ping" field gives 5, and 0 or negative values are raised to 5 by
                    // doPing; example: {"ret":1,"ping":60} stores 60 under "ping" and sets the
                    // next alarm 60 s out.
                    val next = j.optInt("ping", 5)
                    Log.d(Constants.TAG, "ping success, next ping in ${next}s")
                    failCount = 0
                    // 保存ping时间
                    TTUtil.savePre("ping", next)
                    doPing(next)
                    return
                }
                else -> {
                    Log.d(Constants.TAG, "ping ret=$ret, unknown status")
                    doPing(30)
                }
            }
        } catch (e: Exception) {
            // Reached when the body is not a JSON object; failCount grows as for a network error.
            Log.e(Constants.TAG, "Parse ping result error", e)
            failCount++
            // 解析失败后退避重试，连续失败5次后按30秒间隔
            val next = if (failCount >= 5) 30 else 5
            doPing(next)
        }
    }
    
    /**
     * Network or server errors reschedule after 5 s while failCount is below 5 and after 30 s from
     * then on, until a ret=1 answer resets it.
     */
    private fun onPingError(error: Throwable) {
        // 处理ping的错误情况
        failCount++
        Log.d(Constants.TAG, "ping error: $error, failCount=$failCount")

        // 错误后退避重试，连续失败5次后按30秒间隔
        val next = if (failCount >= 5) 30 else 5

        if (failCount >= 5) {
            Log.d(Constants.TAG, "failCount >= 5 (error), stopping service")
            // 达到阈值后按30秒间隔重试
            doPing(next)
        } else {
            doPing(next)
        }
    }
    
    // 提取停止服务的方法，确保可以多次调用停止服务
    private fun stopCoreService() {
        // Stops the core service now and again after 1 s and 2 s, then stops this service after 3
        // s; the three delayed steps sit on mHandler, so an onStartCommand in the meantime removes
        // them.
        Log.d(Constants.TAG, "stop core service by stopCoreService")
        isStopping = true // 设置停止标志
        
        // 停止服务
        Core.stopService()
        
        // 使用多个延迟调用确保服务被完全停止
        mHandler.postDelayed({
            Log.d(Constants.TAG, "retry stop core service")
            Core.stopService()
        }, 1000)
        
        mHandler.postDelayed({
            Log.d(Constants.TAG, "retry stop core service 2")
            Core.stopService()
        }, 2000)
        
        // 延迟停止自己
        mHandler.postDelayed({
            stopSelf()
        }, 3000)
    }


  
    /**
     * Gives clients bound in the same process the PingService instance itself through service.
     */
    inner class PingBinder : Binder() {
        internal val service: PingService
            get() = this@PingService
    }


    companion object {
        /**
         * Marks alarm-driven starts: onStartCommand takes the ping-only path on it, and onDestroy
         * needs it to match the scheduled PendingIntent.
         */
        const val ACTION_PING = "com.github.ss.app.ui.ACTION_PING"
        private const val WAKELOCK_TIMEOUT_MS = 10 * 60 * 1000L // 10分钟
    }
}
