/*
 * Shows a company row: name, main products and address with their labels, and a brand image loaded
 * from baseUrl when the path has a dot, otherwise a stock company icon.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListAdapter extends BaseListAdapter<JSONObject> {

	private String baseUrl;
	
	public CompanyListAdapter(Context context, List<JSONObject> items, int layoutId, String baseUrl) {
		super(context, items, layoutId);
		this.baseUrl = baseUrl;
	}

	@Override
	public void bindView(ViewHolder holder, int position) throws JSONException {

		JSONObject entity = items.get(position);
		String name = entity.optString("item");
		String mainProducts = entity.optString("mainProducts");
		// Unlike the optString reads, getString throws JSONException when location is missing;
		// getView prints it and nothing of this row is bound, since the throw comes before any
		// setText.
		String location = entity.getString("location");
		String brandPath = entity.optString("brandPath");
		
		name = StringUtils.nullToEmpty(name);
		mainProducts = StringUtils.nullToEmpty(mainProducts);
		location = StringUtils.nullToEmpty(location);
		brandPath = StringUtils.nullToEmpty(brandPath);
		
		holder.setText(R.id.tv_item_company_name, name == "null" ? "" : name);
		holder.setText(R.id.tv_item_company_main_products, mainProducts == "null" ? "" : "主要产品：" + mainProducts);
		holder.setText(R.id.tv_item_company_location, location == "null" ? "" : "单位地址：" + location);
		
		ImageView imageView = (ImageView) holder.getView(R.id.iv_item_company_brand);
		Boolean hasExtension = false;
		// An empty or "null" path never reaches the loader and gets the stock icon.
		if(brandPath != null && !"null".equals(brandPath) && !"".equals(brandPath)){
			hasExtension = (brandPath.indexOf(".") >= 0);      // 图片名字必须带后缀
		}
		
		if(hasExtension){
			String url = StringUtils.appendEncodedFileName(baseUrl, brandPath);
			// Goes straight to the ImageLoader with the shared options and fade-in listener,
			// without the disk-cache check of loadImage.
			imageLoader.displayImage(url, imageView, displayOptions, loadingListener);
		} else {
			imageView.setImageResource(R.drawable.ic_company);
		}
	}
}
