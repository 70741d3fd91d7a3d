/*
 * Each property reads SharedPreferences afresh on every get, with a default when the key is
 * absent, and each set writes through apply(), so there is no cached copy to keep in step.
 * Contacts and logs go through readArray and writeArray, which turn the stored string into
 * JSONObjects and back. The constructor is private, so instances come only from getInstance, which
 * gives one per application context.
 */
package com.alnelor.guardian.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's saved state in SharedPreferences: emergency contacts, the settings and the detection
 * log. Contacts and log entries are kept as JSON arrays.
 */
class AppConfig private constructor(context: Context) {

    data class Contact(val name: String, val phone: String)

    data class LogEntry(val timestamp: Long, val type: String, val message: String)

    companion object {
        const val DEFAULT_SMS_TEMPLATE = "【跌倒守护】检测到可能发生跌倒！请尽快确认安全。"
        private const val KEY_CONTACTS = "contacts"
        private const val KEY_LOGS = "logs"

        private val instances = PerApplication(::AppConfig)

        /** One instance for the application the context belongs to. */
        fun getInstance(context: Context): AppConfig = instances.get(context)
    }

    private val prefs = context.getSharedPreferences("guardian_config", Context.MODE_PRIVATE)

    var isMonitoringEnabled: Boolean
        get() = prefs.getBoolean("monitoring_enabled", false)
        set(value) = prefs.edit().putBoolean("monitoring_enabled", value).apply()

    /** 1 low, 2 medium, 3 high. */
    var sensitivity: Int
        get() = prefs.getInt("sensitivity", 2)
        set(value) = prefs.edit().putInt("sensitivity", value).apply()

    /**
     * Defaults to 30 when never set; FallMonitorService waits this many seconds before sending the
     * SMS.
     */
    var alertDelaySeconds: Int
        get() = prefs.getInt("alert_delay_seconds", 30)
        set(value) = prefs.edit().putInt("alert_delay_seconds", value).apply()

    /**
     * The default applies only while the key is absent; a stored empty string comes back as it is.
     */
    var smsTemplate: String
        get() = prefs.getString("sms_template", null) ?: DEFAULT_SMS_TEMPLATE
        set(value) = prefs.edit().putString("sms_template", value).apply()

    var isAutoStartEnabled: Boolean
        get() = prefs.getBoolean("auto_start", false)
        set(value) = prefs.edit().putBoolean("auto_start", value).apply()

    /**
     * getString throws JSONException if a stored object lacks name or phone.
     */
    fun getContacts(): List<Contact> = readArray(KEY_CONTACTS).map {
        Contact(it.getString("name"), it.getString("phone"))
    }

    fun saveContacts(contacts: List<Contact>) {
        writeArray(KEY_CONTACTS, contacts.map { JSONObject().put("name", it.name).put("phone", it.phone) })
    }

    /** Newest first. */
    fun getLogs(): List<LogEntry> = readArray(KEY_LOGS).map {
        LogEntry(it.getLong("timestamp"), it.getString("type"), it.getString("message"))
    }

    /**
     * Serialising addLog calls keeps the read, the prepend and the write together, so two entries
     * logged at once cannot overwrite each other.
     */
    @Synchronized
    fun addLog(type: String, message: String) {
        val entry = JSONObject().put("timestamp", System.currentTimeMillis()).put("type", type).put("message", message)
        // Prepending is what makes getLogs return the newest entry first.
        writeArray(KEY_LOGS, listOf(entry) + readArray(KEY_LOGS))
    }

    fun clearLogs() {
        prefs.edit().remove(KEY_LOGS).apply()
    }

    private fun readArray(key: String): List<JSONObject> {
        // A missing key reads as "[]", so empty or cleared data gives an empty list.
        val array = JSONArray(prefs.getString(key, "[]"))
        return List(array.length()) { array.getJSONObject(it) }
    }

    private fun writeArray(key: String, items: List<JSONObject>) {
        prefs.edit().putString(key, JSONArray(items).toString()).apply()
    }
}
