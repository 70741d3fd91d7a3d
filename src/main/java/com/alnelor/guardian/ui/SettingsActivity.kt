/*
 * Settings screen that fills its controls from the AppConfig instance and writes the edited values
 * back only when the save button is pressed. Moving the controls changes nothing in the config,
 * and the save handler converts each widget back into a config value and then closes the screen.
 */
package com.alnelor.guardian.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alnelor.guardian.R
import com.alnelor.guardian.data.AppConfig

class SettingsActivity : AppCompatActivity() {

    private lateinit var config: AppConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        config = AppConfig.getInstance(this)

        val radioGroup = findViewById<RadioGroup>(R.id.radioSensitivity)
        // A sensitivity outside 1 to 3 leaves no button checked, and saving then stores 2 through
        // the else branch below.
        when (config.sensitivity) {
            1 -> radioGroup.check(R.id.radioLow)
            2 -> radioGroup.check(R.id.radioMedium)
            3 -> radioGroup.check(R.id.radioHigh)
        }

        // Each seek bar step is 5 seconds, starting at 10 seconds
        val seekBar = findViewById<SeekBar>(R.id.seekDelay)
        val textDelay = findViewById<TextView>(R.id.textDelay)
        val currentSeconds = config.alertDelaySeconds
        // For example, 25 seconds gives progress (25 - 10) / 5 = 3. A stored 27 also truncates to
        // 3, so saving without touching the bar writes back 25.
        seekBar.progress = (currentSeconds - 10) / 5
        textDelay.text = "${currentSeconds}秒"
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This only updates the label, so progress 4 shows 30 while the config keeps its
                // old value until save.
                textDelay.text = "${progress * 5 + 10}秒"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val smsEdit = findViewById<EditText>(R.id.editSmsTemplate)
        smsEdit.setText(config.smsTemplate)

        val autoStartSwitch = findViewById<Switch>(R.id.switchAutoStart)
        autoStartSwitch.isChecked = config.isAutoStartEnabled

        findViewById<Button>(R.id.btnSaveSettings).setOnClickListener {
            config.sensitivity = when (radioGroup.checkedRadioButtonId) {
                R.id.radioLow -> 1
                R.id.radioHigh -> 3
                else -> 2
            }

            config.alertDelaySeconds = seekBar.progress * 5 + 10

            // Input is trimmed, so a blank field stores the default template rather than an empty
            // string.
            val smsContent = smsEdit.text.toString().trim()
            if (smsContent.isNotEmpty()) {
                config.smsTemplate = smsContent
            } else {
                config.smsTemplate = AppConfig.DEFAULT_SMS_TEMPLATE
            }

            config.isAutoStartEnabled = autoStartSwitch.isChecked

            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
            // The screen closes right after the toast, so each save ends the visit.
            finish()
        }
    }
}
