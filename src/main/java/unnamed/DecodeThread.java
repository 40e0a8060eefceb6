/*
 * Runs a Looper on its own thread and creates a DecodeHandler there with the barcode hints built
 * in the constructor. Decode messages sent to that handler are therefore handled off the caller's
 * thread. getHandler blocks on a one-count latch until run has created the handler, so calling it
 * before start() waits until the thread runs.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.zenritor.bigdata.android.app.activity.CaptureActivity;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
public final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	private final Hashtable<DecodeHintType, Object> hints;
	private Handler handler;
	private final CountDownLatch handlerReady;

	public DecodeThread(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet, ResultPointCallback resultPointCallback) {

		this.activity = activity;
		handlerReady = new CountDownLatch(1);

		// POSSIBLE_FORMATS and NEED_RESULT_POINT_CALLBACK are always set; CHARACTER_SET is set
		// only when characterSet is non-null.
		hints = new Hashtable<DecodeHintType, Object>(3);

		// No formats given: decode all known formats
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.addAll(DecodeFormats.ONE_D_FORMATS);
			decodeFormats.addAll(DecodeFormats.TWO_D_FORMATS);
			decodeFormats.addAll(DecodeFormats.EXTRA_FORMATS);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	public Handler getHandler() {
		try {
			// An interrupt ends the wait early, and handler may then still be null.
			handlerReady.await();
		} catch (InterruptedException ie) {
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		// countDown follows the assignment, so a released getHandler sees the handler; Looper.loop
		// then blocks until the looper quits.
		handlerReady.countDown();
		Looper.loop();
	}

}
