/*
 * Builds a platform Tag whose tag service is a dynamic proxy that forwards to invoke, so the app's
 * Ndef calls read and replace the held message. The Tag's extras are filled once from the message
 * given at construction. Later writes change only what ndefRead returns, and tests read them back
 * through message.
 */
package com.selravo.scannerapp

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * The host's part of an NFC tag: an NDEF tag whose service reads and writes [message].
 * Robolectric's mock tags can't read or write NDEF.
 */
class FakeTag(var message: NdefMessage?) : InvocationHandler {

    /**
     * The tech list holds only NDEF, and its one extras bundle claims a read-write type 2 tag with
     * room for 1024 bytes. The apply that follows marks NDEF as already connected, so the app's
     * calls reach the proxy.
     */
    val tag: Tag = Tag(byteArrayOf(1), intArrayOf(TagTechnology.NDEF), arrayOf(Bundle().apply {
        putParcelable(Ndef.EXTRA_NDEF_MSG, message)
        putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024)
        putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
        putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
    }), 1, 0L, Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java), this) as INfcTag)
        .apply { setConnectedTechnology(TagTechnology.NDEF) }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? = when (method.name) {
        "ndefRead" -> message
        "ndefWrite" -> {
            // The message is the second argument of ndefWrite, and returning 0 reports success.
            message = args!![1] as NdefMessage
            0
        }
        "isNdef", "isPresent", "isTagUpToDate", "ndefIsWritable" -> true
        else -> when (method.returnType) {
            Int::class.javaPrimitiveType -> 0
            Boolean::class.javaPrimitiveType -> false
            else -> null
        }
    }
}
