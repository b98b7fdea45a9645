/*
 * Contract for every check: an id, display text and a category for grouping, plus a suspending run
 * that turns a Context into findings.
 */
package com.b3.integrity.core

import android.content.Context
import org.json.JSONException
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

interface Check {
    val id: String
    val title: String
    val category: CheckCategory
    /** Plain-language explanation shown before the results. */
    val explanation: String
    /** Run the check. */
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        JSONException::class,
    )
    /**
     * Callable only from a coroutine or another suspend function; the declared exceptions may
     * propagate to the caller.
     */
    suspend fun run(context: Context): List<Finding>
}
