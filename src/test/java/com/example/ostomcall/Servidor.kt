package com.example.ostomcall

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

// Ajudas dos testes que falam com o substituto dos servidores (stubs/servidor.js)
object Servidor {

    // Gatilho das chamadas: o papel dos botões das máquinas
    fun disparar(caminho: String, json: String) {
        // Fixed to port 3000, the same stub server the default node_url points to.
        val conexao = URL("http://127.0.0.1:3000/$caminho").openConnection() as HttpURLConnection
        conexao.requestMethod = "POST"
        conexao.doOutput = true
        conexao.setRequestProperty("Content-Type", "application/json")
        conexao.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request; any status other than 200 fails the test.
        check(conexao.responseCode == 200) { "gatilho recusado: ${conexao.responseCode}" }
    }

    // Roda o looper principal até a condição valer (rede e socket respondem em outras threads)
    fun esperar(condicao: () -> Boolean) {
        // Waits at most 15 seconds before failing.
        val limite = System.currentTimeMillis() + 15_000
        while (!condicao()) {
            check(System.currentTimeMillis() < limite) { "tempo esgotado" }
            Thread.sleep(50)
            // Runs what other threads posted to the main looper so their results reach the views.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
