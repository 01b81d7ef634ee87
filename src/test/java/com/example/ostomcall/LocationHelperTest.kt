/*
 * Checks LocationHelper through MainActivity, with the GPS last known location set on the shadowed
 * LocationManager. Opening the login is expected to save ult_lat and ult_lng only when fine
 * location is granted. verificarLocalizacao reports through its callback whether the device is
 * near a given point. The answer is expected synchronously, since results are asserted right after
 * each call.
 */
package com.example.ostomcall

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHelperTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ostomcall", Context.MODE_PRIVATE)

    private fun fixarGps(lat: Double, lng: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
        })
    }

    @Test
    fun abrirLoginSalvaUltimaLocalizacao() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fixarGps(-23.55, -46.63)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Coordinates are stored as strings, matching the fix set before setup.
        assertEquals("-23.55", prefs.getString("ult_lat", null))
        assertEquals("-46.63", prefs.getString("ult_lng", null))
    }

    @Test
    fun semPermissaoPedeENaoSalva() {
        fixarGps(-23.55, -46.63)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pedido = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions.single())
        assertNull(prefs.getString("ult_lat", null))

        var resposta: Boolean? = null
        LocationHelper.verificarLocalizacao(activity, activity, -23.55, -46.63) { resposta = it }
        assertEquals(false, resposta)
        // A refused check requests the permission again, this time with request code 201.
        assertEquals(201, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun verificarLocalizacaoAte1Km() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val respostas = mutableListOf<Boolean>()
        // No GPS fix exists yet, so the first answer is expected to be false.
        LocationHelper.verificarLocalizacao(activity, activity, -23.55, -46.63) { respostas += it }
        fixarGps(-23.55, -46.63)
        // 0.005° of latitude is about 0.56 km (0.005 × 111.2 km), inside the 1 km limit.
        LocationHelper.verificarLocalizacao(activity, activity, -23.555, -46.63) { respostas += it }
        // 0.02° of latitude is about 2.2 km, outside the limit.
        LocationHelper.verificarLocalizacao(activity, activity, -23.57, -46.63) { respostas += it }
        assertEquals(listOf(false, true, false), respostas)
    }
}
