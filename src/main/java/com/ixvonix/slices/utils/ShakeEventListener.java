/*
 * Detects a shake from accelerometer readings: onSensorChanged counts strong movements that follow
 * each other closely and calls the registered OnShakeListener once three of them arrive within 400
 * ms, then resets its counters. The timing fields and the last counted readings carry state from
 * one sensor callback to the next. start registers this object with the SensorManager and stop
 * removes it. setOnShakeListener must be called before readings arrive, because onShake is called
 * without a null check.
 */
package com.ixvonix.slices.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeEventListener implements  SensorEventListener {
	public interface OnShakeListener {
		public void onShake();
	} 

	private SensorManager mSensorManager;
	private OnShakeListener mShakeListener;
	
	
	private static final int MIN_FORCE = 10;

	private static final int MIN_DIRECTION_CHANGE = 3;

	private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200;

	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;


	private long mFirstDirectionChangeTime = 0;
	private long mLastDirectionChangeTime;
	private int mDirectionChangeCount = 0;


	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;

	public ShakeEventListener(SensorManager sensorManager) {
		mSensorManager = sensorManager;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent se) {

		if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];

			// Compares the sum of the three axes with the sum from the last counted reading, so
			// movement that shifts values between axes while keeping the same sum is not seen.
			float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);

			if (totalMovement > MIN_FORCE) {

				long now = System.currentTimeMillis();

				if (mFirstDirectionChangeTime == 0) {
					mFirstDirectionChangeTime = now;
					mLastDirectionChangeTime = now;
				}

				// The first strong reading sets both times to now, so its gap is 0 and it counts
				// as change 1. Example: readings at 0, 100 and 250 ms give counts 1, 2 and 3 with
				// a 250 ms total, and the shake fires.
				long lastChangeWasAgo = now - mLastDirectionChangeTime;
				if (lastChangeWasAgo < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) {

					mLastDirectionChangeTime = now;
					mDirectionChangeCount++;

					lastX = x;
					lastY = y;
					lastZ = z;
					

					// check if the user has shake the phone far enough an in
					// the given time period
					if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {

						long totalDuration = now - mFirstDirectionChangeTime;
						// Once 400 ms have passed, nothing fires and nothing is reset here, so a
						// shake can only fire again after a gap of 200 ms or more clears the
						// counters.
						if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
							mShakeListener.onShake();
							resetShakeParameters();
						}
					}

				} else {
					resetShakeParameters();
				}
			}

		}
	}

	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void start() {
		// can be safely called on a null accelerometer
		
		boolean sensorSupported = mSensorManager.registerListener(
				this,
				mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI);
		if (!sensorSupported) {
			mSensorManager.unregisterListener(this);
		}
		
	}

	public void stop() {
		mSensorManager.unregisterListener(this);

	}
	
}
