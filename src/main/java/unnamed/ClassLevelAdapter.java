/*
 * Shows a category item: its text, and an icon resolved among the app's own drawables from the
 * picture name rather than downloaded. A picture name without a dot falls back to the empty icon.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.zenritor.bigdata.android.R;

import java.util.HashMap;
import java.util.List;

public class ClassLevelAdapter extends BaseListAdapter<HashMap<String, Object>> {

    private String baseUrl;

    public ClassLevelAdapter(Context context, List<HashMap<String, Object>> items,
                             int layoutId, String baseUrl) {
        super(context, items, layoutId);
        this.baseUrl = baseUrl;
    }

    @Override
    public void bindView(ViewHolder holder, int position) {

        // A value under "item" that is not a String fails this cast with a ClassCastException,
        // which getView does not catch.
        String item = (String) items.get(position).get("item");
        item = StringUtils.nullToEmpty(item);
        holder.setText(R.id.tv_class_level_one_gv_item, item);

        String picPath = (String) items.get(position).get("picName");
        ImageView imageView = (ImageView) holder.getView(R.id.iv_class_level_one_gv_item);
        picPath = StringUtils.nullToEmpty(picPath);

        Boolean hasExtension = false;
        if(picPath != null && !"null".equals(picPath) && picPath != ""){
            hasExtension = (picPath.indexOf(".") >= 0);      // 图片名字必须带后缀
        }

        if(hasExtension && picPath != null){
            // Strips the folder and the extension: "img/pig.png" gives "pig", so the drawable
            // looked up is named class_pig.
            String fileName = picPath.substring(picPath.lastIndexOf("/") + 1, picPath.lastIndexOf("."));
            String drawableName = "class_" + fileName;
            // getDrawableId yields 0 when the app has no drawable with the built name.
            int drawableId = getDrawableId(drawableName);
            imageView.setImageResource(drawableId);
        } else {
            imageView.setImageResource(R.drawable.ic_empty);
        }
    }

}
