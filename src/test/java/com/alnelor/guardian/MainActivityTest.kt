/*
 * Checks MainActivity's status texts, permission request, activation dialog and trial gating under
 * Robolectric. The top-level helpers are shared with the other test files. views walks a view
 * tree, start launches the activity an intent names, and startTrialDaysAgo backdates the trial by
 * writing the same preference that LicenseManager reads. Toasts and dialogs are read through
 * Robolectric shadows after the main looper is idled.
 */
package com.alnelor.guardian

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnelor.guardian.data.LicenseManager
import com.alnelor.guardian.ui.MainActivity
import com.google.android.material.switchmaterial.SwitchMaterial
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** All views under root, root first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Starts the activity that an intent names and brings it to the screen. */
fun start(intent: Intent): Activity {
    // Loads the class that the intent's component names, so tests can open whichever activity a
    // click asked for.
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup moves the activity through create, start and resume, so its views are ready.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Puts the trial's first use this many days back. */
fun startTrialDaysAgo(days: Int) {
    val app = RuntimeEnvironment.getApplication()
    // Writes the key that LicenseManager reads, using commit so the value is stored before the
    // next line runs; 8 days gives 7 - 8 = -1 days left, and 3 days gives 4.
    app.getSharedPreferences("guardian_license", Context.MODE_PRIVATE).edit()
        .putLong("first_use", System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L).commit()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the launcher activity that the manifest names, as the home screen would. */
    private fun launch() = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) as MainActivity

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun mainScreenShowsStateAndAsksPermissions() {
        val activity = launch()
        // Prints every text on the screen to the test output for inspection; nothing is asserted
        // on it.
        views(activity.window.decorView).filterIsInstance<TextView>().forEach { println("screen: ${it.text}") }
        assertEquals("⚪ 未启动", text(activity, R.id.textStatus))
        assertEquals("⚠️ 未设置紧急联系人", text(activity, R.id.textContactSummary))
        assertEquals("试用7天", text(activity, R.id.textLicenseBadge))
        // A fresh trial reports all 7 days.
        assertEquals("试用中，剩余7天", text(activity, R.id.textLicenseStatus))
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // Order matters: the assertion fixes camera, then SMS, then notifications.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS), asked)
    }

    /**
     * Opens the activation dialog, types the code, reads the message that starts with the device
     * fingerprint, confirms, and returns that message so callers can check it.
     */
    private fun enterCode(activity: Activity, code: String): String {
        activity.findViewById<View>(R.id.btnActivate).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val all = views(dialog.window!!.decorView)
        all.filterIsInstance<EditText>().single().setText(code)
        val message = all.filterIsInstance<TextView>().first { it.text.startsWith("设备指纹") }.text.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return message
    }

    @Test
    fun activationDialogRefusesInvalidCodes() {
        val activity = launch()
        val fingerprint = LicenseManager.getInstance(app).getDeviceFingerprint()
        // Upper-case hex in four groups of four, as getDeviceFingerprint builds it.
        assertTrue(Regex("[0-9A-F]{4}(-[0-9A-F]{4}){3}").matches(fingerprint))
        // Fails the XXXX-XXXX-XXXX-XXXX pattern before any check value is computed.
        val message = enterCode(activity, "1234")
        assertTrue(message, message.contains(fingerprint) && message.contains("试用中，剩余7天"))
        assertEquals("激活码无效，请检查后重试", ShadowToast.getTextOfLatestToast())
        // Well formed, but MNOP can never equal the hex check group.
        enterCode(activity, "ABCD-EFGH-IJKL-MNOP")
        assertEquals("激活码无效，请检查后重试", ShadowToast.getTextOfLatestToast())
        // isActivated re-validates whatever code is stored, so it stays false whether or not the
        // bad code was saved.
        assertFalse(LicenseManager.getInstance(app).isActivated)
        assertEquals("试用7天", text(activity, R.id.textLicenseBadge))
    }

    @Test
    fun expiredTrialBlocksSwitchAndTestCard() {
        startTrialDaysAgo(8)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.SEND_SMS)
        val activity = launch()
        assertEquals("已过期", text(activity, R.id.textLicenseBadge))
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchMonitor)
        switch.performClick()
        ShadowLooper.idleMainLooper()
        // With the trial over, the switch stays off and the activation fragment is shown instead.
        assertFalse(switch.isChecked)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("activation"))
        activity.findViewById<View>(R.id.cardTest).performClick()
        assertEquals("试用已过期，请激活后使用", ShadowToast.getTextOfLatestToast())
        // Neither control may reach the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun trialBadgeCountsDaysLeft() {
        startTrialDaysAgo(3)
        // Three days used out of seven leaves 4.
        assertEquals("试用4天", text(launch(), R.id.textLicenseBadge))
    }
}
