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

    public static Player a() {
        return instance;
    }

    /** Stop sound: no port plays sound. */
    public synchronized boolean b() {
        return false;
    }

    public synchronized boolean stop(int port) {
        return ports.contains(port);
    }

    public boolean b(int port) {
        return stop(port);
    }

    public synchronized boolean a(int port, int value) {
        return ports.contains(port);
    }

    /** Video window of a port (region, holder or null). */
    public synchronized boolean a(int port, int region, SurfaceHolder holder) {
        return ports.contains(port);
    }

    public synchronized boolean closeStream(int port) {
        return ports.contains(port);
    }

    public boolean c(int port) {
        return closeStream(port);
    }

    public synchronized boolean freePort(int port) {
        return ports.remove(port);
    }

    public boolean a(int port) {
        return freePort(port);
    }
}
