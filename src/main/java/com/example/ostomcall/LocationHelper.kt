/*
 * Checks the device's position against a target and stores the last known position in shared
 * preferences. Both functions get the location service and need fine location permission. When
 * permission is missing they ask the activity for it and return at once without waiting for the
 * answer, so on that pass the caller gets false or nothing is saved. The position is the last
 * cached GPS fix, falling back to the network provider, and no fresh fix is requested.
 */
package com.example.ostomcall

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.app.ActivityCompat

object LocationHelper {

    /**
     * Calls callback once per call, on the calling thread before returning, with true only when
     * the cached position is within 1000 metres of the target. It passes false when permission is
     * missing or no position is cached.
     */
    fun verificarLocalizacao(
        activity: Activity,
        context: Context,
        destinoLat: Double,
        destinoLng: Double,
        callback: (Boolean) -> Unit
    ) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Verifica permissões
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                201
            )
            callback(false)
            return
        }

        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        if (location != null) {
            val results = FloatArray(1)
            // distanceBetween writes the distance in metres into results[0]. For example, a
            // position 800 m away gives true, 1200 m gives false, and exactly 1000 m still passes.
            Location.distanceBetween(
                location.latitude, location.longitude,
                destinoLat, destinoLng,
                results
            )
            val distanciaMetros = results[0]
            callback(distanciaMetros <= 1000) // 1 km
        } else {
            callback(false)
        }
    }

    /**
     * Writes the coordinates as strings under ult_lat and ult_lng in the ostomcall preferences. If
     * no position is cached, nothing is written and earlier values stay.
     */
    fun salvarLocalizacaoAtual(context: Context, activity: Activity) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                999
            )
            return
        }

        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        location?.let {
            context.getSharedPreferences("ostomcall", Context.MODE_PRIVATE)
                .edit()
                .putString("ult_lat", it.latitude.toString())
                .putString("ult_lng", it.longitude.toString())
                .apply()
        }
    }

}
