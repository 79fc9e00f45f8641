package com.zendelia.sdk.adview;

import android.graphics.Rect;
import android.view.View;

import com.zendelia.sdk.util.YocLog;

/** A thread polling the onscreen state of an ad.
 *
 */
public class ViewableStateThread extends Thread {
	// The view containing the ad.
	private final View view;
	private final ViewableChangeListener listener;
	/**
	 * Read and written only by the polling loop once the thread runs.
	 */
	private boolean viewable;

	private volatile boolean stopped;

	public ViewableStateThread(View view, ViewableChangeListener listener, boolean initialState) {
		this.view = view;
		this.viewable = initialState;
		this.listener = listener;
	}

	/**
	 * Signal the thread to be stopped. This will finish the next loop of run()
	 */
	public void setStopped() {
		stopped = true;
	}

	@Override
	public synchronized void start() {
		// Resetting the flag here means a setStopped call made before start has no effect.
		stopped = false;
		super.start();
	}

	@Override
	public void interrupt() {
		super.interrupt();
		YocLog.d("ViewableStateThread", "interrupt()");
	}

	@Override
	public void run() {
		Rect area = new Rect();
		// Polls every 100 ms. The listener fires only when visibility changes, and it runs on this
		// background thread.
		while (!isInterrupted() && !stopped) {
			try {
				boolean onscreen = view.getGlobalVisibleRect(area);

				if (onscreen != viewable) {
					YocLog.d("ViewableStateThread", "state changed!");
					viewable = onscreen;
					listener.onViewableChange(viewable);
				}
			} catch (RuntimeException e) {
				// Any RuntimeException ends polling without notifying the listener.
				YocLog.e("ViewableStateThread", "RuntimeException in ViewableStateThread.run(): " + e.getMessage());
				break;
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {
				YocLog.e("ViewableStateThread", "InterruptedException in ViewableStateThread.run(): " + e.getMessage());
				// The interrupt flag is cleared by the exception, so stop here
				return;
			}
		}
	}

	public interface ViewableChangeListener {
		public void onViewableChange(boolean viewable);
	}
}
