/*
 * Runs the main screen of a fall-monitoring app. onCreate binds the views, asks for missing
 * camera, SMS and (on Android 13+) notification permissions, and wires the handlers. onResume
 * refreshes the monitoring, contact and license displays, so changes made in other screens show on
 * return. Turning the switch on or tapping the test card first passes a license gate, and the
 * switch also passes a permission gate. Only then is an action string sent to FallMonitorService
 * in an Intent. The activity is the activation dialog's result listener, so a successful
 * activation updates the license views at once.
 */
package com.alnelor.guardian.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alnelor.guardian.R
import com.alnelor.guardian.data.AppConfig
import com.alnelor.guardian.data.LicenseManager
import com.alnelor.guardian.service.FallMonitorService
import com.google.android.material.switchmaterial.SwitchMaterial

class MainActivity : AppCompatActivity(), ActivationDialogFragment.OnActivationResultListener {

    private lateinit var switchMonitor: SwitchMaterial
    private lateinit var textStatus: TextView
    private lateinit var textContactSummary: TextView
    private lateinit var textLicenseStatus: TextView
    private lateinit var textLicenseBadge: TextView
    private lateinit var btnActivate: Button
    private lateinit var cardContacts: LinearLayout
    private lateinit var cardSettings: LinearLayout
    private lateinit var cardLogs: LinearLayout
    private lateinit var cardTest: LinearLayout
    /** True while updateStatus sets the switch, so the switch listener does not act on it. */
    private var syncingSwitch = false

    /**
     * Both are lateinit and set through getInstance at the top of onCreate, before any handler or
     * onResume can read them.
     */
    private lateinit var config: AppConfig
    private lateinit var license: LicenseManager

