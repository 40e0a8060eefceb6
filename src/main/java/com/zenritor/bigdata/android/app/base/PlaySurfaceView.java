/*
 * Shows live video from a device reached through HCNetSDK and links the PlayM4 Player's playback
 * port to this view's surface. The holder callback registered in the constructor gives the surface
 * to the player when it is created and takes it back when it is destroyed, but only while
 * playerPort is not -1. startPreview opens a real-time stream and keeps its handle in
 * realPlayHandle; stopPreview closes that stream and then tears down the player port. The size is
 * set through setParam rather than by the layout, and onMeasure reports it.
 */
package com.zenritor.bigdata.android.app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.netsdk.HCNetSDK;

import org.MediaPlayer.PlayM4.Player;

import unnamed.Coordinates;
import unnamed.RealDataCallback;

@SuppressLint("NewApi") public class PlaySurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {

    private final String tag = "PlaySurfaceView";

    private int cur_width = 0;
    private int cur_height = 0;

    public int realPlayHandle = -1;
    /**
     * -1 means no player port is held. The surface callbacks skip all player work in that state,
     * and releasePlayer sets it back to -1 only after every teardown step succeeds.
     */
    private int playerPort = -1;

    private boolean surfaceReady = false;

    public PlaySurfaceView(Activity activity) {
        super(activity);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (-1 != playerPort) {
            if (true == holder.getSurface().isValid()) {
                if (false == Player.getInstance().setVideoWindow(playerPort, 0, holder)) {
                    Log.e(tag, "Player setVideoWindow failed!");
                }
            }
            surfaceReady = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        System.out.println("surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (-1 != playerPort) {
            if (true == holder.getSurface().isValid()) {
                if (false == Player.getInstance().setVideoWindow(playerPort, 0, null)) {
                    Log.e(tag, "Player setVideoWindow failed!");
                }
            }
            surfaceReady = false;
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent's measure specs are ignored and the size comes from setParam, less one pixel
        // each way. After setParam(1080) the fields are 540 by 405, so 539 by 404 is measured.
        super.setMeasuredDimension(cur_width-1, cur_height-1);
    }

    public void setParam(int screenWidth) {
        cur_width = screenWidth/2;
        // Keeps a 4:3 ratio in integer math: 540*3/4 = 405. An odd width such as 1081 also gives
        // 540.
        cur_height = cur_width*3/4;

    }

    public void setParam(int width, int height){
        cur_width = width;
        cur_height = height;
    }

    public int getCurWidth() {
        return cur_width;
    }

    public int getCurHeight(){
        return cur_height;
    }

    public void startPreview(int lUserID, int iChannelNum) {
        RealDataCallback fRealDataCallBack = getRealPlayerCbf();
        if (fRealDataCallBack == null) {
            Log.e(tag, "fRealDataCallBack object is failed!");
            return;
        }

        Log.i(tag, "预览通道:" + iChannelNum);
        Coordinates previewInfo = new Coordinates();
        previewInfo.channel = iChannelNum;
        // streamType and blocked are fixed at 1. Only the channel varies.
        previewInfo.streamType = 1;
        previewInfo.blocked = 1;
        realPlayHandle = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(lUserID,
                previewInfo, fRealDataCallBack);
        // A negative handle means the stream did not open. The SDK's last error code is logged,
        // and the handle stays negative.
        if (realPlayHandle < 0) {
            Log.e(tag,
                    "NET_DVR_RealPlay 预览失败！ERR:"
                            + HCNetSDK.getInstance().NET_DVR_GetLastError());

        }
    }

    public void stopPreview() {
        HCNetSDK.getInstance().NET_DVR_StopRealPlay(realPlayHandle);
        releasePlayer();
    }
    /**
     * Runs stop, close stream and free port in that order. On any failure it logs and returns
     * early, so playerPort keeps its old value.
     */
    private void releasePlayer() {
        Player.getInstance().stopSound();

        if (!Player.getInstance().stop(playerPort)) {
            Log.e(tag, "stop is failed!");
            return;
        }

        Player.getInstance().a(playerPort, 0);

        if (!Player.getInstance().closeStream(playerPort)) {
            Log.e(tag, "关闭失败");
            return;
        }
        if (!Player.getInstance().freePort(playerPort)) {
            Log.e(tag, "端口失败：" + playerPort);
            return;
        }

        playerPort = -1;
    }

    private RealDataCallback getRealPlayerCbf() {
        RealDataCallback cbf = new RealDataCallback() {
        };
        return cbf;
    }


}
