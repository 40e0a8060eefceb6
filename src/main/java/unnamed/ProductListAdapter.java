/*
 * Shows a product row with name, model and supplier labels, and a photo loaded from baseUrl when
 * the photo path has a dot, otherwise a stock product icon. The row also shows a delete icon whose
 * click reports the row position to the listener given to setOnDeleteListener. Labels are built
 * from nullToEmpty results, so a missing field leaves just the label prefix.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListAdapter extends BaseListAdapter<JSONObject> {

	private String baseUrl;
	private OnProductDeleteListener deleteListener;

	public ProductListAdapter(Context context, List<JSONObject> items, int layoutId, String baseUrl) {
		super(context, items, layoutId);
		this.baseUrl = baseUrl;
	}

	@Override
	public void bindView(ViewHolder holder, final int position) throws JSONException {

		String name = items.get(position).optString("name");
		String typeDescription = items.get(position).optString("typeDescription");
		String companyName = items.get(position).optString("companyName");
		String productPhoto = items.get(position).optString("productPhoto");

		String productName = StringUtils.nullToEmpty(name);
		String productType = StringUtils.nullToEmpty(typeDescription);
		String company = StringUtils.nullToEmpty(companyName);
		String photo = StringUtils.nullToEmpty(productPhoto);
		
		holder.setText(R.id.tv_item_product_name, productName);
		holder.setText(R.id.tv_item_product_type, "型号规格：" + productType);
		holder.setText(R.id.tv_item_product_company, "供应商：" + company);
		
		ImageView imageView = (ImageView) holder.getView(R.id.iv_item_product_brand);
		ImageView deleteView = (ImageView) holder.getView(R.id.iv_item_collection_product_delete);
		// Set visible on every bind, so a recycled row whose layout hides the icon by default
		// still shows it.
		deleteView.setVisibility(View.VISIBLE);
		Boolean hasExtension = false;
		// An empty or "null" photo path never reaches the loader and gets the stock product icon.
		if(photo != null && !"null".equals(photo) && !"".equals(photo)){
			hasExtension = (photo.indexOf(".") >= 0);      // 图片名字必须带后缀
		}
		
		if(hasExtension){
			String url = StringUtils.appendEncodedFileName(baseUrl, photo);
			imageLoader.displayImage(url, imageView, displayOptions, loadingListener);		// 收藏列表加载图片需要加载中图标
		} else {
			imageView.setImageResource(R.drawable.ic_product);
		}

		// A fresh click listener on every bind keeps a recycled row reporting its current
		// position.
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener set, clicks do nothing; a JSONException from the listener is
				// printed and swallowed.
				if (deleteListener != null) {
					try {
						deleteListener.onDelete(position);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void setOnDeleteListener(OnProductDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public interface OnProductDeleteListener {
		void onDelete(int position) throws JSONException;
	}

}
