/*
 * Looks up a drawable id by field name via reflection; unknown names throw NoSuchFieldException.
 */
package com.selravo.scannerapp.extensions

import com.selravo.scannerapp.R

fun String.toDrawableResId(): Int {
    val field = R.drawable::class.java.getDeclaredField(this)
    return field.getInt(field)
}
