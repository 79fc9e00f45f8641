package com.zendelia.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Singleton that provides device orientation feedback to the SDK, receiving data from the
 * accelerometer and magnetic field sensors.
 */
public class DeviceOrientationManager implements SensorEventListener {

	/**
	 * Singleton instance.
	 */
	private static DeviceOrientationManager instance;

	/**
	 * Context through which the system services are retrieved.
	 */
	private final Context context;

	/**
	 * Device-provided sensor manager, for feedback on the position of the device.
	 */
	private final SensorManager sensorManager;

	/**
	 * Callback reference, through which new orientation status update data is received.
	 */
	private Callback callback = null;

	/**
	 * Vector of accelerometer input.
	 */
	private float[] accelerometerValues;

	/**
	 * Vector of magnetic field input.
	 */
	private float[] magneticValues;

	/**
	 * Azimuth of the device in degrees, computed from the accelerometer and magnetic field sensors.
	 */
	private float azimuth;

	/**
	 * Retrieves the current instance of the singleton, initializing it if this is the first
	 * call to this static method.
	 * @param context Context from which to retrieve lower-level services.
	 * @return The singleton instance.
	 */
	public static DeviceOrientationManager getInstance(final Context context) {
		if(instance == null) instance = new DeviceOrientationManager(context);
		return instance;
	}

	/**
	 * Initialization of class fields and retrieval of the sensor manager.
	 * @param context Base context of the application.
	 */
	private DeviceOrientationManager(final Context context) {
		// retrieve global system service (sensors manager)
		this.context = context;
		this.sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);

		// Initialize the float[] arrays with their definite space
		this.accelerometerValues = new float[3];
		this.magneticValues = new float[3];
	}

	/**
	 * Sets the reference to the data reception callback.
	 * @param cb The callback to be registered.
	 */
	public void setCallback(final Callback cb) {
		this.callback = cb;
	}

	/**
	 * Starts listening to sensors marked as interesting.
	 * Registers this instance as listener for both the accelerometer and the magnetic field sensor.
	 */
	public void startListening() {
		this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Stops listening to sensors.
	 * We stop the sensor listener.
	 */
	public void stopListening() {
		this.sensorManager.unregisterListener(this);
	}

	/**
	 * Receives sensor events from the device.
	 * By default, we do not know which sensor send events, so we have to check with event.sensor.getType().
	 * Then we register the Accelerometer values or Magnetic values and finally get azimuth, roll and pitch
	 * values from SensorManager.getOrientation(m, values) method.
	 */
	@Override
	public void onSensorChanged(final SensorEvent event) {
		// create temporary resources for reading sensor values
		final float[] values = new float[3];
		final float[] m = new float[16];
		final float[] r = new float[16];

		// switch to sensor type to interpret it accordingly
		switch(event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				this.accelerometerValues = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				this.magneticValues = event.values.clone();
				break;
			default:
				break;
		}

		// only perform the azimuth, roll and pitch calculation if both the accelerometer and magnetic sensors values are set (i.e. have been read)
		final boolean ok = this.accelerometerValues != null && this.magneticValues != null && SensorManager.getRotationMatrix(m, r, this.accelerometerValues, this.magneticValues);
		if(ok) {
			SensorManager.getOrientation(m, values);
			this.azimuth = (float)Math.toDegrees(values[0]);
			final float pitch = values[1];
			final float roll = values[2];

			if(this.azimuth < 0.0f) this.azimuth += 360.0f;

			// calculate final roll and pitch, according to the current display rotation
			final WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();

			// switch to the current display rotation
			switch(display.getRotation()) {
				// rotation of 90 degrees
				case Surface.ROTATION_90:
					this.callback.onOrientationChanged(this.azimuth, -1 * roll, -1 * pitch);
					break;
				// rotation of 180 degrees
				case Surface.ROTATION_180:
					this.callback.onOrientationChanged(this.azimuth, pitch, -1 * roll);
					break;
				// no rotation
				case Surface.ROTATION_0:
					this.callback.onOrientationChanged(this.azimuth, -1 * pitch, roll);
					break;
				// default may be rotation of 270 degrees
				default:
					this.callback.onOrientationChanged(this.azimuth, roll, pitch);
					break;
			}
		}
	}

	/**
	 * Method triggered on sensor-accuracy changes.
	 */
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		return;
	}

	/**
	 * Callback to manage sensor data.
	 */
	public interface Callback {

		/**
		 * Handler for new orientation data.
		 * @param azimuth The new azimuth of the device.
		 * @param pitch The new pitch of the device.
		 * @param roll The new roll of the device.
		 */
		public void onOrientationChanged(final float azimuth, final float pitch, final float roll);

	}

}
