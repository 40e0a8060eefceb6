/*
 * Each decode message carries a preview frame as obj and its width and height as arg1 and arg2.
 * The handler crops the frame through the shared CameraManager, binarises it and runs the
 * multi-format reader. It then posts decode_succeeded with the Result, or decode_failed, to the
 * activity's handler. A quit message ends the loop of the thread this handler runs on.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.CaptureActivity;

import java.util.Hashtable;

/**
 * Runs on the DecodeThread: decodes one preview frame per R.id.decode message and reports the
 * result to the activity's handler.
 */
final class DecodeHandler extends Handler {

	private final CaptureActivity activity;
	private final MultiFormatReader multiFormatReader;

	DecodeHandler(CaptureActivity activity, Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader = new MultiFormatReader();
		// The hints are set once here, and decodeWithState reuses them for every frame.
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.id.quit) {
			// myLooper is the looper of the thread handling this message; quitting it discards
			// messages still queued.
			Looper.myLooper().quit();
		}
	}

	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(CameraManager.get().buildLuminanceSource(data, width, height)));
		try {
			rawResult = multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// nothing found in this frame
		} finally {
			// The reader is reset after every attempt, whether or not it found a code.
			multiFormatReader.reset();
		}
		// A frame with no code still sends a message, so the activity knows when to ask for the
		// next frame.
		if (rawResult != null) {
			Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult).sendToTarget();
		} else {
			Message.obtain(activity.getHandler(), R.id.decode_failed).sendToTarget();
		}
	}
}
