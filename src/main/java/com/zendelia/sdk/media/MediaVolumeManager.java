package com.zendelia.sdk.media;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.zendelia.sdk.adview.YocAdView;

/**
 * Controls the device volume for audio and video viewing.
 */
public final class MediaVolumeManager {

    private static MediaVolumeManager instance;
    private final Context context;
    private YocAdView adView;
    private SettingsContentObserver volumeObserver;

    private MediaVolumeManager(final Context context) {
	super();
	this.context = context;
    }

    /**
     * Returns the singleton instance, creating it with the given context if not yet initialized.
     * 
     * @param context The context used by the media volume manager.
     * 
     * @return the singleton instance of the media volume manager.
     */
    public static MediaVolumeManager getInstance(final Context context) {
	if (instance == null) {
	    instance = new MediaVolumeManager(context);
	}
	return instance;
    }

    /**
     * Updates the device volume setting with the value of the specified parameter volume.
     * 
     * @param newVolume Volume as float value between 0.0f and 1.0f.
     */
    public final void setDeviceVolume(final float newVolume) {
	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	int index = (int) (newVolume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

	notifyAdView();
    }

    /**
     * @return the device's current music stream volume as float value between 0.0f and 1.0f.
     */
    public final float getDeviceVolume() {
	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
		/ (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Notify the ad view every time the automatic volume level has changed
     */
    public final void notifyAdView() {
	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

	adView.setVolumeAndFireEvent(index);
    }

    /**
     * Register the ad view to notify it every time the automatic volume level has changed.
     * @param adView the connected adView which can perform volume changes
     */
    public final void registerVolumeChangeListener(final YocAdView adView) {
	this.adView = adView;
	// the observer of an earlier ad view goes, so only one is registered
	if (this.volumeObserver != null) {
	    this.context.getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
	}
	this.volumeObserver = new SettingsContentObserver(new Handler());
	this.context.getApplicationContext().getContentResolver().registerContentObserver(
		Settings.System.getUriFor("volume_music"), true, volumeObserver);
    }

    public class SettingsContentObserver extends ContentObserver {

	public SettingsContentObserver(Handler handler) {
	    super(handler);
	}

	@Override
	public boolean deliverSelfNotifications() {
	    return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
	    super.onChange(selfChange);
	    notifyAdView();
	}
    }
}
