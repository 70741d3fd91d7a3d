/*
 * Commands arrive as intent actions in onStartCommand. startMonitoring goes to the foreground,
 * sets the frame interval from the sensitivity, builds a PoseAnalyzer and opens the camera on its
 * own HandlerThread. onFrame then passes throttled frames to the analyzer on that thread. The
 * analyzer's fall callback is posted to mainHandler, so startAlert, cancelAlert and the sendAlert
 * runnable all run on the main thread, and alertPending marks a countdown in progress. release
 * tears down only the camera side, and the static running flag reports through isRunning whether
 * monitoring is active.
 */
package com.alnelor.guardian.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.alnelor.guardian.data.AppConfig
import com.alnelor.guardian.pose.PoseAnalyzer

/**
 * Watches the back camera in the foreground and runs each frame through PoseAnalyzer. A detected
 * fall, or a TEST_ALERT 3 s after it arrives, starts the alert: a notification with a cancel action
 * counts down AppConfig.alertDelaySeconds, then the SMS template goes to every saved contact.
 */
class FallMonitorService : Service() {

    companion object {
        private const val TAG = "FallMonitorService"
        private const val CHANNEL_MONITOR = "monitor"
        private const val CHANNEL_ALERT = "alert"
        private const val NOTIFICATION_MONITOR = 1
        private const val NOTIFICATION_ALERT = 2
        const val ACTION_CANCEL_ALERT = "CANCEL_ALERT"

        /**
         * Static and volatile, so isRunning can be read from any thread or component without
         * binding to the service.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }

    private lateinit var config: AppConfig
    private lateinit var notificationManager: NotificationManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var poseAnalyzer: PoseAnalyzer? = null
    private var cameraThread: HandlerThread? = null
    private var camera: CameraDevice? = null
    private var imageReader: ImageReader? = null
    /**
     * Set from the sensitivity on each start; it is 500 ms until then.
     */
    private var frameIntervalMs = 500L
    private var lastFrameTime = 0L
    /**
     * True only between startAlert and either cancelAlert or the send, so a stray cancel writes no
     * log.
     */
    private var alertPending = false
    /**
     * One shared Runnable, so removeCallbacks can find and drop the pending send.
     */
    private val sendAlert = Runnable { sendAlertSms() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        config = AppConfig.getInstance(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_MONITOR, "跌倒监控", NotificationManager.IMPORTANCE_LOW))
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, "跌倒报警", NotificationManager.IMPORTANCE_HIGH))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START_MONITORING" -> startMonitoring()
            "STOP_MONITORING" -> stopMonitoring()
            "TEST_ALERT" -> mainHandler.postDelayed({ startAlert("测试报警") }, 3000)
            ACTION_CANCEL_ALERT -> cancelAlert()
        }
        // The system will not recreate the service after killing it; BootReceiver or the UI has to
        // start it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun startMonitoring() {
        // Without this check, a second START_MONITORING while running would open a second camera
        // and analyzer.
        if (running) return
        val notification = monitorNotification("监控中")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_MONITOR, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } else {
            startForeground(NOTIFICATION_MONITOR, notification)
        }
        running = true
        // Persisted so that BootReceiver restarts monitoring after a reboot.
        config.isMonitoringEnabled = true
        // Sensitivity 3 gives 250 ms, up to four frames a second; 1 gives one frame a second; 2 or
        // any other value gives 500 ms.
        frameIntervalMs = when (config.sensitivity) {
            1 -> 1000L
            3 -> 250L
            else -> 500L
        }
        // Posting the fall to mainHandler keeps the alert state and its timer on the main thread,
        // whichever thread the analyzer calls back on.
        poseAnalyzer = PoseAnalyzer(this, { mainHandler.post { startAlert("检测到跌倒") } }) { state ->
            notificationManager.notify(NOTIFICATION_MONITOR, monitorNotification("监控中 · 当前姿态: ${state.name}"))
        }.also { it.init() }
        openCamera()
    }

    private fun stopMonitoring() {
        config.isMonitoringEnabled = false
        release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Closes the camera and the analyzer; the alert countdown, if any, goes on. */
    private fun release() {
        running = false
        camera?.close()
        camera = null
        imageReader?.close()
        imageReader = null
        // quitSafely lets messages already queued on the camera thread finish before the looper
        // stops.
        cameraThread?.quitSafely()
        cameraThread = null
        poseAnalyzer?.close()
        poseAnalyzer = null
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // Camera callbacks and frames run on this thread, which keeps JPEG decoding and pose
        // analysis off the main thread.
        val thread = HandlerThread("camera").apply { start() }
        cameraThread = thread
        val handler = Handler(thread.looper)
        try {
            val manager = getSystemService(CameraManager::class.java)
            // Uses the first back-facing camera; with none, the service stays in the foreground
            // but receives no frames.
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK
            } ?: run {
                Log.e(TAG, "No back camera")
                return
            }
            // JPEG output leaves decoding to BitmapFactory; two buffers let one frame be processed
            // while the next one arrives.
            val reader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2)
            imageReader = reader
            reader.setOnImageAvailableListener({ onFrame(it) }, handler)
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    request.addTarget(reader.surface)
                    @Suppress("DEPRECATION")
                    device.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            // The camera streams continuously; the per-interval limit is applied
                            // in onFrame, not here.
                            session.setRepeatingRequest(request.build(), null, handler)
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            Log.e(TAG, "Camera session failed")
                        }
                    }, handler)
                }

                override fun onDisconnected(device: CameraDevice) = device.close()

                override fun onError(device: CameraDevice, error: Int) = device.close()
            }, handler)
        } catch (e: Exception) {
            // Camera access or permission failures are only logged; monitoring stays marked as
            // running but gets no frames.
            Log.e(TAG, "Camera failed to open", e)
        }
    }

    /** Runs on the camera thread: at most one frame per interval goes to the analyzer. */
    private fun onFrame(reader: ImageReader) {
        // acquireLatestImage drops older queued images; null means there is nothing new.
        val image = reader.acquireLatestImage() ?: return
        // use closes the image on every path, including the early returns, which frees its reader
        // buffer.
        image.use {
            val now = SystemClock.elapsedRealtime()
            // With a 500 ms interval and the last frame at 1000, a frame at 1300 is dropped and
            // one at 1500 goes through.
            if (now - lastFrameTime < frameIntervalMs) return
            lastFrameTime = now
            val buffer = it.planes[0].buffer
            val bytes = ByteArray(buffer.remaining()).also { b -> buffer.get(b) }
            // An undecodable frame is skipped but still counts as the last frame for throttling.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            poseAnalyzer?.processBitmap(bitmap)
        }
    }

    private fun startAlert(reason: String) {
        // Logged before the countdown starts, so the detection is recorded even if the alert is
        // cancelled.
        config.addLog("FALL_DETECTED", reason)
        val delaySeconds = config.alertDelaySeconds
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alert;
        // tapping it sends CANCEL_ALERT back to onStartCommand.
        val cancel = PendingIntent.getService(this, 0,
            Intent(this, FallMonitorService::class.java).setAction(ACTION_CANCEL_ALERT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The chronometer counts down to the when time; a 30 s delay sets it to now plus 30000 ms.
        val notification = NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("⚠️ $reason")
            .setContentText("${delaySeconds}秒后向紧急联系人发送短信")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis() + delaySeconds * 1000L)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .addAction(0, "取消报警", cancel)
            .build()
        notificationManager.notify(NOTIFICATION_ALERT, notification)
        alertPending = true
        // Removing any earlier post first means a repeat detection restarts the countdown instead
        // of sending twice.
        mainHandler.removeCallbacks(sendAlert)
        mainHandler.postDelayed(sendAlert, delaySeconds * 1000L)
    }

    private fun cancelAlert() {
        if (!alertPending) return
        alertPending = false
        mainHandler.removeCallbacks(sendAlert)
        notificationManager.cancel(NOTIFICATION_ALERT)
        config.addLog("CANCELLED", "报警已取消")
    }

    private fun sendAlertSms() {
        // Cleared first, so a cancel tap that arrives after the send does nothing.
        alertPending = false
        notificationManager.cancel(NOTIFICATION_ALERT)
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        val text = config.smsTemplate
        val contacts = config.getContacts()
        // With no contacts nothing is sent, yet ALERT_SENT is still logged with a count of 0.
        for (contact in contacts) {
            sms.sendTextMessage(contact.phone, null, text, null, null)
        }
        config.addLog("ALERT_SENT", "已发送短信给${contacts.size}位联系人")
    }

    /**
     * Ongoing, so the user cannot swipe the monitor notification away while monitoring runs.
     */
    private fun monitorNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_MONITOR)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("跌倒守护")
            .setContentText(text)
            .setOngoing(true)
            .build()
}
