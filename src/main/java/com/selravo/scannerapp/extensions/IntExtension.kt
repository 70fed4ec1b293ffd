/*
 * Scales a dp value by the screen density to give pixels.
 */
package com.selravo.scannerapp.extensions

import android.content.Context

fun Int.dpToPixel(context: Context): Float {
    // At density 2.0, 8 dp gives 16.0 pixels.
    return this * context.resources.displayMetrics.density
}
