/*
 * Builds an activation dialog that shows the device fingerprint and license status from
 * LicenseManager and takes a code typed by the user. When the positive button is pressed, the
 * trimmed code is checked with validateCode, and activate is called only if that check passes. The
 * result then goes to the listener: onActivationSuccess on success, or onActivationFail with a
 * message to show the user.
 */
package com.alnelor.guardian.ui

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alnelor.guardian.data.LicenseManager

/**
 * 激活对话框
 */
class ActivationDialogFragment : DialogFragment() {

    /**
     * Callback through which the host learns the outcome; the failure callback carries a
     * ready-to-show reason string.
     */
    interface OnActivationResultListener {
        fun onActivationSuccess()
        fun onActivationFail(reason: String)
    }

    /**
     * Stays null until a host registers one; while null, both outcomes are dropped by the
     * null-safe calls.
     */
    private var listener: OnActivationResultListener? = null

    fun setOnActivationResultListener(listener: OnActivationResultListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val licenseManager = LicenseManager.getInstance(requireContext())

        val message = buildString {
            appendLine("设备指纹: ${licenseManager.getDeviceFingerprint()}")
            appendLine("状态: ${licenseManager.getStatusText()}")
            appendLine()
            appendLine("激活价格: ¥268 买断")
            appendLine("激活码格式: XXXX-XXXX-XXXX-XXXX")
            appendLine()
            append("请联系开发者购买激活码")
        }

        // 激活码输入框
        val input = EditText(requireContext()).apply {
            hint = "输入激活码"
            // The cap-characters flag asks the keyboard to offer upper-case letters; it does not
            // convert text typed in lower case.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Twenty characters covers the 19 of the dashed four-group format with one to spare;
            // longer pasted text is cut off.
            filters = arrayOf(InputFilter.LengthFilter(20))  // 限制20字符
        }

        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 10)
            addView(TextView(requireContext()).apply {
                text = message
                textSize = 13f
                setTextColor(Color.GRAY)
                setPadding(0, 0, 0, 20)
            })
            addView(input)
        }

        return AlertDialog.Builder(requireContext())
            .setTitle("🔑 激活跌倒守护")
            .setView(container)
            .setPositiveButton("激活") { _, _ ->
                val code = input.text.toString().trim()

                // The code is activated only after validateCode accepts it, so a rejected code
                // never reaches activate.
                if (licenseManager.validateCode(code)) {
                    licenseManager.activate(code)
                    listener?.onActivationSuccess()
                } else {
                    listener?.onActivationFail("激活码无效，请检查后重试")
                }
            }
            .setNegativeButton("取消", null)
            .create()
            .apply {
                // Asks for the soft keyboard to be visible as soon as the dialog window appears.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
    }
}
