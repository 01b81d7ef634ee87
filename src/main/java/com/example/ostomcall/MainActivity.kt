/*
 * Login screen that posts a code and password as JSON to a remote endpoint and opens
 * ChamadosActivity when the server accepts them. On creation it first records the current
 * location. Then, if a code and password are already saved in the ostomcall preferences, it tries
 * them without user input. verificarLoginRemoto runs the request on an OkHttp background thread
 * and reports back on the UI thread through a success or an error callback. On success it saves
 * the credentials together with the latitude, longitude and node_url from the reply.
 * mostrarCarregando and esconderCarregando wrap each request, with the button disabled in between.
 */
package com.example.ostomcall

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var edtCodigo: EditText
    private lateinit var edtSenha: EditText
    private lateinit var btnEntrar: Button
    private lateinit var progressBar: ProgressBar
    /**
     * Makes sure ChamadosActivity is started and this activity finished only once, even if both
     * the automatic attempt and a button press succeed.
     */
    private var loginJaProcessado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        edtCodigo = findViewById(R.id.edtCodigo)
        edtSenha = findViewById(R.id.edtSenha)
        btnEntrar = findViewById(R.id.btnEntrar)
        progressBar = findViewById(R.id.progressBar)
        // If permission is missing, this only triggers the permission request and saves nothing
        // before the saved-login check runs.
        LocationHelper.salvarLocalizacaoAtual(this, this)


        // Verifica se já existe login salvo
        val prefs = getSharedPreferences("ostomcall", MODE_PRIVATE)
        val codigoSalvo = prefs.getString("codigo", null)
        val senhaSalva = prefs.getString("senha", null)

        // The automatic attempt runs only when both saved values are non-empty. If it fails, the
        // spinner is hidden and no message is shown, which leaves the form for manual entry.
        if (!codigoSalvo.isNullOrEmpty() && !senhaSalva.isNullOrEmpty()) {
            mostrarCarregando()
            verificarLoginRemoto(codigoSalvo, senhaSalva, {
                esconderCarregando()
                if (loginJaProcessado) return@verificarLoginRemoto
                loginJaProcessado = true
                startActivity(Intent(this, ChamadosActivity::class.java))
                finish()
            }, { erro ->
                esconderCarregando()
            })
        }

        // Evento de clique
        btnEntrar.setOnClickListener {
            // Both fields are trimmed, so input made only of spaces counts as empty and gets the
            // toast.
            val codigo = edtCodigo.text.toString().trim()
            val senha = edtSenha.text.toString().trim()

            if (codigo.isEmpty() || senha.isEmpty()) {
                Toast.makeText(this, "Preencha os dois campos", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            mostrarCarregando()
            verificarLoginRemoto(codigo, senha, {
                esconderCarregando()
                if (loginJaProcessado) return@verificarLoginRemoto
                loginJaProcessado = true
                startActivity(Intent(this, ChamadosActivity::class.java))
                finish()
            }, { erro ->
                esconderCarregando()
                Toast.makeText(this, erro, Toast.LENGTH_SHORT).show()
            })
        }
    }

    /**
     * Reports exactly one outcome. onSuccess runs only for an HTTP 2xx reply whose body parses to
     * JSON with sucesso set to true. Every other case calls onError with a message.
     */
    private fun verificarLoginRemoto(codigo: String, senha: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val client = OkHttpClient()
        val json = JSONObject().apply {
            put("codigo", codigo)
            put("senha", senha)
        }

        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("https://app-server.example/tela-avisos/login_mobile")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connection errors and timeouts arrive here on an OkHttp thread, so the callback
                // is posted to the UI thread.
                runOnUiThread { onError("Falha de conexão com o servidor") }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body has been read; body.string() can be
                // consumed only once.
                response.use {
                    val bodyResp = it.body?.string()
                    if (it.isSuccessful && bodyResp != null) {
                        // A body that is not valid JSON becomes an empty object. optBoolean then
                        // yields false, and the error path reports Erro desconhecido.
                        val resp = try { JSONObject(bodyResp) } catch (e: Exception) { JSONObject() }
                        if (resp.optBoolean("sucesso", false)) {
                            // Salva também lat/lng e node_url
                            getSharedPreferences("ostomcall", MODE_PRIVATE).edit()
                                .putString("codigo", codigo)
                                .putString("senha", senha)
                                .putString("lat", resp.optString("latitude"))
                                .putString("lng", resp.optString("longitude"))
                                .putString("node_url", resp.optString("node_url"))
                                .apply()

                            // The preference writes are queued with apply before onSuccess is
                            // posted, so they are already pending when the next screen starts.
                            runOnUiThread { onSuccess() }
                        } else {
                            val erro = resp.optString("erro", "Erro desconhecido")
                            runOnUiThread { onError(erro) }
                        }
                    } else {
                        // Covers a non-2xx status or a missing body; for example, a 500 reply
                        // shows Erro do servidor: 500.
                        runOnUiThread { onError("Erro do servidor: ${it.code}") }
                    }
                }
            }
        })
    }

    private fun mostrarCarregando() {
        progressBar.visibility = View.VISIBLE
        btnEntrar.isEnabled = false
    }

    private fun esconderCarregando() {
        progressBar.visibility = View.GONE
        btnEntrar.isEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
