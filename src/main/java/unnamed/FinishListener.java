/*
 * Every path, whether a dialog click, a dialog cancel or a direct run, goes through run, which
 * finishes the activity passed in at construction.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

// In case of errors and such, finish the given activity.
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable {

	private final Activity activityToFinish;

	public FinishListener(Activity activityToFinish) {
		this.activityToFinish = activityToFinish;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		run();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		run();
	}

	@Override
	public void run() {
		activityToFinish.finish();
	}

}
