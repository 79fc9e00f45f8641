package com.zendelia.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

public class OrientationPropertyHandler
{
	/**
	 * A non-null reference to the manager whose activity orientation is controlled.
	 */
	private final YocAdManager adManager;

	/**
	 * The "allowOrientationChange" value, which determines if an orientation change is allowed to take effect.
	 */
	private boolean orientationChangeAllowed;

	/**
	 * The "forceOrientation" value, which determines if the orientation must be unchangeable and fixed.
	 */
	private String forceOrientation;

	/**
	 * Our (former) orientation value.
	 */
	private int originalOrientation;

	/**
	 * Whether the changes should be directly applied or the process is started by mraid values.
	 */
	private boolean directlyApplyChanges;


	public OrientationPropertyHandler(final YocAdManager adManager)
	{
		this.adManager = adManager;

		this.resetDefaults();
	}


	public void refresh()
	{
		this.resetDefaults();
	}

	private void resetDefaults()
	{
		this.forceOrientation = "none";
		this.orientationChangeAllowed = true;
		this.originalOrientation = -999;

		this.directlyApplyChanges = false;
	}


	/**
	 * Sets the MRAID-based value properties of allowOrientationChange and forceOrientation.
	 *
	 * @param orientationChangeAllowed If orientation change is allowed.
	 * @param forceOrientation Forces a specific orientation; must not be null.
	 */
	public void setOrientationProperties(final boolean orientationChangeAllowed, final String forceOrientation)
	{
		this.orientationChangeAllowed = orientationChangeAllowed;
		this.forceOrientation = forceOrientation;

		if(this.directlyApplyChanges) this.applyScreenOrientation();
	}

	/**
	 * This method decides if an orientation change should directly apply changes regarding changes in the orientation property values or not.
	 * @param directlyApplyChanges If <b>true</b> then immediate effect will take place when changing values for forced orientation.
	 */
	public void setDirectlyApplyChanges(final boolean directlyApplyChanges)
	{
		this.directlyApplyChanges = directlyApplyChanges;
	}

	/**
	 * We force the screen to orientate according to the values rendered by the MRAID orientation setting.
	 * If no orientation is forced and orientation changes are not allowed, the orientation the device
	 * is currently held in is locked.
	 */
	@SuppressWarnings("deprecation")
	public void applyScreenOrientation()
	{
		// we do not have anything to do if rotation is possible and fixed orientation is not set
		if(this.orientationChangeAllowed && this.forceOrientation.equals("none")) return;

		final Activity activity = (Activity)this.adManager.context;

		// cache the old orientation, if this caching has not been done already
		if(this.originalOrientation == -999) this.originalOrientation = activity.getRequestedOrientation();

		// fixed orientation: portrait
		if(this.forceOrientation.equals("portrait")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		// fixed orientation: landscape
		else if(this.forceOrientation.equals("landscape")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		}

		// at this point, we lock the orientation the device is currently held in
		final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		// safely fetch the height/width values
		final DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int orientation;
		boolean needsFlip;

		// true if the natural orientation of the device is portrait
		if((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && dm.heightPixels > dm.widthPixels
				||
			(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && dm.heightPixels < dm.widthPixels
		){
			needsFlip = true;
		} else needsFlip = false;

		switch(rotation) {
			// device held in its natural orientation
			case Surface.ROTATION_0:
				orientation =
						needsFlip ?
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;

			// device rotated by 90 degrees
			case Surface.ROTATION_90:
				orientation =
						needsFlip ?
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;

			// device held upside down
			case Surface.ROTATION_180:
				orientation =
						needsFlip ?
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;

			// device rotated by 270 degrees
			case Surface.ROTATION_270:
				orientation =
						needsFlip ?
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;

			// unknown rotation values leave the orientation unspecified
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
		}

		// overwrite the orientation of this activity accordingly
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * Reset former rotation of an ad view.
	 */
	public void resetScreenOrientation()
	{
		if(this.originalOrientation == -999) return;

		final Activity activity = (Activity)this.adManager.context;
		activity.setRequestedOrientation(this.originalOrientation);
	}

}
