package com.selravo.scannerapp.data

import java.io.Serializable

/**
 * Permission outcome with an optional message. Only ticket is a var, so it alone can be
 * reassigned.
 */
data class Permission(
    val title: String,
    val image: String,
    val permitted: Boolean,
    val message: String?,
    var ticket: Ticket?
): Serializable
