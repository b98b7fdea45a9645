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
import java.io.*
import java.security.*
import java.security.cert.Certificate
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
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED } + IntArray(declared.size)
            if (signers != null) signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
                shadowOf(it).setSignatures(signers.map(::Signature).toTypedArray())
                past?.let { p -> shadowOf(it).setPastSigningCertificates(p.map(::Signature).toTypedArray()) }
            }
        })
        installer?.let { spm.setInstallSourceInfo(pkg, it, it) }
        if (icon) ComponentName(pkg, "$pkg.Main").let {
            spm.addActivityIfNotPresent(it)
            spm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    fun secure(key: String, value: String) = Settings.Secure.putString(ctx.contentResolver, key, value)

    fun run(check: Check) = runBlocking { check.run(ctx) }

    /** Runs [block] with the platform's AndroidCAStore key store (Robolectric has none) listing [aliases]. */
    fun <T> caStore(vararg aliases: String, block: () -> T): T {
        val p = object : Provider("TestCAStore", "1", "AndroidCAStore") {
            init { putService(object : Service(this, "KeyStore", "AndroidCAStore", "CaSpi", null, null) {
                override fun newInstance(x: Any?): Any = CaSpi(aliases.toList())
            }) }
        }
        Security.addProvider(p)
        try { return block() } finally { Security.removeProvider(p.name) }
    }
}

/** Lists aliases only: no certificate bodies, so the check names each by its alias. */
private class CaSpi(val x: List<String>) : KeyStoreSpi() {
    override fun engineAliases() = Collections.enumeration(x)
    override fun engineContainsAlias(a: String) = a in x
    override fun engineIsCertificateEntry(a: String) = a in x
    override fun engineSize() = x.size
    override fun engineLoad(s: InputStream?, p: CharArray?) {}
    override fun engineGetCertificate(a: String): Certificate? = null
    override fun engineGetKey(a: String, p: CharArray?): Key? = null
    override fun engineGetCertificateChain(a: String): Array<Certificate>? = null
    override fun engineGetCreationDate(a: String): Date? = null
    override fun engineIsKeyEntry(a: String) = false
    override fun engineGetCertificateAlias(c: Certificate): String? = null
    override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) = TODO()
    override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = TODO()
    override fun engineSetCertificateEntry(a: String, c: Certificate) = TODO()
    override fun engineDeleteEntry(a: String) = TODO()
    override fun engineStore(s: OutputStream?, p: CharArray?) = TODO()
}
