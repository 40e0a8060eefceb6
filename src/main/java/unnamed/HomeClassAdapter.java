/*
 * Binds home category records to rows of title and subtitle text and an icon. The icon comes from
 * a bundled drawable whose name is derived from the picture file name, not from a download.
 * Records without a usable picture name show an empty placeholder.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONObject;

public class HomeClassAdapter extends BaseListAdapter<JSONObject> {
	private String baseUrl;
	private int layoutRes;
	public HomeClassAdapter(Context context,List<JSONObject> items,int itemLayoutId,String baseUrl){
		super(context, items, itemLayoutId);
		// Sets the inherited image cache to the shared DiskCache instance for this context.
		this.imageCache = DiskCache.getInstance(context);
		this.layoutRes = itemLayoutId;
		this.baseUrl = baseUrl;
	}

	@Override
	public void bindView(ViewHolder holder, int position) {
		holder.setText(R.id.tv_item_home_class_name, StringUtils.nullToEmpty(items.get(position).optString("item")));
		holder.setText(R.id.tv_item_home_class_subclass, StringUtils.nullToEmpty(items.get(position).optString("discribe")));
		String picName = items.get(position).optString("picName");
		ImageView iv = holder.getView(R.id.iv_item_home_class_pic);
		// Accepts a name only if it is not the text "null" that optString gives for JSON null and
		// if it contains a dot.
		if(StringUtils.nullToEmpty(picName) != null && !"null".equals(StringUtils.nullToEmpty(picName)) && StringUtils.nullToEmpty(picName) != "" && StringUtils.nullToEmpty(picName).indexOf(".") >= 0){
			String picUrl = StringUtils.appendEncodedFileName(baseUrl, StringUtils.nullToEmpty(picName));
			// Takes the text between the last slash and the last dot of the joined URL and
			// prefixes it, so a URL ending in "/pig.png" looks up the drawable "class_pig".
			String name = "class_" + picUrl.substring(picUrl.lastIndexOf("/") + 1, picUrl.lastIndexOf("."));
			iv.setImageResource(getDrawableId(name));
		}else{
			iv.setImageResource(R.drawable.ic_empty);
		}
	}

}
