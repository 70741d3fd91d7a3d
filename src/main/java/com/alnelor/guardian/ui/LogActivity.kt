/*
 * Shows the detection log from AppConfig as a plain text list, one line per entry, built from the
 * time, an icon chosen by log type and the message. loadLogs rebuilds the whole list and switches
 * the empty-state text on or off. It runs on create, on each resume, and after a confirmed clear.
 */
package com.alnelor.guardian.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.alnelor.guardian.R
import com.alnelor.guardian.data.AppConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志查看页面
 */
class LogActivity : AppCompatActivity() {

    private lateinit var config: AppConfig
    private lateinit var listView: ListView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * The pattern omits the year, so entries from different years with the same month and day look
     * alike.
     */
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)

        config = AppConfig.getInstance(this)
        listView = findViewById(R.id.logListView)

        loadLogs()

        findViewById<Button>(R.id.btnClearLogs).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清除日志")
                .setMessage("确定清除所有检测日志？")
                .setPositiveButton("清除") { _, _ ->
                    config.clearLogs()
                    // Reloads right after clearing, so the list empties and the empty-state text
                    // appears without leaving the screen.
                    loadLogs()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Reloading here picks up entries written while the screen was in the background.
     */
    override fun onResume() {
        super.onResume()
        loadLogs()
    }

    private fun loadLogs() {
        val logs = config.getLogs()
        val items = logs.map { log ->
            val time = dateFormat.format(Date(log.timestamp))
            // Any type other than the three listed gets the generic icon.
            val icon = when (log.type) {
                "FALL_DETECTED" -> "⚠️"
                "CANCELLED" -> "✓"
                "ALERT_SENT" -> "📱"
                else -> "📋"
            }
            "$time $icon ${log.message}"
        }

        // A new adapter replaces the old one on every load, and the empty-state view is shown only
        // when no logs are returned.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        listView.adapter = adapter

        // 空状态提示
        findViewById<TextView>(R.id.textEmptyLog).visibility = if (logs.isEmpty()) View.VISIBLE else View.GONE
    }
}
