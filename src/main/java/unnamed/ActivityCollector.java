/*
 * Keeps a static, process-wide list of live base activities: register appends one and unregister
 * removes the first equal entry, so each register call needs a matching unregister.
 */
package unnamed;

import com.zenritor.bigdata.android.app.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {
    public static List<BaseFragmentActivity> activities=new ArrayList<>();
    public static void register(BaseFragmentActivity activity){
        activities.add(activity);
    }
    public static void unregister(BaseFragmentActivity activity){
        activities.remove(activity);
    }
}
