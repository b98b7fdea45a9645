package com.b3.integrity.deep

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the pairing code typed into the notification's `RemoteInput`
 * action and runs the pairing in the background.
 */
class PairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a code result nothing is paired.
        val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(AdbPairing.KEY_CODE)?.toString() ?: return
        // goAsync keeps the broadcast alive past onReceive. finish() runs in finally, so it is
        // released even if pairing throws.
        val pending = goAsync()
        Thread {
            try { AdbPairing.pair(context.applicationContext, code) }
            finally { pending.finish() }
        }.start()
    }
}
