/*
 * Builds AlertDialogs from an Activity. alert shows a non-cancelable dialog that a builder lambda
 * configures. inputAlert adds a numeric EditText and passes its trimmed text to a callback when
 * the positive button is pressed. Both show their dialog inside runOnUiThread. positiveButton and
 * neutralButton wrap the builder's two-argument listeners so callers pass a no-argument lambda.
 */
package com.selravo.scannerapp.utils

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.selravo.scannerapp.R
import com.selravo.scannerapp.extensions.dpToPixel

/**
 * func runs after title and message are set, so it can override them or add buttons before show.
 */
inline fun Activity.alert(title: String = resources.getString(R.string.hint), message: String = "", crossinline func: AlertDialog.Builder.() -> Unit) {
    runOnUiThread {
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
        dialogBuilder.func()
        dialogBuilder.show()
    }
}

inline fun Activity.inputAlert(title: String = resources.getString(R.string.hint), message: String = "", hint: String = "", maxInputLength: Int = 512, buttonText: String = resources.getString(R.string.ok), crossinline func: (input: String) -> Unit) {
    val input = EditText(this)
    val fl = FrameLayout(this)
    val params = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    )
    // The FrameLayout wrapper carries the 20 dp side margins, which the dialog would not apply to
    // a bare EditText.
    params.leftMargin = 20.dpToPixel(this).toInt()
    params.rightMargin = 20.dpToPixel(this).toInt()
    input.layoutParams = params
    fl.addView(input)
    // Only digits can be typed, and the LengthFilter stops input at maxInputLength characters, 512
    // by default.
    input.inputType = InputType.TYPE_CLASS_NUMBER
    input.filters = arrayOf(InputFilter.LengthFilter(maxInputLength))
    input.hint = hint

    runOnUiThread {
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setView(fl)
            .setCancelable(false)
        // Only the positive button calls func; the neutral cancel button just closes the dialog.
        dialogBuilder.positiveButton(buttonText) {
            func(
                input.text.toString().trim()
            )
        }
        dialogBuilder.neutralButton()
        run {
            val alertDialog = dialogBuilder.show()
            // Focusing the field and forcing the soft keyboard open lets the user type at once.
            input.requestFocus()
            alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun AlertDialog.Builder.positiveButton(buttonText: String = context.resources.getString(R.string.ok), crossinline func: () -> Unit = {}) {
    // The dialog and button index from the listener are dropped.
    setPositiveButton(buttonText) { _, _ ->  func() }
}

@Suppress("NOTHING_TO_INLINE")
inline fun AlertDialog.Builder.neutralButton(buttonText: String = context.resources.getString(R.string.cancel), crossinline func: () -> Unit = {}) {
    setNeutralButton(buttonText) { _, _ ->  func() }
}
