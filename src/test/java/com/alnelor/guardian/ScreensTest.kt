/*
 * Opens the contact, settings and log screens by tapping cards on MainActivity and starting the
 * recorded activity intent. It then checks what each screen saves in AppConfig and what it shows
 * when reopened. The contact helpers rely on the layout: each row is a LinearLayout directly
 * inside contactContainer, and its first two children are the name and phone fields.
 */
package com.alnelor.guardian

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnelor.guardian.data.AppConfig
import com.alnelor.guardian.ui.ContactActivity
import com.alnelor.guardian.ui.LogActivity
import com.alnelor.guardian.ui.MainActivity
import com.alnelor.guardian.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = AppConfig.getInstance(app)

    /** Taps a card on the main screen and starts the activity it asks for. */
    private fun open(card: Int): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(card).performClick()
        // nextStartedActivity is the intent the click asked for; start brings that activity to the
        // screen.
        return start(shadowOf(main).nextStartedActivity)
    }

    private fun rows(activity: Activity) = activity.findViewById<LinearLayout>(R.id.contactContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) as LinearLayout }
    }

    private fun fields(row: LinearLayout) = (0..1).map { row.getChildAt(it) as EditText }

    @Test
    fun contactsAreCappedAndCompleteRowsSaved() {
        val page = open(R.id.cardContacts) as ContactActivity
        // Tapping the first row's third child leaves one row in place.
        rows(page)[0].getChildAt(2).performClick()
        assertEquals(1, rows(page).size)
        // Three adds stop at three rows and show a toast about the cap.
        repeat(3) { page.findViewById<View>(R.id.btnAddContact).performClick() }
        assertEquals(3, rows(page).size)
        assertEquals("最多3个联系人", ShadowToast.getTextOfLatestToast())
        // Rows 0 and 2 are complete and row 1 lacks a phone, so only the two complete rows are
        // saved, in row order.
        fields(rows(page)[0]).forEachIndexed { i, f -> f.setText(listOf("妈妈", "13800000001")[i]) }
        fields(rows(page)[2]).forEachIndexed { i, f -> f.setText(listOf("爸爸", "13800000002")[i]) }
        fields(rows(page)[1])[0].setText("只有名字")
        page.findViewById<View>(R.id.btnSave).performClick()
        // A successful save closes the screen.
        assertTrue(page.isFinishing)
        val expected = listOf(AppConfig.Contact("妈妈", "13800000001"), AppConfig.Contact("爸爸", "13800000002"))
        assertEquals(expected, config.getContacts())
        // A fresh screen shows the saved contacts again as rows.
        val again = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        assertEquals(expected, rows(again).map { r -> fields(r).map { it.text.toString() }.let { AppConfig.Contact(it[0], it[1]) } })
    }

    @Test
    fun contactsWithoutCompleteRowSaveNothing() {
        val page = open(R.id.cardContacts)
        // A phone with no name does not make a complete row.
        fields(rows(page)[0])[1].setText("13800000001")
        page.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("请至少添加一个联系人", ShadowToast.getTextOfLatestToast())
        // With nothing to save, the screen stays open and nothing is stored.
        assertFalse(page.isFinishing)
        assertTrue(config.getContacts().isEmpty())
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        val page = open(R.id.cardSettings)
        page.findViewById<RadioGroup>(R.id.radioSensitivity).check(R.id.radioHigh)
        // Progress 2 is expected to save a 20 s delay and to show "20秒".
        page.findViewById<SeekBar>(R.id.seekDelay).progress = 2
        // A blank template is expected to leave the default text in place.
        page.findViewById<EditText>(R.id.editSmsTemplate).setText("  ")
        page.findViewById<Switch>(R.id.switchAutoStart).isChecked = true
        page.findViewById<View>(R.id.btnSaveSettings).performClick()
        assertEquals(listOf(3, 20, true), listOf(config.sensitivity, config.alertDelaySeconds, config.isAutoStartEnabled))
        assertEquals("【跌倒守护】检测到可能发生跌倒！请尽快确认安全。", config.smsTemplate)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(R.id.radioHigh, again.findViewById<RadioGroup>(R.id.radioSensitivity).checkedRadioButtonId)
        assertEquals("20秒", again.findViewById<TextView>(R.id.textDelay).text.toString())
        // A non-blank template replaces the stored one.
        again.findViewById<EditText>(R.id.editSmsTemplate).setText("我摔倒了")
        again.findViewById<View>(R.id.btnSaveSettings).performClick()
        assertEquals("我摔倒了", config.smsTemplate)
    }

    @Test
    fun logListsNewestFirstAndClears() {
        // ALERT_SENT is added second, so it is listed first; each row ends with an icon and its
        // message.
        config.addLog("FALL_DETECTED", "检测到跌倒")
        config.addLog("ALERT_SENT", "已发送")
        val page = open(R.id.cardLogs)
        val list = page.findViewById<ListView>(R.id.logListView)
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertTrue(items.toString(), items.size == 2 && items[0].endsWith("📱 已发送") && items[1].endsWith("⚠️ 检测到跌倒"))
        // The empty-state text is hidden while entries exist.
        assertEquals(View.GONE, page.findViewById<View>(R.id.textEmptyLog).visibility)
        // Clearing asks for confirmation, and the positive button carries it out.
        page.findViewById<View>(R.id.btnClearLogs).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The list empties and the empty-state text comes back.
        assertEquals(0, list.adapter.count)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.textEmptyLog).visibility)
    }
}
