// Stand-in do FirebaseApp (Firebase). O Firebase de verdade precisa do Google Play services,
// que não existe aqui; só o que o app chama.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        /**
         * Always returns an app; the real one can return null.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = FirebaseApp()
    }
}
