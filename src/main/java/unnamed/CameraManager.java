/*
 * Keeps one camera for the whole process. init creates the instance from the screen size, and
 * openDriver opens the camera and picks a preview size. startPreview and stopPreview switch the
 * preview on and off, and closeDriver releases the camera. Frame and focus requests are one-shot:
 * each stores a handler, and the matching callback posts one message to it and then clears it, so
 * callers must ask again for every frame or focus round. stopPreview drops any pending handler.
 * buildLuminanceSource crops a frame to the centred scan square, rotating it first when the screen
 * is taller than wide.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the camera, runs its preview and hands single preview frames and auto-focus results to
 * handlers. In portrait the preview is shown turned by 90 degrees and frames are turned to match.
 */
public final class CameraManager {

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	/**
	 * Set once by init; get returns null until init has run.
	 */
	private static CameraManager cameraManager;

	/**
	 * Pixel size from the display metrics at construction; it drives the preview size choice, the
	 * portrait test and the scan square.
	 */
	private final Point screenResolution;
	/**
	 * Chosen preview size, sent with each frame as arg1 and arg2 so the decoder knows the buffer's
	 * dimensions.
	 */
	private final Point previewSize = new Point();
	private Camera camera;
	private Rect framingRect;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, previewSize.x, previewSize.y, data).sendToTarget();
				// Clearing the handler makes the request one-shot: later frames are dropped until
				// requestPreviewFrame stores a handler again.
				previewHandler = null;
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// The delay spaces focus rounds AUTO_FOCUS_INTERVAL_MS apart; the success flag
				// travels boxed in obj.
				autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		// If the camera is already open, openDriver only re-attaches the surface holder.
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null when the device has no back-facing camera.
			if (camera == null) {
				throw new IOException("no camera");
			}
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = findPreviewSize(parameters);
			previewSize.set(size.width, size.height);
			parameters.setPreviewSize(size.width, size.height);
			camera.setParameters(parameters);
			// Only the on-screen image is turned; frame buffers stay in sensor orientation, which
			// buildLuminanceSource handles.
			if (isPortrait()) {
				camera.setDisplayOrientation(90);
			}
		}
		camera.setPreviewDisplay(holder);
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Unregistering the one-shot callback first leaves no frame callback pending once the
			// preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message (what, width, height, data).
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * When focusing ends, message goes to handler after AUTO_FOCUS_INTERVAL_MS.
	 */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				// fixed-focus camera
				autoFocusHandler = null;
			}
		}
	}

	public void turnOnLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void turnOffLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * The scan square in screen coordinates, centred on the screen.
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			// The side is five eighths of the shorter screen side; e.g. 1080x1920 gives side 675,
			// left 202, top 622. The result is cached because the screen size never changes in
			// this object.
			int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
			int left = (screenResolution.x - side) / 2;
			int top = (screenResolution.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * The part of a preview frame under the scan square, turned upright in portrait.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		if (isPortrait()) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Only the width*height luminance bytes are copied, turned clockwise: pixel
					// (x, y) lands at row x, column height-1-y of a buffer that is height wide.
					// E.g. with 4x2 input, (0,0) goes to index 1 and (3,1) to index 6.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			data = rotated;
			int tmp = width;
			width = height;
			height = tmp;
		}
		Rect frame = getFramingRect();
		// Scales the screen-space square to frame pixels with truncating division. E.g. screen
		// 1080x1920 and a 1280x720 frame rotated to 720x1280 give left 134, right 584, top 414,
		// bottom 864, a 450x450 crop.
		int left = frame.left * width / screenResolution.x;
		int right = frame.right * width / screenResolution.x;
		int top = frame.top * height / screenResolution.y;
		int bottom = frame.bottom * height / screenResolution.y;
		// The final false leaves the crop unmirrored.
		return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
	}

	private boolean isPortrait() {
		// A square screen counts as landscape.
		return screenResolution.x < screenResolution.y;
	}

	private void setFlashMode(String mode) {
		// Does nothing while the camera is closed; the flash mode is applied by reading, changing
		// and writing back the parameters.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	/**
	 * The supported preview size closest to the screen, both taken long side first.
	 */
	private Camera.Size findPreviewSize(Camera.Parameters parameters) {
		int longSide = Math.max(screenResolution.x, screenResolution.y);
		int shortSide = Math.min(screenResolution.x, screenResolution.y);
		// The current preview size is kept only when no supported sizes are listed.
		Camera.Size best = parameters.getPreviewSize();
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// Scores a size by the distance on both sides, comparing width to the screen's long
			// side. E.g. a 1080x1920 screen scores 1920x1080 as 0 and 1280x720 as 640+360=1000.
			int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
			// Strict less-than means a tie keeps the size listed earlier.
			if (diff < bestDiff) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}
}
