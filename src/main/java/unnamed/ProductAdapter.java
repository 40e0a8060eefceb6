/*
 * Binds product records to rows of name, specification, manufacturer and a brand photo. A usable
 * photo path is joined to the base URL and loaded asynchronously by the inherited image loader,
 * with loading callbacks going to a default listener. Records without a usable path show a fixed
 * product icon. Every field is read with optString, so missing keys give empty text instead of an
 * exception.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends BaseListAdapter<JSONObject> {
    /**
     * One listener instance is shared by every photo load this adapter starts.
     */
    private ImageLoadingListener photoLoadingListener = new DefaultImageListener();
    private String baseUrl;
	public ProductAdapter(Context context, List<JSONObject> items,int itemLayoutId, String baseUrl) {
		super(context, items, itemLayoutId);
		this.baseUrl = baseUrl;
	}

	@Override
	public void bindView(ViewHolder holder, int position) throws JSONException {
        String name = items.get(position).optString("name");
        String type = items.get(position).optString("typeDescription");
        String company = items.get(position).optString("companyName");
        String photo = items.get(position).optString("productPhoto");

        name = StringUtils.nullToEmpty(name);
        type = StringUtils.nullToEmpty(type);
        company = StringUtils.nullToEmpty(company);
        photo = StringUtils.nullToEmpty(photo);
        holder.setText(R.id.tv_item_product_name, name);
        // Specification and manufacturer get fixed Chinese labels in front. An empty value still
        // shows its label.
        holder.setText(R.id.tv_item_product_type, "规格型号："+type);
        holder.setText(R.id.tv_item_product_company,"生产厂家："+ company);
        ImageView imgBrand = (ImageView)holder.getView(R.id.iv_item_product_brand);
        // A photo is used only if it is non-empty, not the text "null" that optString gives for
        // JSON null, and contains a dot. "a.jpg" loads, but "a" gets the default icon.
        if(StringUtils.nullToEmpty(photo) != null && !"null".equals(StringUtils.nullToEmpty(photo)) && !"".equals(StringUtils.nullToEmpty(photo)) && StringUtils.nullToEmpty(photo).indexOf(".") >= 0){
            String picUrl = StringUtils.appendEncodedFileName(this.baseUrl, StringUtils.nullToEmpty(photo));
            imageLoader.displayImage(picUrl, imgBrand, displayOptions, photoLoadingListener);
        }else{
            imgBrand.setImageResource(R.drawable.ic_product);
        }
	}

}
