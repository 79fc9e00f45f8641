package com.zendelia.sdk.connection;

import java.util.ArrayList;

/**
 * This class controls the amount of http-connections.
 * All tasks are pushed to a queue and are then processed one after another
 * up to a certain number.
 *
 */
public class ConnectionManager {
	public final static int MAX_CONNECTIONS = 10;

	private static ConnectionManager instance;
	private final ArrayList<Runnable> runningTasks = new ArrayList<Runnable>();
	private final ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	
	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}
	public synchronized void push(final Runnable task) {
		pendingTasks.add(task);
		if (runningTasks.size() < MAX_CONNECTIONS)
			processQueue();
	}
	public synchronized void markTaskCompleted(final Runnable task) {
		runningTasks.remove(task);
		processQueue();
	}
	private synchronized void processQueue() {
		if (!pendingTasks.isEmpty()) {
			Runnable task = pendingTasks.get(0);
			pendingTasks.remove(0);
			runningTasks.add(task);
			Thread thread = new Thread(task);
			thread.start();
		}
	}
}
