// Stand-in da Task do Google Play services, em que o FirebaseMessaging entrega o token:
// já vem concluída, e o listener é chamado na hora.
package com.google.android.gms.tasks

class Task<T>(val result: T, val exception: Exception? = null) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        // Runs at once on the caller's thread; Play services runs it later on the main thread.
        listener(this)
        return this
    }
}
