/*
 * Binds feedback records to rows of suggestion text and its date.
 */
package unnamed;

import android.content.Context;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONObject;

//意见反馈的adapter
public class SuggestionAdapter extends BaseListAdapter<JSONObject> {

	public SuggestionAdapter(Context context, List<JSONObject> items, int itemLayoutId) {
		super(context, items, itemLayoutId);
	}

	@Override
	public void bindView(ViewHolder holder, int position) {
		String content = items.get(position).optString("suggestion");
		// Replacing "T" with a space turns the timestamp into date and time text.
		String time = items.get(position).optString("suggestionDate").replace("T", " ");
		content = StringUtils.nullToEmpty(content);
		time = StringUtils.nullToEmpty(time);
		// Text of 10 or more characters keeps its first 10, the yyyy-MM-dd part. Shorter or empty
		// text is shown as it is.
		if(!"".equals(time) && time.length()>=10){
			time = time.substring(0, 10);
		}
		holder.setText(R.id.tv_item_suggestion_content, content);
		holder.setText(R.id.tv_item_suggestion_time, time);
	}
}
