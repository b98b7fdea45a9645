package com.b3.integrity.deep

import android.content.Context
import android.os.Build
import android.sun.misc.BASE64Encoder
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateExtensions
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.KeyIdentifier
import android.sun.security.x509.PrivateKeyUsageExtension
import android.sun.security.x509.SubjectKeyIdentifierExtension
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo

import io.github.muntashirakon.adb.AbsAdbConnectionManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Singleton ADB client that connects to the device itself over TLS and runs shell commands.
 *
 * Its RSA key and self-signed certificate are created once and stored in the app's files
 * directory, so the same identity is used on every start.
 */
class AdbLink private constructor(context: Context) : AbsAdbConnectionManager() {

    private val key: PrivateKey
    private val cert: Certificate

    init {
        setApi(Build.VERSION.SDK_INT)
        setTimeout(15L, TimeUnit.SECONDS)

        val priv = File(context.filesDir, "adb/private.key")
        val pem = File(context.filesDir, "adb/cert.pem")
        // Both files must exist to reuse the identity; if either is missing, a new key pair and
        // certificate are made and both files are written again.
        if (priv.exists() && pem.exists()) {
            // Reuse the persisted key and certificate.
            key = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(priv.readBytes()))
            // cert.pem holds the PEM text written in the other branch, which the X.509 factory
            // parses.
            cert = FileInputStream(pem).use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        } else {
            val kp = KeyPairGenerator.getInstance("RSA")
                .apply { initialize(2048, SecureRandom()) }.generateKeyPair()
            key = kp.private
            cert = selfSigned(kp.public, kp.private)
            // The adb directory does not exist on first start, and writeBytes would fail without
            // it.
            priv.parentFile?.mkdirs()
            // The encoded form of an RSA private key is PKCS#8, which matches the
            // PKCS8EncodedKeySpec used when reading it back.
            priv.writeBytes(key.encoded)
            FileOutputStream(pem).use { out ->
                out.write("-----BEGIN CERTIFICATE-----\n".toByteArray())
                BASE64Encoder().encode(cert.encoded, out)
                out.write("\n-----END CERTIFICATE-----".toByteArray())
            }
        }
    }

    override fun getPrivateKey(): PrivateKey = key
    override fun getCertificate(): Certificate = cert
    override fun getDeviceName(): String = "B3 Integrity"

    /** Run one shell command and pass each output line to [onLine]. Reading stops at the end of
     *  the stream or at a unique end marker echoed after the command. */
    fun shell(command: String, onLine: (String) -> Unit) {
        // nanoTime makes the marker differ on each call, so ordinary command output is unlikely to
        // match it.
        val sentinel = "__b3_end_${System.nanoTime()}__"
        // The extra echo ends a last output line that lacks a newline, so the marker always starts
        // its own line; the empty line it leaves is not output, so empty lines are not passed on.
        openStream("shell:($command); echo; echo $sentinel").use { s ->
            val reader = s.openInputStream().bufferedReader(Charsets.ISO_8859_1)
            while (true) {
                val raw = reader.readLine() ?: break
                // trim drops a trailing carriage return or spaces around the marker.
                if (raw.trim() == sentinel) break
                if (raw.isNotEmpty()) onLine(raw)
            }
        }
    }

    /** Self-signed SHA-512/RSA certificate for the given key pair, valid for ten years. */
    private fun selfSigned(pub: PublicKey, priv: PrivateKey): Certificate {
        val owner = X500Name("CN=B3 Integrity")
        val from = Date()
        val to = Date(System.currentTimeMillis() + TEN_YEARS_MS)
        val ext = CertificateExtensions().apply {
            set("SubjectKeyIdentifier", SubjectKeyIdentifierExtension(KeyIdentifier(pub).identifier))
            set("PrivateKeyUsage", PrivateKeyUsageExtension(from, to))
        }
        val info = X509CertInfo().apply {
            set("version", CertificateVersion(2))
            set("serialNumber", CertificateSerialNumber(Random().nextInt() and 0x7fffffff))
            set("algorithmID", CertificateAlgorithmId(AlgorithmId.get("SHA512withRSA")))
            set("subject", CertificateSubjectName(owner))
            set("key", CertificateX509Key(pub))
            set("validity", CertificateValidity(from, to))
            set("issuer", CertificateIssuerName(owner))
            set("extensions", ext)
        }
        return X509CertImpl(info).apply { sign(priv, "SHA512withRSA") }
    }

    companion object {
        /**
         * 10 × 365 days = 315,360,000,000 ms, with leap days ignored.
         */
        private const val TEN_YEARS_MS = 10L * 365 * 24 * 60 * 60 * 1000

        @Volatile private var instance: AdbLink? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside stops two threads from both building one.
         */
        fun get(context: Context): AdbLink = instance ?: synchronized(this) {
            // The application context is kept so the singleton does not hold an Activity.
            instance ?: AdbLink(context.applicationContext).also { instance = it }
        }
    }
}
