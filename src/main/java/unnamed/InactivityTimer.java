/*
 * Keeps at most one pending FinishListener task on a single daemon scheduler thread. Each
 * onActivity call cancels the previous task and schedules a new one INACTIVITY_DELAY_SECONDS
 * ahead, so every call restarts the countdown. shutdown cancels the pending task and stops the
 * scheduler, after which the executor rejects new schedules, so onActivity belongs before it.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finishes the activity after five minutes without a scan. It is armed when created.
 */
public final class InactivityTimer {

	private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

	private final ScheduledExecutorService inactivityTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable);
			// A daemon thread, so a pending countdown does not keep the process alive.
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Activity activity;
	private ScheduledFuture<?> inactivityFuture;

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	public void onActivity() {
		cancel();
		inactivityFuture = inactivityTimer.schedule(new FinishListener(activity), INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
	}

	public void shutdown() {
		cancel();
		inactivityTimer.shutdown();
	}

	private void cancel() {
		if (inactivityFuture != null) {
			// cancel(true) also interrupts the task if it has already started running.
			inactivityFuture.cancel(true);
			inactivityFuture = null;
		}
	}
}
