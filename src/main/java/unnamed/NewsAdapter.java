/*
 * Binds news records to rows of title, click count, publish date and a picture. The picture is
 * loaded through the inherited loadImage, with a default loading listener set in the constructor.
 * Records without a usable picture path show a placeholder.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseListAdapter<JSONObject> {
    private String baseUrl;
    public NewsAdapter(Context context, List<JSONObject> items, int itemLayoutId, String baseUrl) {
        super(context, items, itemLayoutId);
        // Replaces the inherited loading listener for every image this adapter loads.
        this.loadingListener = new DefaultImageListener();
        this.baseUrl = baseUrl;
    }

    @Override
    public void bindView(ViewHolder holder, int position) throws JSONException {
        String title = items.get(position).optString("title");
        // Replacing "T" with a space and keeping 10 characters reduces a "date T time" timestamp
        // to its yyyy-MM-dd part. Shorter text is left whole.
        String time = items.get(position).optString("newsDate").replace("T"," ");
        if(time.length()>10){
        	time = time.substring(0, 10);
        }
        // Unlike the other fields, newsPic uses getString, so a missing key throws JSONException
        // out of bindView.
        String url = items.get(position).getString("newsPic");
        String count=items.get(position).optString("clickNum");

        title = StringUtils.nullToEmpty(title);
        time = StringUtils.nullToEmpty(time);
        url = StringUtils.nullToEmpty(url);
        count = StringUtils.nullToEmpty(count);
        holder.setText(R.id.tv_item_news_title, title);
        holder.setText(R.id.tv_item_news_count, "点击量："+count);
        holder.setText(R.id.tv_item_news_time, "发布时间："+time);
        ImageView picView = (ImageView)holder.getView(R.id.iv_item_news_pic);
        // Rejects empty text, the text "null" given for JSON null, and names without a dot before
        // joining the path to the base URL.
        if(StringUtils.nullToEmpty(url) != null && !"null".equals(StringUtils.nullToEmpty(url)) && !"".equals(StringUtils.nullToEmpty(url)) && StringUtils.nullToEmpty(url).indexOf(".") >= 0){
            String picUrl = StringUtils.appendEncodedFileName(baseUrl, StringUtils.nullToEmpty(url));
            loadImage(picUrl, picView);
        }else{
            picView.setImageResource(R.drawable.pic_news_placeholder);
        }
    }
}
