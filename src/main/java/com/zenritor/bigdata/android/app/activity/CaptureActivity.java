/*
 * Runs a camera QR-code scanner and hands a decoded code to the product detail page. onCreate
 * initializes CameraManager. onResume opens the camera once the preview surface exists, either
 * directly or through surfaceCreated, and initCamera then creates the CaptureActivityHandler with
 * the decode settings. onPause quits that handler and closes the camera, so each resume starts a
 * fresh one. handleDecode takes a result, beeps or vibrates, starts ProductDetailActivity with the
 * code and finishes the scanner, while hasSurface, handler and lightOn carry state between these
 * callbacks.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.core.zxing.decoding.CaptureActivityHandler;
import com.zenritor.bigdata.android.core.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import unnamed.CameraManager;
import unnamed.InactivityTimer;

/**
 * zxing二维码扫描页面
 */

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Non-null only between a successful initCamera and the next onPause; getHandler returns null
     * outside that window.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Tracks whether the preview surface is alive, so onResume knows whether to open the camera
     * now or wait for surfaceCreated.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    private ImageView backButton;
    private ImageView lightButton;

    /**
     * Kept across pauses so initCamera can switch the light back on.
     */
    private boolean lightOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_scan_capture);
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.vv_scan_capture_viewfinder);
        backButton = (ImageView) findViewById(R.id.iv_scan_capture_back);
        lightButton = (ImageView) findViewById(R.id.iv_scan_capture_light);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_scan_capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        // The handler reads these fields in initCamera; on a later resume they still hold the
        // values set here earlier.
        characterSet = "gb2312";
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep is dropped in silent and vibrate ringer modes, while vibration stays on in
        // every mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        vibrate = true;

        // Listeners are set again on every resume, replacing the previous ones.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureActivity.this.finish();
            }
        });

        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the light and the icon and shows a toast naming the new state.
                if (lightOn == false) {
                    Toast.makeText(CaptureActivity.this, getResources().getString(R.string.string_tip_camera_light_on), Toast.LENGTH_SHORT).show();
                    CameraManager.get().turnOnLight();
                    lightButton.setImageResource(R.drawable.ic_light_on);
                    lightOn = true;
                } else {
                    Toast.makeText(CaptureActivity.this, getResources().getString(R.string.string_tip_camera_light_off), Toast.LENGTH_SHORT).show();
                    CameraManager.get().turnOffLight();
                    lightButton.setImageResource(R.drawable.ic_light);
                    lightOn = false;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode handler is shut down and dropped before the camera is closed. initCamera opens
        // the camera and creates a new handler on the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * 处理扫码结果
     *
     * @param rawResult 扫描结果
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String qrCode = rawResult.getText().trim();
        // A code that is blank after trimming only shows a failure toast.
        if (qrCode.equals("")) {
            Toast.makeText(CaptureActivity.this, "扫码失败", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(CaptureActivity.this, ProductDetailActivity.class);
            Bundle bundle = new Bundle();
            // The bundle carries source qrCode together with the trimmed code.
            bundle.putString("source", "qrCode");
            bundle.putString("qrCode", qrCode);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        // The scanner finishes on both paths, so one scan ends the session.
        finish();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            // If the camera cannot be opened, the method returns early: no handler is created and
            // no decoding starts.
            return;
        } catch (RuntimeException e) {
            return;
        }
        // A camera opened again after a pause gets its light back.
        if (lightOn) {
            CameraManager.get().turnOnLight();
        }
        // onPause clears the handler, so each successful open after a resume gets a new one.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first surfaceCreated opens the camera, until surfaceDestroyed clears the flag.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 milliseconds.
            vibrator.vibrate(200L);
        }
    }

    @Override
    public void onBackPressed() {
        CaptureActivity.this.finish();
    }

    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start plays from the beginning.
            mediaPlayer.seekTo(0);
        }
    };
}
