package com.alnelor.guardian.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alnelor.guardian.data.AppConfig
import com.alnelor.guardian.data.LicenseManager

/**
 * Starts monitoring after boot when auto start is on and monitoring was on, behind the same
 * licence gate as MainActivity.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val config = AppConfig.getInstance(context)
        val license = LicenseManager.getInstance(context)
        if (!config.isAutoStartEnabled || !config.isMonitoringEnabled) return
        if (license.isTrialExpired && !license.isActivated) return
        val start = Intent(context, FallMonitorService::class.java)
        start.action = "START_MONITORING"
        context.startForegroundService(start)
    }
}
