/*
 * Lets the user edit a list of contacts, each shown as one row holding a name field, a phone field
 * and a delete button inside the container layout. onCreate fills rows from AppConfig, or adds one
 * blank row when none are stored. The add button appends blank rows while fewer than three exist.
 * saveContacts reads every row back by child position, keeps only rows with both fields filled,
 * writes them through AppConfig and closes the screen. Between loading and saving, the container's
 * children are the only copy of the edits.
 */
package com.alnelor.guardian.ui

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alnelor.guardian.R
import com.alnelor.guardian.data.AppConfig

/**
 * 联系人设置页面：添加、删除、编辑联系人
 */
class ContactActivity : AppCompatActivity() {

    private lateinit var config: AppConfig
    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        config = AppConfig.getInstance(this)
        container = findViewById(R.id.contactContainer)
        val addBtn = findViewById<Button>(R.id.btnAddContact)
        val saveBtn = findViewById<Button>(R.id.btnSave)

        // 加载已有联系人
        val contacts = config.getContacts()
        // An empty stored list still gets one blank row, so the user always has fields to type
        // into.
        if (contacts.isEmpty()) {
            addContactRow("", "")
        } else {
            for (c in contacts) {
                addContactRow(c.name, c.phone)
            }
        }

        addBtn.setOnClickListener {
            // The limit counts rows on screen, blank ones included, so three empty rows also block
            // adding.
            if (container.childCount < 3) {
                addContactRow("", "")
            } else {
                Toast.makeText(this, "最多3个联系人", Toast.LENGTH_SHORT).show()
            }
        }

        saveBtn.setOnClickListener {
            saveContacts()
        }
    }

    /**
     * 添加联系人编辑行
     */
    private fun addContactRow(name: String, phone: String) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // The top margin of 24 is in pixels and separates each row from the one above it.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24 }
        }

        val nameInput = EditText(this).apply {
            hint = "姓名"
            setText(name)
            inputType = InputType.TYPE_CLASS_TEXT
            // The weights 1 and 1.5 split the width left over after the delete button, giving the
            // name field 40% and the phone field 60%.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val phoneInput = EditText(this).apply {
            hint = "手机号"
            setText(phone)
            inputType = InputType.TYPE_CLASS_PHONE
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f)
        }
        val deleteBtn = Button(this).apply {
            text = "✕"
            setOnClickListener {
                // At least one row is always kept; pressing delete on the last remaining row does
                // nothing.
                if (container.childCount > 1) {
                    container.removeView(row)
                }
            }
        }

        row.addView(nameInput)
        row.addView(phoneInput)
        row.addView(deleteBtn)
        container.addView(row)
    }

    /**
     * 保存联系人
     */
    private fun saveContacts() {
        val contacts = mutableListOf<AppConfig.Contact>()
        for (i in 0 until container.childCount) {
            // These casts depend on every child being a row from addContactRow, with the name at
            // index 0 and the phone at index 1.
            val row = container.getChildAt(i) as LinearLayout
            val nameInput = row.getChildAt(0) as EditText
            val phoneInput = row.getChildAt(1) as EditText
            val name = nameInput.text.toString().trim()
            val phone = phoneInput.text.toString().trim()
            // Rows with either field blank after trimming are skipped without any message; for
            // example, a row with only a name is lost on save.
            if (name.isNotEmpty() && phone.isNotEmpty()) {
                contacts.add(AppConfig.Contact(name, phone))
            }
        }
        // When no row is complete, nothing is written and the screen stays open so the user can
        // fix the rows.
        if (contacts.isEmpty()) {
            Toast.makeText(this, "请至少添加一个联系人", Toast.LENGTH_SHORT).show()
            return
        }
        config.saveContacts(contacts)
        Toast.makeText(this, "已保存 ${contacts.size} 个联系人", Toast.LENGTH_SHORT).show()
        // The screen closes only after a successful save.
        finish()
    }
}
