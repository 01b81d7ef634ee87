/*
 * Drives ChamadosActivity under Robolectric against the local test server. Each test commits the
 * preferences a login would leave, fires call events with disparar, then pumps the main looper
 * with esperar until the list settles. Cards are the TextView children of containerChamadas. Each
 * card is identified by its tag, the maquinario_id, and checked for order, text color and text.
 */
package com.example.ostomcall

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.example.ostomcall.Servidor.disparar
import com.example.ostomcall.Servidor.esperar
import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChamadosTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ostomcall", Context.MODE_PRIVATE)
    /**
     * ARGB color expected on a recent call; ambar is what the tests expect once hora lies minutes
     * back.
     */
    private val verde = 0xFF00FF00.toInt()
    private val ambar = 0xFFFFC107.toInt()

    // Abre a tela como o login a deixa: código, senha, localização do cliente e node_url
    private fun controle(codigo: String, senha: String, nodeUrl: String): ActivityController<ChamadosActivity> {
        // commit() writes synchronously, so the values are on disk before setup() runs onCreate,
        // which reads them.
        prefs.edit().putString("codigo", codigo).putString("senha", senha).putString("lat", "-23.55")
            .putString("lng", "-46.63").putString("node_url", nodeUrl).commit()
        return Robolectric.buildActivity(ChamadosActivity::class.java).setup()
    }

    private fun abrir(codigo: String, senha: String, nodeUrl: String = "http://127.0.0.1:3000") = controle(codigo, senha, nodeUrl).get()

    private fun cards(activity: ChamadosActivity): List<TextView> {
        val container = activity.findViewById<LinearLayout>(R.id.containerChamadas)
        // Casts every child, so any non-TextView in the container would throw ClassCastException
        // here.
        return (0 until container.childCount).map { container.getChildAt(it) as TextView }
    }

    /**
     * putOpt skips a null hora, so a call made without a time leaves the key out of the JSON.
     */
    private fun chamado(codigo: String, id: String, hora: String? = null) = disparar("chamado", JSONObject()
        .put("codigo", codigo).put("maquinario_id", id).put("nome_maquinario", "Máquina $id").put("identificacao", "M-$id")
        .put("nome_local", "Sala 2").put("nome_usuario", "Ana").putOpt("hora", hora).toString())

    /**
     * Yields HH:mm for some minutes ago: at 14:07:33, horaHa(10) gives "13:57", and LocalTime
     * wraps past midnight, so at 00:03 it gives "23:53".
     */
    private fun horaHa(minutos: Long) = LocalTime.now().minusMinutes(minutos).toString().substring(0, 5)

    @Test
    fun listaPendentesComMaisNovaNoTopoECorPorIdade() {
        chamado("1002", "antiga", horaHa(10))
        chamado("1002", "nova")
        // This event lacks the name, local and user fields, and the wait for exactly two cards
        // shows it is expected to be dropped.
        disparar("chamado", """{"codigo": "1002", "maquinario_id": "incompleta"}""")
        val activity = abrir("1002", "norte456")
        esperar { cards(activity).size == 2 }
        // Newest first: "nova", sent last with no hora, sits above the call dated ten minutes
        // back.
        assertEquals(listOf("nova", "antiga"), cards(activity).map { it.tag })
        assertEquals(listOf(verde, ambar), cards(activity).map { it.currentTextColor })
        assertTrue(cards(activity)[1].text.startsWith("Máquina antiga\nID: M-antiga\nLocal: Sala 2\nAluno: Ana"))
    }

    @Test
    fun atualizarRecarregaSemDuplicar() {
        chamado("1003", "primeira")
        // Nothing answers on port 1 at node_url, yet both cards are still expected to load.
        val activity = abrir("1003", "sul789", nodeUrl = "http://127.0.0.1:1")
        esperar { cards(activity).size == 1 }
        chamado("1003", "segunda")
        activity.findViewById<Button>(R.id.btnAtualizar).performClick()
        assertEquals("🔄 Atualizando chamadas...", ShadowToast.getTextOfLatestToast())
        // Waits for at least two cards but then asserts exactly two, so a reload that appended
        // "primeira" again fails here.
        esperar { cards(activity).size >= 2 }
        assertEquals(listOf("segunda", "primeira"), cards(activity).map { it.tag })
    }

    @Test
    fun chamadasAoVivoPeloSocket() {
        val activity = abrir("1004", "leste321")
        val vibrador = shadowOf(activity.getSystemService(VibratorManager::class.java).defaultVibrator as Vibrator)
        // Repete o chamado até o socket estar registrado: o card que vem da lista de pendentes não vibra
        esperar { chamado("1004", "ao-vivo"); vibrador.isVibrating }
        // The loop may have sent "ao-vivo" several times, yet only one card for it is allowed.
        assertEquals("ao-vivo", cards(activity).single().tag)

        disparar("fim-chamado", """{"codigo": "1004", "maquinario_id": "ao-vivo"}""")
        esperar { cards(activity).isEmpty() }

        esperar { chamado("1004", "atrasada", horaHa(6)); cards(activity).isNotEmpty() }
        // The card may first show verde; this waits until the call dated six minutes back is shown
        // in ambar.
        esperar { cards(activity).single().currentTextColor == ambar }
    }

    @Test
    fun recriarATelaDesligaOSocketAntigo() {
        val controle = controle("1001", "ostom123", "http://127.0.0.1:3000")
        val antiga = controle.get()
        esperar { chamado("1001", "antes"); cards(antiga).isNotEmpty() }
        val nova = controle.recreate().get()
        esperar { chamado("1001", "depois"); cards(nova).any { it.tag == "depois" } }
        // Gives the old screen half a second of real time plus an idle looper, so a late "depois"
        // reaching it would show up below.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("antes"), cards(antiga).map { it.tag })
    }

    @Test
    fun ativarNotificacoesEnviaToken() {
        val activity = abrir("1005", "oeste654")
        activity.findViewById<Button>(R.id.btnAtivarNotificacoes).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Notificações ativadas!" }
        assertTrue(prefs.getBoolean("push_ativado", false))
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnAtivarNotificacoes).visibility)
        // A fresh screen for the same login also starts with the button hidden once push_ativado
        // is stored.
        assertEquals(View.GONE, abrir("1005", "oeste654").findViewById<Button>(R.id.btnAtivarNotificacoes).visibility)
    }

    @Test
    fun ativarNotificacoesRecusadoOuSemServidor() {
        abrir("9999", "x").findViewById<Button>(R.id.btnAtivarNotificacoes).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Erro ao ativar notificações" }
        // A valid login with node_url on port 1 fails at the token step instead.
        abrir("1005", "oeste654", nodeUrl = "http://127.0.0.1:1").findViewById<Button>(R.id.btnAtivarNotificacoes).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Erro ao enviar token" }
        assertFalse(prefs.getBoolean("push_ativado", false))
    }
}
