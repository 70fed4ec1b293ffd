/*
 * Starts an activity of the reified type T, letting the caller fill in the Intent through a lambda
 * before launch.
 */
package com.selravo.scannerapp.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T: Activity> Context.openActivity(func: Intent.() -> Unit) {
    val intent = Intent(this,T::class.java)
    intent.func()
    this.startActivity(intent)
}

/**
 * Needs an Activity receiver so requestCode returns in onActivityResult; func defaults to leaving
 * the Intent unchanged.
 */
inline fun <reified T: Activity> Activity.openActivityForResult(requestCode: Int, func: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.func()
    this.startActivityForResult(intent, requestCode)
}
