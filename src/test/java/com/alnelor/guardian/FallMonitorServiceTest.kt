/*
 * Drives FallMonitorService the way the app does. A click in MainActivity records a
 * started-service intent, and deliver hands that intent to a Robolectric ServiceController,
 * because nothing runs the service on its own. Time passes only when the main looper is idled,
 * which steps exactly through the 3 s TEST_ALERT delay and the SMS countdown. Each test gets a
 * fresh application, and PerApplication then gives config a fresh AppConfig bound to it.
 */
package com.alnelor.guardian

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import com.alnelor.guardian.data.AppConfig
import com.alnelor.guardian.service.FallMonitorService
import com.alnelor.guardian.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FallMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = AppConfig.getInstance(app)

    /** Hands the next intent that the app started to the service, as the system would. */
    private fun deliver(service: ServiceController<FallMonitorService>?, expectedAction: String): ServiceController<FallMonitorService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(expectedAction, intent.action)
        // Passing the existing controller makes STOP_MONITORING reach the same service instance
        // that was started.
        return (service ?: Robolectric.buildService(FallMonitorService::class.java).create()).withIntent(intent).startCommand(0, 1)
    }

    @Test
    fun switchStartsAndStopsMonitoring() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.SEND_SMS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val switch = activity.findViewById<View>(R.id.switchMonitor)
        switch.performClick()
        val controller = deliver(null, "START_MONITORING")
        val service = shadowOf(controller.get())
        // Both the static flag and the persisted setting must turn on at start and back off at
        // stop.
        assertTrue(FallMonitorService.isRunning() && config.isMonitoringEnabled)
        assertNotNull(service.lastForegroundNotification)
        switch.performClick()
        deliver(controller, "STOP_MONITORING")
        assertFalse(FallMonitorService.isRunning() || config.isMonitoringEnabled)
        // stopMonitoring both leaves the foreground and calls stopSelf.
        assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
    }

    /** Saves two contacts, taps the test card and lets the 3 s pass; returns the running service. */
    private fun startTestAlert(): ServiceController<FallMonitorService> {
        // Two contacts; the SMS shadow keeps only the last message, so later checks expect the
        // second number.
        config.saveContacts(listOf(AppConfig.Contact("妈妈", "13800000001"), AppConfig.Contact("爸爸", "13800000002")))
        config.alertDelaySeconds = 10
        config.smsTemplate = "请确认我的安全"
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.cardTest).performClick()
        val controller = deliver(null, "TEST_ALERT")
        // Three virtual seconds fire the delayed TEST_ALERT, so FALL_DETECTED is logged and the 10
        // s countdown begins.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf("FALL_DETECTED"), config.getLogs().map { it.type })
        return controller
    }

    private fun sms(controller: ServiceController<FallMonitorService>) =
        shadowOf(controller.get().getSystemService(SmsManager::class.java)).lastSentTextMessageParams

    @Test
    fun testAlertTextsContactsAfterDelay() {
        val controller = startTestAlert()
        // Nine seconds into a 10 s countdown, nothing has been sent yet.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        assertNull(sms(controller))
        // The tenth second runs sendAlertSms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("13800000002", sms(controller).destinationAddress)
        assertEquals("请确认我的安全", sms(controller).text)
        // Newest first, so the send log comes before the detection.
        assertEquals(listOf("ALERT_SENT", "FALL_DETECTED"), config.getLogs().map { it.type })
        // The send log carries the contact count, here 2.
        assertTrue(config.getLogs()[0].message.contains("2"))
    }

    @Test
    fun cancelActionStopsAlert() {
        val controller = startTestAlert()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Only the alert notification has actions; its first action is the cancel PendingIntent,
        // whose saved intent carries CANCEL_ALERT.
        val cancel = shadowOf(notifications.single { it.actions != null }.actions[0].actionIntent).savedIntent
        controller.withIntent(cancel).startCommand(0, 2)
        // Twenty seconds is well past the 10 s delay, so a missing SMS shows that the send was
        // removed.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        assertNull(sms(controller))
        assertEquals(listOf("CANCELLED", "FALL_DETECTED"), config.getLogs().map { it.type })
    }

    @Test
    fun bootStartsMonitoringOnlyWithinLicence() {
        config.isAutoStartEnabled = true
        config.isMonitoringEnabled = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling delivers the broadcast to BootReceiver.
        ShadowLooper.idleMainLooper()
        assertEquals("START_MONITORING", shadowOf(app).nextStartedService.action)
        // Eight days into a 7-day trial leaves -1 days, so without activation the receiver must
        // start nothing.
        startTrialDaysAgo(8)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(app).nextStartedService)
    }
}
