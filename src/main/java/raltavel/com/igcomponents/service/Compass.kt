/*
 * Turns accelerometer and magnetometer events into a compass heading pushed to a single settable
 * listener. After start(), each event smooths its own sensor's reading into gravity or
 * geomagnetic. Once both have arrived, every later event builds a rotation matrix from the pair
 * and reports its azimuth.
 */
package raltavel.com.igcomponents.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Azimuth in degrees (0..360, clockwise from magnetic north) from the accelerometer and the
 * magnetic field sensor, both low-pass filtered.
 */
class Compass(context: Context) : SensorEventListener {

    interface CompassListener {
        fun onNewAzimuth(azimuth: Float)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var listener: CompassListener? = null
    /**
     * Both stay null until their sensor's first event, and onSensorChanged reports nothing until
     * both are set.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    fun setListener(listener: CompassListener?) {
        this.listener = listener
    }

    fun start() {
        // Dropping any earlier registration first lets start() be called again without a stop() in
        // between.
        sensorManager.unregisterListener(this)
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    // The first reading is taken as is, later ones move it 3% of the way.
    private fun lowPass(values: FloatArray, last: FloatArray?): FloatArray {
        // The first reading is cloned so that the in-place smoothing below writes into this
        // class's own array, not into the event's.
        if (last == null) return values.clone()
        // Only the three axes are smoothed. For example, last 10 and reading 20 give 0.97·10 +
        // 0.03·20 = 10.3.
        for (i in 0..2) last[i] = 0.97f * last[i] + 0.03f * values[i]
        return last
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = lowPass(event.values, gravity)
        else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic = lowPass(event.values, geomagnetic)
        val g = gravity ?: return
        val m = geomagnetic ?: return
        val r = FloatArray(9)
        // getRotationMatrix returns false when the two vectors give no usable matrix, and then
        // this event reports nothing.
        if (SensorManager.getRotationMatrix(r, null, g, m)) {
            val orientation = FloatArray(3)
            SensorManager.getOrientation(r, orientation)
            // getOrientation gives radians from -π to π. Adding 360 and taking the remainder maps
            // -90° to 270 and leaves 45° at 45.
            val azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
            listener?.onNewAzimuth(azimuth)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
