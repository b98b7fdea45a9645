/*
 * Drives the Robolectric shadows of the test phone. It installs packages with chosen permissions,
 * signers, installer and launcher entry, writes secure settings, runs a Check against the
 * application context, and exposes chosen root certificates for a while through a registered
 * AndroidCAStore provider. Every function works on the shared application context, so app and
 * secure leave their changes in place for the rest of the test. caStore undoes its own changes
 * when block returns.
 */
package com.b3.integrity

import android.app.Application
import android.content.*
import android.content.pm.*
import android.content.pm.Signature
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.b3.integrity.core.Check
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import platform.AndroidCAStore
import java.io.*
import java.nio.file.Files
import java.security.*
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.*

/** Sets the shadowed phone's state for the scan tests. */
object Phone {
    val ctx: Application get() = ApplicationProvider.getApplicationContext()

    /** Installs [pkg]: [granted] permissions granted, [declared] only requested; a launcher icon if [icon]. */
    fun app(
        pkg: String, granted: List<String> = listOf(), declared: List<String> = listOf(), installer: String? = null,
        icon: Boolean = true, flags: Int = 0, signers: List<ByteArray>? = null, past: List<ByteArray>? = null, apk: String? = null,
    ) {
        val spm = shadowOf(ctx.packageManager)
        spm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags; sourceDir = apk }
            requestedPermissions = (granted + declared).toTypedArray()
            // Flags line up with requestedPermissions by index: granted permissions come first
            // with the GRANTED bit, then declared ones at 0. For example, granted [A,B] and
            // declared [C] give flags [GRANTED, GRANTED, 0].
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED } + IntArray(declared.size)
            // Without signers, signingInfo stays unset. Past signing certificates are attached
            // only when signers are also given.
            if (signers != null) signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
                shadowOf(it).setSignatures(signers.map(::Signature).toTypedArray())
                past?.let { p -> shadowOf(it).setPastSigningCertificates(p.map(::Signature).toTypedArray()) }
            }
        })
        // The installer is passed as both the initiating and the installing package.
        installer?.let { spm.setInstallSourceInfo(pkg, it, it) }
        // The activity gets a MAIN/LAUNCHER filter so launcher queries find it. With icon false
        // the app has no launcher entry.
        if (icon) ComponentName(pkg, "$pkg.Main").let {
            spm.addActivityIfNotPresent(it)
            spm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    fun secure(key: String, value: String) = Settings.Secure.putString(ctx.contentResolver, key, value)

    fun run(check: Check) = runBlocking { check.run(ctx) }

    /** Runs [block] with the phone's trusted credentials (the AndroidCAStore stand-in, as the start
     *  registers it) holding [system] and [user] roots, each written as a PEM file as the phone keeps them. */
    fun <T> caStore(system: List<Certificate>, user: List<Certificate>, block: () -> T): T {
        // One temporary directory per store. Certificate i is written as file "i.0", holding its
        // DER bytes as MIME Base64 between PEM markers.
        val dirs = mapOf("system" to system, "user" to user).mapValues { (_, certs) ->
            Files.createTempDirectory("cacerts").toFile().also { d ->
                certs.forEachIndexed { i, c -> File(d, "$i.0").writeText(
                    "-----BEGIN CERTIFICATE-----\n${Base64.getMimeEncoder().encodeToString(c.encoded)}\n-----END CERTIFICATE-----\n") }
            }
        }
        // The b3.cacerts.system and b3.cacerts.user properties point at the two directories while
        // block runs.
        dirs.forEach { (k, d) -> System.setProperty("b3.cacerts.$k", d.path) }
        Security.addProvider(AndroidCAStore())
        // The finally block removes the provider, clears both properties and deletes the
        // directories even when block throws, so later tests find no leftover store.
        try { return block() } finally {
            Security.removeProvider("AndroidCAStore")
            dirs.forEach { (k, d) -> System.clearProperty("b3.cacerts.$k"); d.deleteRecursively() }
        }
    }

    /** Real root certificates to put on the phone: the JDK's own trusted roots. */
    val roots: List<X509Certificate> by lazy {
        // Aliases are sorted, so take and drop pick the same certificates on every run.
        KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null as CharArray?).let { ks ->
            Collections.list(ks.aliases()).sorted().map { ks.getCertificate(it) as X509Certificate }
        }
    }
}