    companion object {
        /**
         * Lets onRequestPermissionsResult tell replies to checkPermissions apart from other
         * permission requests.
         */
        private const val REQ_PERMISSIONS = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        config = AppConfig.getInstance(this)
        license = LicenseManager.getInstance(this)
        switchMonitor = findViewById(R.id.switchMonitor)
        textStatus = findViewById(R.id.textStatus)
        textContactSummary = findViewById(R.id.textContactSummary)
        textLicenseStatus = findViewById(R.id.textLicenseStatus)
        textLicenseBadge = findViewById(R.id.textLicenseBadge)
        btnActivate = findViewById(R.id.btnActivate)
        cardContacts = findViewById(R.id.cardContacts)
        cardSettings = findViewById(R.id.cardSettings)
        cardLogs = findViewById(R.id.cardLogs)
        cardTest = findViewById(R.id.cardTest)

        // Nothing waits for the user's answer here, so the switch handler checks permissions again
        // each time it is turned on.
        checkPermissions()

        // Activation button
        btnActivate.setOnClickListener {
            // updateLicenseStatus disables this button once the license is activated, and this
            // check guards the same case.
            if (!license.isActivated) {
                showActivationDialog()
            }
        }

        // Monitor switch
        switchMonitor.isChecked = config.isMonitoringEnabled
        // Turning the switch off always sends a stop request. Turning it on starts the service
        // only after both gates pass.
        switchMonitor.setOnCheckedChangeListener { _, isChecked ->
            if (syncingSwitch) return@setOnCheckedChangeListener
            if (isChecked) {
                // Block if trial expired and not activated
                if (license.isTrialExpired && !license.isActivated) {
                    switchMonitor.isChecked = false
                    Toast.makeText(this, "试用已过期，请激活后使用", Toast.LENGTH_LONG).show()
                    showActivationDialog()
                    return@setOnCheckedChangeListener
                }

                if (!hasAllPermissions()) {
                    // Resetting the switch keeps it from showing "on" while no start request has
                    // been sent.
                    switchMonitor.isChecked = false
                    Toast.makeText(this, "请先授予相机和短信权限", Toast.LENGTH_SHORT).show()
                    checkPermissions()
                    return@setOnCheckedChangeListener
                }
                startMonitoring()
            } else {
                stopMonitoring()
            }
        }

        // Card navigation
        cardContacts.setOnClickListener {
            startActivity(Intent(this, ContactActivity::class.java))
        }
        cardSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        cardLogs.setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
        // Uses the same license gate as the switch but has no permission check. The intent is sent
        // right away with plain startService.
        cardTest.setOnClickListener {
            // Block test alert if trial expired and not activated
            if (license.isTrialExpired && !license.isActivated) {
                Toast.makeText(this, "试用已过期，请激活后使用", Toast.LENGTH_LONG).show()
                showActivationDialog()
                return@setOnClickListener
            }
            // Send test alert via service
            val intent = Intent(this, FallMonitorService::class.java)
            intent.action = "TEST_ALERT"
            startService(intent)
            Toast.makeText(this, "3秒后触发测试报警", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on every return to the screen, so edits made in ContactActivity or SettingsActivity and
     * changes in the service's state show without a restart.
     */
    override fun onResume() {
        super.onResume()
        updateStatus()
        updateContactSummary()
        updateLicenseStatus()
    }

    private fun updateLicenseStatus() {
        textLicenseStatus.text = license.getStatusText()

        if (license.isActivated) {
            textLicenseBadge.text = "已激活"
            textLicenseBadge.setBackgroundResource(R.drawable.bg_license_badge)
            btnActivate.text = "已激活"
            btnActivate.isEnabled = false
            btnActivate.backgroundTintList = ContextCompat.getColorStateList(this, android.R.color.darker_gray)
        } else {
            // Only a positive count shows as trial days. For example, 3 shows "试用3天", while 0 or a
            // negative value shows the expired label.
            val remaining = license.getRemainingTrialDays()
            if (remaining > 0) {
                textLicenseBadge.text = "试用${remaining}天"
            } else {
                textLicenseBadge.text = "已过期"
            }
            btnActivate.text = "激活"
            btnActivate.isEnabled = true
            // Non-activated state gets a fixed ARGB tint in place of the gray used for the
            // disabled, activated button.
            btnActivate.backgroundTintList = ColorStateList.valueOf(0xFF6366F1.toInt())
        }
    }

    private fun showActivationDialog() {
        val dialog = ActivationDialogFragment()
        dialog.setOnActivationResultListener(this)
        dialog.show(supportFragmentManager, "activation")
    }

    override fun onActivationSuccess() {
        Toast.makeText(this, "🎉 激活成功！永久授权已解锁", Toast.LENGTH_LONG).show()
        // Called directly because closing a dialog fragment does not pause and resume the
        // activity, so onResume would not refresh the license views.
        updateLicenseStatus()
    }

    override fun onActivationFail(reason: String) {
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
    }

    private fun updateStatus() {
        // The status text and the switch both come from the service's own running flag, not from
        // the saved config value used in onCreate. The switch listener ignores this change, so it
        // sends the service no request.
        textStatus.text = if (FallMonitorService.isRunning()) "🟢 监控中" else "⚪ 未启动"
        syncingSwitch = true
        switchMonitor.isChecked = FallMonitorService.isRunning()
        syncingSwitch = false
    }

    private fun updateContactSummary() {
        val contacts = config.getContacts()
        textContactSummary.text = if (contacts.isEmpty()) {
            "⚠️ 未设置紧急联系人"
        } else {
            "紧急联系人: ${contacts.joinToString(", ") { it.name }}"
        }
    }

    private fun startMonitoring() {
        val intent = Intent(this, FallMonitorService::class.java)
        intent.action = "START_MONITORING"
        // Start goes through startForegroundService, which obliges the service to call
        // startForeground soon after. The stop and test requests use plain startService.
        startForegroundService(intent)
        // The text is set before the service reports anything. The next onResume replaces it with
        // what isRunning returns.
        textStatus.text = "🟢 监控中"
    }

    private fun stopMonitoring() {
        val intent = Intent(this, FallMonitorService::class.java)
        intent.action = "STOP_MONITORING"
        startService(intent)
        textStatus.text = "⚪ 未启动"
    }

    private fun checkPermissions() {
        val perms = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.SEND_SMS
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only permissions not yet granted are requested. If the list is empty, no system dialog
        // appears.
        val needed = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQ_PERMISSIONS)
        }
    }

    /**
     * Notification permission is not part of this check, so monitoring can start without it.
     */
    private fun hasAllPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMISSIONS) {
            // A single denial is enough to show the warning. A cancelled request gives an empty
            // grantResults, so any is false and nothing is shown.
            val denied = grantResults.any { it != PackageManager.PERMISSION_GRANTED }
            if (denied) {
                Toast.makeText(this, "需要相机和短信权限才能正常工作", Toast.LENGTH_LONG).show()
            }
        }
    }
}
