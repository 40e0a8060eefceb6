// Stand-in for the Hikvision device network SDK (HCNetSDK), written from the app's calls, not the maker's code.
// It plays a recorder in memory: logins, channel names and open previews are kept here; no picture data is produced.
// The SDK's own structs are the app's unnamed.* types (PacketHeader = device info, Coordinates = preview info,
// DeviceState = picture config, BaseState = config base).
package com.hikvision.netsdk;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.BaseState;
import unnamed.Coordinates;
import unnamed.DeviceState;
import unnamed.ExceptionCallBack;
import unnamed.PacketHeader;
import unnamed.RealDataCallback;

public class HCNetSDK {

    public static final int NET_DVR_GET_PICCFG_V30 = 1002;

    // last-error codes
    private static final int NOINIT = 3, CHANNEL_ERROR = 4, PARAMETER_ERROR = 17, NOSUPPORT = 23, USERNOTEXIST = 47;

    private static final HCNetSDK instance = new HCNetSDK();

    private boolean initialised;
    private int lastError;
    private int nextUserId;
    private int nextHandle;
    private ExceptionCallBack exceptionCallBack;
    // user id -> {start channel, channel count}
    private final Map<Integer, int[]> users = new LinkedHashMap<Integer, int[]>();
    // preview handle -> {user id, channel}
    private final Map<Integer, int[]> previews = new LinkedHashMap<Integer, int[]>();

    public static HCNetSDK getInstance() {
        return instance;
    }

    public synchronized boolean NET_DVR_Init() {
        initialised = true;
        lastError = 0;
        return true;
    }

    public synchronized boolean NET_DVR_SetLogToFile(int level, String dir, boolean autoDelete) {
        lastError = 0;
        return true;
    }

    public synchronized boolean NET_DVR_SetExceptionCallBack(ExceptionCallBack cb) {
        exceptionCallBack = cb;
        lastError = 0;
        return true;
    }

    public synchronized int NET_DVR_GetLastError() {
        return lastError;
    }

    /** The recorder at any address has its channels numbered from 1: port % 100 of them, 16 when that is 0. */
    public synchronized int NET_DVR_Login_V30(String ip, int port, String user, String password, PacketHeader info) {
        if (!initialised) {
            return fail(NOINIT);
        }
        if (isEmpty(ip) || isEmpty(user) || isEmpty(password) || port <= 0 || info == null) {
            return fail(PARAMETER_ERROR);
        }
        int count = port % 100 == 0 ? 16 : port % 100;
        info.level = 1;
        info.mode = 0;
        info.timestamp = count;
        byte[] serial = (ip + ":" + port).getBytes(Charset.forName("US-ASCII"));
        Arrays.fill(info.payload, (byte) 0);
        System.arraycopy(serial, 0, info.payload, 0, Math.min(serial.length, info.payload.length));
        int userId = nextUserId++;
        users.put(userId, new int[]{1, count});
        lastError = 0;
        return userId;
    }

    public synchronized boolean NET_DVR_Logout_V30(int userId) {
        if (users.remove(userId) == null) {
            lastError = USERNOTEXIST;
            return false;
        }
        for (Integer handle : new ArrayList<Integer>(previews.keySet())) {
            if (previews.get(handle)[0] == userId) {
                previews.remove(handle);
            }
        }
        lastError = 0;
        return true;
    }

    /** Picture config: writes the channel name ("通道NN", GBK, NUL-padded) into DeviceState.channelName. */
    public synchronized boolean NET_DVR_GetDVRConfig(int userId, int command, int channel, BaseState out) {
        int[] device = users.get(userId);
        if (device == null) {
            lastError = USERNOTEXIST;
            return false;
        }
        if (command != NET_DVR_GET_PICCFG_V30 || !(out instanceof DeviceState)) {
            lastError = NOSUPPORT;
            return false;
        }
        if (!hasChannel(device, channel)) {
            lastError = CHANNEL_ERROR;
            return false;
        }
        byte[] keys = ((DeviceState) out).channelName;
        byte[] name = String.format("通道%02d", channel).getBytes(Charset.forName("GBK"));
        Arrays.fill(keys, (byte) 0);
        System.arraycopy(name, 0, keys, 0, Math.min(name.length, keys.length));
        lastError = 0;
        return true;
    }

    /** Opens a preview of info.channel; the data callback is not called, as no stream is produced. */
    public synchronized int NET_DVR_RealPlay_V40(int userId, Coordinates info, RealDataCallback cb) {
        int[] device = users.get(userId);
        if (device == null) {
            return fail(USERNOTEXIST);
        }
        if (info == null) {
            return fail(PARAMETER_ERROR);
        }
        if (!hasChannel(device, info.channel)) {
            return fail(CHANNEL_ERROR);
        }
        int handle = nextHandle++;
        previews.put(handle, new int[]{userId, info.channel});
        lastError = 0;
        return handle;
    }

    public synchronized boolean NET_DVR_StopRealPlay(int realHandle) {
        if (previews.remove(realHandle) == null) {
            lastError = PARAMETER_ERROR;
            return false;
        }
        lastError = 0;
        return true;
    }

    /** Channels of the open previews, in the order they were started. */
    public synchronized List<Integer> openPreviewChannels() {
        List<Integer> channels = new ArrayList<Integer>();
        for (int[] p : previews.values()) {
            channels.add(p[1]);
        }
        return channels;
    }

    private int fail(int code) {
        lastError = code;
        return -1;
    }

    private static boolean hasChannel(int[] device, int channel) {
        return channel >= device[0] && channel < device[0] + device[1];
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
