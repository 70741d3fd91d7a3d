package com.alnelor.guardian.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * The 7-day trial and the permanent licence. An activation code has the form XXXX-XXXX-XXXX-XXXX;
 * its last group is a check value over the first three groups and this device's fingerprint, so a
 * code works on one device only.
 */
class LicenseManager private constructor(private val context: Context) {

    companion object {
        private const val TRIAL_DAYS = 7
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val KEY_FIRST_USE = "first_use"
        private const val KEY_CODE = "activation_code"
        private val CODE_FORMAT = Regex("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}")

        private val instances = PerApplication(::LicenseManager)

        /** One instance for the application the context belongs to. */
        fun getInstance(context: Context): LicenseManager = instances.get(context)
    }

    private val prefs = context.getSharedPreferences("guardian_license", Context.MODE_PRIVATE)

    init {
        // The trial starts on first use and is never reset.
        if (!prefs.contains(KEY_FIRST_USE)) {
            prefs.edit().putLong(KEY_FIRST_USE, System.currentTimeMillis()).apply()
        }
    }

    val isActivated: Boolean
        get() = prefs.getString(KEY_CODE, null)?.let { validateCode(it) } == true

    val isTrialExpired: Boolean
        get() = getRemainingTrialDays() <= 0

    /** Whole days of the trial left; 0 or less once it is over. */
    fun getRemainingTrialDays(): Int {
        val daysUsed = (System.currentTimeMillis() - prefs.getLong(KEY_FIRST_USE, 0)) / DAY_MS
        return (TRIAL_DAYS - daysUsed).toInt()
    }

    /** SHA-256 of the device's ANDROID_ID, shown as four upper-case groups of four hex digits. */
    fun getDeviceFingerprint(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-device"
        return sha256(androidId).take(16).chunked(4).joinToString("-")
    }

    fun validateCode(code: String): Boolean {
        if (!CODE_FORMAT.matches(code)) return false
        val groups = code.split("-")
        return groups[3] == sha256(groups.take(3).joinToString("") + getDeviceFingerprint()).take(4)
    }

    fun activate(code: String) {
        prefs.edit().putString(KEY_CODE, code).apply()
    }

    fun getStatusText(): String {
        val remaining = getRemainingTrialDays()
        return when {
            isActivated -> "永久授权（已激活）"
            remaining > 0 -> "试用中，剩余${remaining}天"
            else -> "试用已结束"
        }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02X".format(it) }
}
