/*
 * Username and password pair, made Serializable so Java serialization can write it.
 */
package com.selravo.scannerapp.data

import java.io.Serializable

data class LoginData(
    val username: String,
    val password: String
): Serializable
