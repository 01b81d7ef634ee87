/*
 * Covers screen behavior with no successful server exchange: login form validation,
 * ChamadosActivity closing when the client location is empty, and the wake-up alarm it schedules
 * when destroyed. abrirChamadosSemLocalizacao commits empty lat and lng strings and builds the
 * screen. It returns the controller so a test can destroy the screen.
 */
package com.example.ostomcall

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TelasTest {

    private val app = RuntimeEnvironment.getApplication()

    // Como o login deixa as preferências quando o servidor não dá a localização do cliente
    private fun abrirChamadosSemLocalizacao() = app.getSharedPreferences("ostomcall", Context.MODE_PRIVATE).edit()
        .putString("codigo", "1001").putString("lat", "").putString("lng", "").putString("node_url", "http://127.0.0.1:3000")
        .commit().let { Robolectric.buildActivity(ChamadosActivity::class.java).setup() }

    @Test
    fun loginComCampoVazioPedePreenchimento() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        activity.findViewById<EditText>(R.id.edtCodigo).setText("1001")
        activity.findViewById<Button>(R.id.btnEntrar).performClick()
        assertEquals("Preencha os dois campos", ShadowToast.getTextOfLatestToast())
        // Validation happens before any request: the progress bar never shows and the login screen
        // stays open.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun chamadosSemLocalizacaoDoClienteFecha() {
        val activity = abrirChamadosSemLocalizacao().get()
        assertEquals("Erro: localização do cliente não disponível", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // Keep-screen-on and the notification permission request are expected even though the
        // screen closes at once.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun fecharChamadosAgendaAlarmeQueAcordaATela() {
        val controle = abrirChamadosSemLocalizacao()
        val antes = System.currentTimeMillis()
        controle.destroy()

        val alarme = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarme.type)
        // The window of 179 to 181 seconds around three minutes allows for the time spent between
        // antes and the scheduling.
        assertTrue(alarme.triggerAtTime - antes in 179_000L..181_000L)

        // Fires the PendingIntent directly; idling the main looper delivers it, so the wake lock
        // and toast can be checked.
        alarme.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🔔 Tela reativada"))
    }
}
