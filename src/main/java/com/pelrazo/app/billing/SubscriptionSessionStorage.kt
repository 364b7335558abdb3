/*
 * Abstracts saving PurchaseStoredState through read, write and clear. read declares no checked
 * exceptions, so its result is the only outcome a Java caller has to handle, while write and clear
 * do declare exceptions.
 */
package com.pelrazo.app.billing

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

interface SubscriptionSessionStorage {
    fun read(): PurchaseStoredState?

    /**
     * The listed exceptions cover I/O, keystore loading and key recovery, cipher and padding
     * setup, block and padding failures, and JSON encoding. Java callers must catch or declare
     * them.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    fun write(state: PurchaseStoredState)

    /**
     * clear declares only IOException.
     */
    @Throws(IOException::class)
    fun clear()
}
