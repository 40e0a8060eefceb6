/*
 * Shows a product's detail entries as key and value pairs, with the title as plain text and the
 * value rendered as HTML. Missing keys throw JSONException out of bindView.
 */
package unnamed;

import android.content.Context;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailAdapter extends BaseListAdapter<JSONObject> {

	/**
	 * Takes a raw List, so entries are only checked as JSONObject when items.get is used.
	 */
	public ProductDetailAdapter(Context context, List items, int itemLayoutId) {
		super(context, items, itemLayoutId);
	}

	@Override
	public void bindView(ViewHolder holder, int position) throws JSONException {
		String title = items.get(position).getString("key");
		String value = items.get(position).getString("value");
		holder.setText(R.id.tv_item_prduct_detail_title, title);
		holder.setHtml(R.id.wv_item_prduct_detail_value, value);
	}

}
