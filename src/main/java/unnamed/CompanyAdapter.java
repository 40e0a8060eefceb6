/*
 * Binds company JSON records to list rows as name and location text plus a brand logo. A usable
 * logo path is joined to the base URL and loaded asynchronously by the inherited image loader,
 * with loading callbacks going to a default listener. Rows without a usable path show a fixed
 * company icon.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONObject;

public class CompanyAdapter extends BaseListAdapter<JSONObject> {
	private String baseUrl;
    private ImageLoadingListener logoLoadingListener = new DefaultImageListener();
	public CompanyAdapter(Context context,List<JSONObject> items,int itemLayoutId,String baseUrl){
		super(context, items, itemLayoutId);
		this.baseUrl = baseUrl;
	}

	@Override
	public void bindView(ViewHolder holder, int position) {
		// optString yields an empty string for a missing key, so absent name or location shows as
		// empty text instead of throwing.
		String name = items.get(position).optString("item");
		String loc = items.get(position).optString("location");
		name = StringUtils.nullToEmpty(name);
		loc = StringUtils.nullToEmpty(loc);
		holder.setText(R.id.tv_item_company_name, name);
		holder.setText(R.id.tv_item_company_location, loc);
		String url = items.get(position).optString("pathCompanyphotos");
		url = StringUtils.nullToEmpty(url);
		ImageView iv = holder.getView(R.id.iv_item_company_brand);
		// optString turns a JSON null into the text "null", so that text is rejected here. A path
		// is used only if it also contains a dot: "logo.png" is loaded, but "logo" gets the
		// default icon.
		if(StringUtils.nullToEmpty(url) != null && !"null".equals(StringUtils.nullToEmpty(url)) && StringUtils.nullToEmpty(url) != "" && StringUtils.nullToEmpty(url).indexOf(".") >= 0){
			String picUrl = StringUtils.appendEncodedFileName(baseUrl, StringUtils.nullToEmpty(url));
            imageLoader.displayImage(picUrl, iv, displayOptions, logoLoadingListener);
		}else{
			iv.setImageResource(R.drawable.ic_company);
		}
	}

}
