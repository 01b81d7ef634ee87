/*
 * Exercises the login in MainActivity against the local test server. A test types codigo and
 * senha, taps Entrar and waits with esperar for either a toast or the start of ChamadosActivity. A
 * successful login is expected to store the login and client data in the preferences and to finish
 * the login screen. A saved login is expected to be tried on its own when the screen opens.
 */
package com.example.ostomcall

import android.content.Context
import android.widget.Button
import android.widget.EditText
import com.example.ostomcall.Servidor.disparar
import com.example.ostomcall.Servidor.esperar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ostomcall", Context.MODE_PRIVATE)

    private fun entrar(activity: MainActivity, codigo: String, senha: String) {
        activity.findViewById<EditText>(R.id.edtCodigo).setText(codigo)
        activity.findViewById<EditText>(R.id.edtSenha).setText(senha)
        activity.findViewById<Button>(R.id.btnEntrar).performClick()
    }

    private fun esperarChamados(activity: MainActivity) {
        // Polls until the started intent targets ChamadosActivity; the login screen must also have
        // finished itself.
        esperar { shadowOf(activity).nextStartedActivity?.component?.className == ChamadosActivity::class.java.name }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginDigitadoAbreChamadosESalvaCliente() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        entrar(activity, "1001", "ostom123")
        esperarChamados(activity)
        assertEquals("1001", prefs.getString("codigo", null))
        // No GPS fix is set in this test, yet the client coordinates and node_url are expected as
        // these exact strings after login.
        assertEquals("-23.5505", prefs.getString("lat", null))
        assertEquals("-46.6333", prefs.getString("lng", null))
        assertEquals("http://127.0.0.1:3000", prefs.getString("node_url", null))
    }

    @Test
    fun senhaErradaMostraErroDoServidor() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        entrar(activity, "1001", "errada")
        esperar { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Código ou senha inválidos", ShadowToast.getTextOfLatestToast())
        // A refused login must not store codigo.
        assertEquals(null, prefs.getString("codigo", null))
    }

    @Test
    fun respostaQueNaoEJsonMostraErro() {
        // Switches the local server so the login reply is not JSON; the finally block switches it
        // back so later tests are unaffected.
        disparar("proxy", """{"ativo": true}""")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            entrar(activity, "1001", "ostom123")
            esperar { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Erro desconhecido", ShadowToast.getTextOfLatestToast())
            // Entrar must be enabled again after the failure so the user can retry.
            assertTrue(activity.findViewById<Button>(R.id.btnEntrar).isEnabled)
        } finally {
            disparar("proxy", """{"ativo": false}""")
        }
    }

    @Test
    fun loginSalvoEntraSozinho() {
        prefs.edit().putString("codigo", "1001").putString("senha", "ostom123").commit()
        esperarChamados(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @Test
    fun loginSalvoRecusadoDeixaOFormularioFuncionar() {
        prefs.edit().putString("codigo", "1001").putString("senha", "antiga").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The refused saved login must re-enable Entrar before the form is used.
        esperar { activity.findViewById<Button>(R.id.btnEntrar).isEnabled }
        entrar(activity, "1001", "ostom123")
        esperarChamados(activity)
        // The new password replaces the refused one in the preferences.
        assertEquals("ostom123", prefs.getString("senha", null))
    }
}
