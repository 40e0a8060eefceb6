// Stand-in for the Hikvision PlayM4 player (org.MediaPlayer.PlayM4.Player), written from the app's calls, not the maker's code.
// It keeps a table of taken ports; the app never takes one (no getPort call), so every call on a port answers false.
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.Set;

public class Player {

    private static final Player instance = new Player();

    private final Set<Integer> ports = new HashSet<Integer>();

    public static Player getInstance() {
        return instance;
    }

    /** No port plays sound. */
    public synchronized boolean stopSound() {
        return false;
    }

    public synchronized boolean stop(int port) {
        return ports.contains(port);
    }

    public synchronized boolean a(int port, int value) {
        return ports.contains(port);
    }

    /** Video window of a port (region, holder or null). */
    public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder) {
        return ports.contains(port);
    }

    public synchronized boolean closeStream(int port) {
        return ports.contains(port);
    }

    public synchronized boolean freePort(int port) {
        return ports.remove(port);
    }
}
