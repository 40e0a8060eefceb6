/*
 * Binds technical article records to rows of title, type and creation date, reading each field
 * with optString so missing keys give empty text.
 */
package unnamed;

import android.content.Context;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONObject;

//技术指导
public class TechnologyAdapter extends BaseListAdapter<JSONObject> {

	public TechnologyAdapter(Context context, List<JSONObject> items, int itemLayoutId) {
		super(context, items, itemLayoutId);
	}

	@Override
	public void bindView(ViewHolder holder, int position) {
        String title = items.get(position).optString("articleTitle");
        String type = items.get(position).optString("articleType");
        // The "T" is removed rather than turned into a space. The date still fills the first 10
        // characters, so only that part survives the trim below.
        String time = items.get(position).optString("createDate").replace("T","");
        title = StringUtils.nullToEmpty(title);
        type = StringUtils.nullToEmpty(type);
        time = StringUtils.nullToEmpty(time);
        // Keeps at most 10 characters, and shorter text is shown whole.
        if(time.length()>10){
        	time = time.substring(0, 10);
        }
        holder.setText(R.id.tv_item_technology_title, title);
        holder.setText(R.id.tv_item_technology_type, type);
        holder.setText(R.id.tv_item_technology_time, time);
	}

}
