/*
 * Wraps SensorManager for the accelerometer. registerListener starts events at UI rate and
 * unRegisterListener stops them; each event is reduced to a tilt code and passed to the listener
 * set with setOnSensorListener. The caller must pair register and unregister so that events stop
 * when they are not wanted.
 */
package com.ov.omniwificam.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the accelerometer into a steering wheel for a landscape screen: 0 level, 1 tilted left,
 * 2 tilted right, reported on every sensor event.
 */
public class ASensorListener implements SensorEventListener {
	// m/s^2 of gravity along the screen's horizontal axis that counts as a tilt
	private static final float TILT = 3.0f;

	public interface onSensorListener {
		void onResponse(int orientation);
	}

	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private onSensorListener listener;

	public ASensorListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on a device that has no accelerometer.
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void registerListener() {
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void unRegisterListener() {
		sensorManager.unregisterListener(this);
	}

	public void setOnSensorListener(onSensorListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events that arrive before a listener is set are dropped.
		if (listener == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		// In landscape the device's y axis runs along the screen's width.
		float y = event.values[1];
		int orientation = 0;
		// Example: y = -4.2 is below -3 and reports 1, while y = 2.5 lies within ±3 and reports 0.
		// Both limits are exclusive, so exactly 3.0 counts as level.
		if (y < -TILT)
			orientation = 1;
		else if (y > TILT)
			orientation = 2;
		listener.onResponse(orientation);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
