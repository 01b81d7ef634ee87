// Stand-in do FirebaseMessaging (FCM). O FCM de verdade precisa do Google Play services e dos
// servidores do Google; aqui o token é um UUID feito uma vez por execução.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Never fails, unlike the real token request.
     */
    val token: Task<String>
        get() = Task(tokenDaExecucao)

    companion object {
        private val tokenDaExecucao = UUID.randomUUID().toString()
        private val instancia = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instancia
    }
}
