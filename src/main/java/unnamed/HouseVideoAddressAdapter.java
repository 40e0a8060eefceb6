/*
 * Shows each video device as "ip:port" text in a row, taking both parts from the record.
 */
package unnamed;

import android.content.Context;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseVideoAddressAdapter extends BaseListAdapter<JSONObject> {
    public HouseVideoAddressAdapter(Context context, List<JSONObject> items, int itemLayoutId) {
        super(context, items, itemLayoutId);
    }

    @Override
    public void bindView(ViewHolder holder, int position) throws JSONException {
        String ip=items.get(position).getString("farmIp");
        String port=items.get(position).getString("devicePort");
        String address=ip+":";
        // getString returns the text "null" for a JSON null port, and that case falls back to
        // 8000, giving "host:8000". A missing key throws instead.
        if(port.equals("null")){
            address=ip+":"+"8000";
        }else {
            address=ip+":"+port;
        }
        holder.setText(R.id.tv_house_video_house_code,address);
    }
}
