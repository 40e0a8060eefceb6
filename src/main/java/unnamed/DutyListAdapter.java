/*
 * Shows one duty name per row and makes the current marker visible on the row whose name equals
 * the selected name.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DutyListAdapter extends BaseListAdapter<JSONObject> {

	private String selectedName;
	
	public DutyListAdapter(Context context, List<JSONObject> items, int layoutId, String selectedName) {
		super(context, items, layoutId);
		this.selectedName = selectedName;
	}

	@Override
	public void bindView(ViewHolder holder, int position) throws JSONException {
		// getString throws JSONException when "item" is missing; getView prints it and leaves the
		// row unbound.
		String name = items.get(position).getString("item");
		name = StringUtils.nullToEmpty(name);
		holder.setText(R.id.tv_item_duty_name, name);
		// An empty name is excluded, so an empty selectedName marks no row.
		if(name.equals(selectedName)){		// 必须equals
			if(!"".equals(name)){
				holder.getView(R.id.tv_item_duty_current).setVisibility(View.VISIBLE);
			} 
		}
	}

}
