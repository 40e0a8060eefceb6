/*
 * Runs the scan loop on the main thread. The constructor starts the decode thread and the camera
 * preview, asks for one preview frame to be sent to the decode thread as R.id.decode, and starts
 * auto focus. The decode thread's replies come back here. A failure asks for another frame; a
 * success stops asking and hands the result to the activity. state gates auto focus, so focusing
 * stops once a code is found or quitSynchronously runs.
 */
package com.zenritor.bigdata.android.core.zxing.decoding;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.CaptureActivity;

import java.util.Vector;

import unnamed.CameraManager;
import unnamed.DecodeThread;
import unnamed.ViewfinderResultCallback;

/**
 * 扫码页的消息处理：启动预览和解码线程，解码失败时取下一帧，成功时交给页面
 */
public final class CaptureActivityHandler extends Handler {

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureActivity activity;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
                new ViewfinderResultCallback(activity.getViewfinderView()));
        // The thread is started before any frame is requested, because the frame request targets
        // its handler.
        decodeThread.start();
        CameraManager.get().startPreview();
        state = State.PREVIEW;
        CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            // Focusing goes on in a loop while the preview runs.
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.decode_succeeded) {
            // No new frame is requested after a success, and auto focus stops at its next message.
            state = State.SUCCESS;
            activity.handleDecode((Result) message.obj, null);
        } else if (message.what == R.id.decode_failed) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    public void quitSynchronously() {
        // DONE is set first, so an auto-focus message still in flight does not restart focusing.
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // continue
        }
        // Replies the decode thread posted before it stopped are dropped, so none reaches the
        // activity after quitting.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }
}
