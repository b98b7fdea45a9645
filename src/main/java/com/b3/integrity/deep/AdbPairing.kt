/*
 * Runs the one-time pairing with the device's own adb daemon, sharing its progress through the
 * single process-wide [state] flow. askForCode posts a notification with an inline reply box and
 * sets AwaitingCode; the typed text goes to PairingReceiver. pair finds the pairing port by DNS-SD
 * unless one is given, calls AdbLink.pair on loopback, stores a success flag that wasPaired reads,
 * and replaces the prompt with a result notification. pair blocks its calling thread through
 * discovery and the pairing call.
 */
package com.b3.integrity.deep

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.b3.integrity.R
import com.b3.integrity.core.t

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-side state machine for the one-time "Wireless debugging" pairing that unlocks the `adb` tier.
 *
 * Flow:
 *  the user opens Wireless debugging,
 *  taps "Pair device with pairing code", then uses the notification we posted,
 *  types the 6-digit code,
 *  B3 discovers the pairing port via mDNS and calls [AdbLink.pair].
 */
object AdbPairing {
    /**
     * Observers see Idle until askForCode, then AwaitingCode, Working during pair, and finally
     * Paired or Failed, which carries the exception message or, if that is null, the exception's
     * simple class name.
     */
    sealed interface State {
        data object Idle : State
        data object AwaitingCode : State
        data object Working : State
        data object Paired : State
        data class Failed(val reason: String) : State
    }

    private const val CHANNEL = "adb_pairing"
    /**
     * The prompt and the result notification share this id, so the result replaces the prompt
     * instead of adding a second entry.
     */
    private const val NOTIFICATION_ID = 41
    /**
     * Key under which the RemoteInput reply text arrives in the broadcast intent.
     */
    const val KEY_CODE = "code"
    private const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"

    val state = MutableStateFlow<State>(State.Idle)

    /**
     * The flag is only ever set to true, by a successful pair; nothing here clears it.
     */
    fun wasPaired(context: Context): Boolean =
        context.getSharedPreferences("b3_prefs", Context.MODE_PRIVATE).getBoolean("paired", false)

    /**
     * Post the "Type your code" notification, set the state to AwaitingCode.
     * The typed code is delivered to PairingReceiver.
     */
    fun askForCode(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java).apply {
            createNotificationChannel(
                NotificationChannel(CHANNEL, t("Deep scan pairing", "Gilios patikros susiejimas"), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // FLAG_MUTABLE lets the system add the typed reply to the intent; with request code 0 and
        // FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent.
        val replyIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, PairingReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val remoteInput = RemoteInput.Builder(KEY_CODE)
            .setLabel(t("6-digit code", "6 skaitmenų kodas")).build()
        val action = Notification.Action.Builder(
            null,
            t("Enter pairing code", "Įvesti susiejimo kodą"),
            replyIntent,
        ).addRemoteInput(remoteInput).build()

        // The prompt removes itself after 10 * 60_000 = 600,000 ms, or ten minutes.
        nm.notify(
            NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(t("B3 Integrity: pairing", "B3 Integrity: susiejimas"))
                .setContentText(
                    t(
                        "In Wireless debugging tap “Pair device with pairing code”, then type the code here.",
                        "Belaidžio derinimo lange bakstelėkite „Susieti įrenginį naudojant susiejimo kodą“ ir įveskite kodą čia.",
                    )
                )
                .setStyle(Notification.BigTextStyle())
                .setTimeoutAfter(10 * 60_000L)
                .addAction(action)
                .build(),
        )
        state.value = State.AwaitingCode
    }

    /** Pairs with the given code; the pairing port is discovered when [port] is not given. */
    fun pair(context: Context, code: String, port: Int? = null) {
        state.value = State.Working
        // Any exception here becomes Failed: the error() when no port is found and the check()
        // when the code is refused.
        val result = runCatching {
            // With no port given, discovery may wait up to 8,000 ms before this returns null and
            // error() is raised.
            val pairingPort = port ?: discoverPort(context, timeoutMs = 8_000)
                ?: error(t("Pairing dialog not found. Is “Pair device with pairing code” open?", "Susiejimo langas nerastas. Ar atidarytas „Susieti įrenginį naudojant susiejimo kodą“?"))
            // Trimming drops stray spaces around the typed code, so " 123456 " is sent as
            // "123456"; a false result becomes an IllegalStateException with the refusal text.
            check(AdbLink.get(context).pair("127.0.0.1", pairingPort, code.trim())) {
                t("The phone refused the code.", "Telefonas atmetė kodą.")
            }
        }.onSuccess {
            // apply() saves the flag in the background, and the state moves to Paired without
            // waiting for the write.
            context.getSharedPreferences("b3_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("paired", true).apply()
            state.value = State.Paired
        }.onFailure { e ->
            state.value = State.Failed(e.message ?: e.javaClass.simpleName)
        }

        // Confirmation notification so the user can go back to the app.
        context.getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(if (result.isSuccess) t("Paired. Return to B3 Integrity.", "Susieta. Grįžkite į B3 Integrity.") else t("Pairing failed", "Susieti nepavyko"))
                .setContentText(result.exceptionOrNull()?.message)
                .setAutoCancel(true)
                .setTimeoutAfter(20_000L)
                .build(),
        )
    }

    /** Find our own pairing service via mDNS/NSD. Reads the port out of the resolved info. */
    private fun discoverPort(context: Context, timeoutMs: Long): Int? {
        val nsd = context.getSystemService(NsdManager::class.java)
        // Stays -1 until a service resolves, and the takeIf below turns that into null.
        val found = AtomicInteger(-1)
        val haveIt = CountDownLatch(1)
        val listener = object : NsdManager.DiscoveryListener {
            // Releases the latch at once so a failed start does not wait out the full timeout.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { haveIt.countDown() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                    // The first resolved service sets the port and ends the wait.
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        found.set(resolved.port)
                        haveIt.countDown()
                    }
                })
            }
        }
        nsd.discoverServices(PAIRING_SERVICE, NsdManager.PROTOCOL_DNS_SD, listener)
        haveIt.await(timeoutMs, TimeUnit.MILLISECONDS)
        // stopServiceDiscovery throws if the listener is not registered, for example after a
        // failed start, so the error is ignored.
        runCatching { nsd.stopServiceDiscovery(listener) }
        return found.get().takeIf { it > 0 }
    }
}
