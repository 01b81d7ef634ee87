/*
 * Shows a live list of pending machine calls for the client code stored in the "ostomcall"
 * preferences, as stacked text cards. On create it loads the current list over HTTP, then opens a
 * Socket.IO connection whose events add, remove or recolour cards, using each card's machine id as
 * its view tag. New socket calls also trigger a vibration pattern and a repeated sound. A button
 * registers an FCM token with the socket server and stores a flag so the button stays hidden
 * afterwards. On destroy the socket is closed and an exact alarm is set to fire WakeScreenReceiver
 * three minutes later.
 */
package com.example.ostomcall

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import io.socket.client.IO
import io.socket.client.Socket

import java.io.IOException
import java.time.Duration
import java.time.LocalTime
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class ChamadosActivity : AppCompatActivity() {

    /**
     * Assigned only when both stored coordinates parse, so onDestroy must check isInitialized
     * before using it.
     */
    private lateinit var socket: Socket
    private lateinit var containerChamadas: LinearLayout
    /**
     * Base URL shared by the socket connection and the token registration POST in
     * ativarNotificacoesPush.
     */
    private var socketUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chamados)

        LocationHelper.salvarLocalizacaoAtual(this,this)

        // Keeps the display on only while this window is shown, so incoming cards stay visible
        // without touching the device.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        FirebaseApp.initializeApp(this)

        val prefs = getSharedPreferences("ostomcall", MODE_PRIVATE)

        // The runtime notification permission exists only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }

        val btnAtualizar = findViewById<Button>(R.id.btnAtualizar)
        containerChamadas = findViewById(R.id.containerChamadas)
        val codigo = prefs.getString("codigo", "") ?: ""
        val senha = prefs.getString("senha", "NÃO DEFINIDO") ?: ""
        val lat = prefs.getString("lat", null)?.toDoubleOrNull()
        val lng = prefs.getString("lng", null)?.toDoubleOrNull()

        socketUrl = prefs.getString("node_url", null).toString()

        // Every listener, the first load and the socket are set up only when both "lat" and "lng"
        // parse as doubles; otherwise the activity shows an error and finishes.
        if (lat != null && lng != null) {

            btnAtualizar.setOnClickListener {
                Toast.makeText(this@ChamadosActivity, "🔄 Atualizando chamadas...", Toast.LENGTH_SHORT).show()
                carregarChamadasPendentes(codigo, senha)
            }

            val btnAtivarNotificacoes = findViewById<Button>(R.id.btnAtivarNotificacoes)
            btnAtivarNotificacoes.setOnClickListener {
                ativarNotificacoesPush()
            }

            // The flag is written only after the server accepts the token, so a failed
            // registration leaves the button visible to retry.
            val ativado = prefs.getBoolean("push_ativado", false)
            if (ativado) {
                btnAtivarNotificacoes.visibility = Button.GONE
            }

            // Loads the existing calls before the socket connects; cards that arrive later for the
            // same machine id are skipped by the tag check in adicionarCard.
            carregarChamadasPendentes(codigo, senha)

            val opts = IO.Options().apply {
                // Restricts the client to HTTP long-polling instead of letting it upgrade to
                // WebSocket.
                transports = arrayOf("polling")
            }

            socket = IO.socket(socketUrl, opts)

            // Runs on every connect event, so the server is told this client's code each time a
            // connection is made.
            socket.on(Socket.EVENT_CONNECT) {
                socket.emit("registrar-codigo", codigo)
            }

            // Socket callbacks are not on the main thread, so card creation and the alerts are
            // posted to the UI thread; a payload that is not a JSONObject is caught and shown as a
            // toast.
            socket.on("novo-aviso") { args ->
                try {
                    // The payload must hold a "dados" object, the same shape
                    // carregarChamadasPendentes builds; no time is passed, so adicionarCard counts
                    // zero elapsed minutes and colours the card green.
                    val data = args[0] as JSONObject
                    runOnUiThread {
                        adicionarCard(data)
                        vibrar()
                        tocarSomRepetido()
                    }
                } catch (e: Exception) {
                    Log.e("socket.ostom", "❌ Erro ao processar aviso", e)
                    runOnUiThread {
                        Toast.makeText(this, "Erro socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }

            // Removes the card whose tag equals the id string sent by the server.
            socket.on("remover-aviso") { args ->
                val idRemover = args[0] as String
                runOnUiThread {
                    val viewRemover = containerChamadas.findViewWithTag<TextView>(idRemover)
                    containerChamadas.removeView(viewRemover)
                }
            }

            // Turns an existing card amber, the same colour adicionarCard uses for calls five or
            // more minutes old; if no card has that tag nothing changes.
            socket.on("alerta-5min") { args ->
                val data = args[0] as JSONObject
                val idAlerta = data.getString("maquinario_id")
                runOnUiThread {
                    val view = containerChamadas.findViewWithTag<TextView>(idAlerta)
                    view?.setTextColor(0xFFFFC107.toInt())
                }
            }

            socket.connect()

        } else {
            Toast.makeText(this, "Erro: localização do cliente não disponível", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * The request is asynchronous and its callback runs on an OkHttp worker thread, so failures
     * are only logged and cards are added through runOnUiThread.
     */
    private fun carregarChamadasPendentes(codigo: String, senha: String) {
        val url = "https://app.example/tela-avisos/api_listar_chamadas/$codigo/$senha"
        val request = Request.Builder().url(url).get().build()
        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("chamadas.ostom", "❌ Falha de conexão: ${e.message}", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        Log.e("chamadas.ostom", "⚠️ Resposta não-sucedida: ${it.code}")
                        return
                    }

                    val body = it.body?.string()
                    if (body.isNullOrEmpty()) {
                        Log.e("chamadas.ostom", "⚠️ Corpo da resposta vazio")
                        return
                    }

                    try {
                        val jsonArray = JSONArray(body)

                        // The current time is taken once per response so every card in the list is
                        // compared with the same instant; on API 26+ it is a LocalTime, before
                        // that an "HH:mm" string, and adicionarCard branches on that type.
                        val agora = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            LocalTime.now()
                        } else {
                            val cal = Calendar.getInstance()
                            String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                        }

                        runOnUiThread {
                            // Each entry is copied into a fresh "dados" object inside a wrapper so
                            // it matches the socket payload; a missing required field skips only
                            // that entry, and a missing "nome_usuario" gets a default text.
                            for (i in 0 until jsonArray.length()) {
                                try {
                                    val obj = jsonArray.getJSONObject(i)
                                    val dados = JSONObject().apply {
                                        put("maquinario_id", obj.getString("maquinario_id"))
                                        put("nome_maquinario", obj.getString("nome_maquinario"))
                                        put("identificacao", obj.getString("identificacao"))
                                        put("nome_local", obj.getString("nome_local"))
                                        put("hora", obj.getString("hora"))
                                        put("nome_usuario", obj.optString("nome_usuario", "Usuário não informado"))
                                    }

                                    val card = JSONObject().put("dados", dados)
                                    adicionarCard(card, agora)
                                } catch (e: Exception) {
                                    Log.e("chamadas.ostom", "❌ Erro ao processar JSON: ${e.message}", e)
                                }
                            }

                        }
                    } catch (e: Exception) {
                        Log.e("chamadas.ostom", "❌ Erro ao processar JSON: ${e.message}", e)
                    }
                }
            }
        })
    }

    /**
     * Builds one bordered TextView card and inserts it at the top of the container; agora is null
     * for socket events, a LocalTime or an "HH:mm" string for listed calls.
     */
    private fun adicionarCard(data: JSONObject, agora: Any? = null) {
        try {
            val dados = data.getJSONObject("dados")
            val idMaquina = dados.getString("maquinario_id")

            // The machine id doubles as the view tag, which keeps one card per machine and lets
            // the remove and alert events find it.
            if (containerChamadas.findViewWithTag<TextView>(idMaquina) != null) return

            val cor = try {
                val horaStr = dados.getString("hora")
                // Example: hora "14:03" and agora 14:09 give 6 minutes by either branch (849 - 843
                // in the string branch), so the card is amber; at 14:07 it is 4 minutes and green.
                val minutosDecorridos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && agora is LocalTime) {
                    Duration.between(LocalTime.parse(horaStr), agora).toMinutes()
                } else if (agora is String) {
                    // Fallback via string HH:mm
                    val h1 = horaStr.split(":").map { it.toInt() }
                    val h2 = agora.split(":").map { it.toInt() }
                    val t1 = h1[0] * 60 + h1[1]
                    val t2 = h2[0] * 60 + h2[1]
                    (t2 - t1).toLong()
                } else {
                    0L
                }

                if (minutosDecorridos >= 5) 0xFFFFC107.toInt() else Color.GREEN

            } catch (e: Exception) {
                // An unparseable hora, or any other error while computing the colour, leaves the
                // card text white instead of dropping the card.
                Color.WHITE
            }

            val textView = TextView(this).apply {
                tag = idMaquina
                setPadding(24, 24, 24, 24)
                setTextColor(cor)

                val borderDrawable = GradientDrawable().apply {
                    setColor(Color.BLACK) // Fundo preto
                    setStroke(2, Color.WHITE) // Borda branca fina (2px)
                    cornerRadius = 12f // opcional: bordas arredondadas
                }

                background = borderDrawable

                text = """
                ${dados.getString("nome_maquinario")}
                ID: ${dados.getString("identificacao")}
                Local: ${dados.getString("nome_local")}
                Aluno: ${dados.optString("nome_usuario", "Usuário não informado")}
                Hora: ${dados.getString("hora")}
            """.trimIndent()
            }

            // Index 0 puts the newest card first.
            containerChamadas.addView(textView, 0)

        } catch (e: Exception) {
            // Missing fields in "dados" end up here and only produce a toast.
            runOnUiThread {
                Toast.makeText(this@ChamadosActivity, "Erro no card: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On API 31+ the vibrator comes from VibratorManager, earlier from the older service; devices
     * without one return early.
     */
    private fun vibrar() {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }

        if (!vibrator.hasVibrator()) return

        // Plays three pulses starting at 0, 600 and 1300 ms: 200 ms at default strength, then 400
        // ms at amplitude 5 and 600 ms at amplitude 2 on the 1 to 255 scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            Handler(Looper.getMainLooper()).postDelayed({
                vibrator.vibrate(VibrationEffect.createOneShot(400, 5))
            }, 600)
            Handler(Looper.getMainLooper()).postDelayed({
                vibrator.vibrate(VibrationEffect.createOneShot(600, 2))
            }, 1300)
        } else {
            // Before API 26 amplitude cannot be set, so the same timings run at fixed strength.
            @Suppress("DEPRECATION")
            vibrator.vibrate(200)
            Handler(Looper.getMainLooper()).postDelayed({
                @Suppress("DEPRECATION")
                vibrator.vibrate(400)
            }, 600)
            Handler(Looper.getMainLooper()).postDelayed({
                @Suppress("DEPRECATION")
                vibrator.vibrate(600)
            }, 1300)
        }
    }

    /**
     * Plays the sound vezes times in a row: with 6, completions one to five restart playback, and
     * the sixth completion releases the player.
     */
    private fun tocarSomRepetido(vezes: Int = 6) {
        var repeticoes = 0
        val mediaPlayer = MediaPlayer.create(this, R.raw.notificacao)
        // The counter is captured by the listener, so each call of this method keeps its own count
        // and its own player.
        mediaPlayer?.setOnCompletionListener {
            repeticoes++
            if (repeticoes < vezes) {
                mediaPlayer.start()
            } else {
                mediaPlayer.release()
            }
        }
        try {
            mediaPlayer!!.start()
        } catch (e: Exception) {
            Log.e("som.ostom", "❌ Erro ao tocar som: ${e.message}")
        }
    }

    private fun ativarNotificacoesPush() {
        val prefs = getSharedPreferences("ostomcall", MODE_PRIVATE)
        val codigo = prefs.getString("codigo", "") ?: ""
        // Returns early when registration was already done, so a second tap only hides the button.
        val jaAtivado = prefs.getBoolean("push_ativado", false)

        if (jaAtivado) {
            findViewById<Button>(R.id.btnAtivarNotificacoes).visibility = Button.GONE
            return
        }

        // Token retrieval is asynchronous; the JSON body pairs the stored client code with the
        // token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("FCM.ostom", "❌ Falha ao obter token", task.exception)
                Toast.makeText(this, "Erro ao obter token FCM", Toast.LENGTH_SHORT).show()
                return@addOnCompleteListener
            }

            val token = task.result
            val json = JSONObject().apply {
                put("cliente_id", codigo)
                put("token", token)
            }

            val requestBody = json.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$socketUrl/registrar-token")
                .post(requestBody)
                .build()

            // The OkHttp callback runs off the main thread, so toasts, the preference write and
            // the button change are posted to the UI thread.
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        Toast.makeText(this@ChamadosActivity, "Erro ao enviar token", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread {
                        if (response.isSuccessful) {
                            prefs.edit().putBoolean("push_ativado", true).apply()
                            Toast.makeText(this@ChamadosActivity, "Notificações ativadas!", Toast.LENGTH_SHORT).show()
                            findViewById<Button>(R.id.btnAtivarNotificacoes).visibility = Button.GONE
                        } else {
                            Toast.makeText(this@ChamadosActivity, "Erro ao ativar notificações", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // off() with no arguments drops every listener registered in onCreate after the
        // disconnect.
        if (::socket.isInitialized) socket.disconnect().off()

        val intent = Intent(this, WakeScreenReceiver::class.java)
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new alarm replaces the previous one instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            101,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 3 * 60 * 1000 = 180000 ms after the activity is destroyed.
        val triggerTime = System.currentTimeMillis() + 3 * 60 * 1000 // 3 minutos

        // From API 23 the alarm may fire while the device is idle; RTC_WAKEUP wakes the device at
        // that wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        }
    }
}
