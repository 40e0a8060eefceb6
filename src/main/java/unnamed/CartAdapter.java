/*
 * Shows a cart row with the product name and a delete icon whose click reports the row position to
 * the listener given to setOnItemDeleteListener.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends BaseListAdapter<JSONObject> {

	private OnItemDeleteListener listener;

	public CartAdapter(Context context, List<JSONObject> items, int layoutId) {
		super(context, items, layoutId);
	}

	@Override
	public void bindView(ViewHolder holder, final int position) {

		String name = items.get(position).optString("name");
		String typeDescription = items.get(position).optString("typeDescription");
		String productName = StringUtils.nullToEmpty(name);
		String productType = StringUtils.nullToEmpty(typeDescription);

		holder.setText(R.id.tv_item_collection_cart_product_name, productName);

		ImageView deleteView = (ImageView) holder.getView(R.id.tv_item_collection_cart_product_delete);
		// A fresh click listener is set on every bind, so a recycled row reports its current
		// position, not the one it was first bound with.
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener set, clicks do nothing; a JSONException thrown by the listener
				// is printed and swallowed.
				if (listener != null) {
					try {
						listener.onItemDelete(position);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void setOnItemDeleteListener(OnItemDeleteListener deleteListener) {
		this.listener = deleteListener;
	}

	public interface OnItemDeleteListener {
		void onItemDelete(int position) throws JSONException;
	}
}
