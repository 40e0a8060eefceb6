/* Stand-in for the camera SDK's set-up helper that HouseVideoFragment calls before NET_DVR_Init;
 * written from the app's calls. The stand-in SDK needs no native libraries, so init has nothing to load. */
package unnamed;

import android.content.Context;

public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context) {
        return true;
    }
}
