/*
 * Turns the screen on at full brightness when a broadcast arrives, then shows a long toast saying
 * the screen was woken. The wake lock has a 10 second timeout and is released only when that
 * expires.
 */
package com.example.ostomcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.widget.Toast

class WakeScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("wake.ostom", "📢 Alarme recebido — tentando acordar a tela")

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or
                    PowerManager.FULL_WAKE_LOCK,
            "ostomcall::wake"
        )
        wakeLock.acquire(10_000L)

        // Only the wording differs between API 23 and later and older releases.
        val toastMsg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            "🔔 Tela reativada automaticamente para melhor funcionamento das notificações."
        } else {
            "🔔 Tela reativada automaticamente para funcionar as notificações."
        }
        Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show()
    }
}
