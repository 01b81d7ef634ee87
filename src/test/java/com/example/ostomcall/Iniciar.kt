/*
 * Starts the app from its launch intent and polls every 100 ms until the time runs out. On each
 * pass it prints what changed on the current screen and types the login once if codigo was given.
 * It then follows any explicit activity the screen started. Text is diffed by View instance, so
 * the shown map is cleared whenever a new activity opens.
 */
package com.example.ostomcall

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Início do OstomCall sob o Robolectric, o host aqui (não há aparelho): faz só a parte do aparelho e do
 * usuário (permissões, GPS, som, digitar o login e tocar em Entrar, abrir a tela que o app pede) e mostra
 * o que cada tela exibe. Roda com: mvn test -Dtest=Iniciar [-Dcodigo=… -Dsenha=…] [-Dsegundos=…]
 */
@RunWith(RobolectricTestRunner::class)
class Iniciar {

    private fun abrir(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component!!.className) as Class<Activity>
        println("== ${classe.simpleName}")
        return Robolectric.buildActivity(classe, intent).setup().get()
    }

    // Texto de cada view de texto visível, na ordem da tela
    private fun textos(view: View, saida: MutableMap<View, String> = LinkedHashMap()): Map<View, String> {
        // An invisible view is skipped with its whole subtree, so children of a GONE layout are
        // never printed.
        if (view.visibility != View.VISIBLE) return saida
        if (view is TextView) {
            // Applies the view's transformation, so a password field prints its masked form rather
            // than the typed text.
            val texto = view.transformationMethod?.getTransformation(view.text, view) ?: view.text
            saida[view] = if (view.hint != null) "${view.hint}: $texto" else "$texto"
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) textos(view.getChildAt(i), saida)
        return saida
    }

    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.5505; longitude = -46.6333 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
        // Gives every media source a 1000 ms duration and no preparation delay, so sound can be
        // prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        var tela = abrir(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var mostrado = mapOf<View, String>()
        var toasts = 0
        // Without -Dcodigo there is nothing to type, so the loop never fills the form.
        var digitado = System.getProperty("codigo") == null
        // -Dsegundos sets the run length, 60 by default: 1000 * 60 gives a 60,000 ms window.
        val fim = System.currentTimeMillis() + 1000 * (System.getProperty("segundos") ?: "60").toLong()
        while (System.currentTimeMillis() < fim) {
            val agora = textos(tela.window.decorView)
            // "+" lines are views whose text is new or changed; "-" lines are views gone since the
            // last pass, shown by their first line only.
            agora.filter { mostrado[it.key] != it.value }.forEach { println("+ ${it.value.replace("\n", "\n  ")}") }
            mostrado.filterKeys { it !in agora }.forEach { println("- ${it.value.lines().first()}") }
            mostrado = agora
            ShadowToast.shownToastCount().let { if (it > toasts) println("(toast) ${ShadowToast.getTextOfLatestToast()}"); toasts = it }

            if (!digitado && tela is MainActivity) {
                digitado = true
                tela.findViewById<EditText>(R.id.edtCodigo).setText(System.getProperty("codigo"))
                tela.findViewById<EditText>(R.id.edtSenha).setText(System.getProperty("senha"))
                tela.findViewById<Button>(R.id.btnEntrar).performClick()
            }
            // nextStartedActivity consumes the intent, so each start is followed once, and
            // implicit intents are ignored.
            shadowOf(tela).nextStartedActivity?.takeIf { it.component != null }?.let {
                tela = abrir(it)
                mostrado = emptyMap()
            }
            // Real sleep lets network threads progress; then the looper clock is advanced 100 ms
            // so delayed posts come due.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
