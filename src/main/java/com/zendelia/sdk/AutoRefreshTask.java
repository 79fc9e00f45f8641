package com.zendelia.sdk;

/**
 * Task used when an auto refresh interval is set. The task regularly triggers the
 * ad process, so that a new advertisement is requested.
 */
public class AutoRefreshTask implements Runnable {

	/**
	 * Interval between two ad refresh requests, in seconds.
	 */
	private int refreshInterval = 8;

	/**
	 * A non-null reference to the manager instance that is bound to this refresh task.
	 */
	private final YocAdManager adManager;

	AutoRefreshTask(final YocAdManager adManager, final int interval) {
		this.adManager = adManager;
		this.refreshInterval = interval;
	}

	@Override
	public void run() {
		if(this.adManager.lastAdLoaded) this.adManager.scheduleRefresh();

		// prepare the next auto refresh with this task
		this.adManager.autoRefreshHandler.postDelayed(this, 1000 * this.refreshInterval);
	}

}
