/*
 * Shows each channel record's sChanName as the row text. A missing key makes getString throw
 * JSONException out of bindView.
 */
package unnamed;

import android.content.Context;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//猪舍选择
public class HouseVideoAdapter extends BaseListAdapter<JSONObject> {
    public HouseVideoAdapter(Context context, List<JSONObject> items, int itemLayoutId) {
        super(context, items, itemLayoutId);
    }

    @Override
    public void bindView(ViewHolder holder, int position) throws JSONException {
        holder.setText(R.id.tv_house_video_house_code,items.get(position).getString("sChanName"));
    }
}
