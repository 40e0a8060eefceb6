/*
 * Fills farm search result rows from JSON records and wires taps on three views of each row. The
 * name shows a truncated farm name followed by an inline video icon, next to phone, address, type
 * and department text. Online, state and map icons are chosen from record fields. One listener per
 * bind uses each view's tag, the row's JSON record, to open the farm file, map or video screen.
 * Screens open only while FarmSearchActivity.instance is non-null. Missing keys throw
 * JSONException out of bindView, while errors inside the click handler are only printed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.FarmFileActivity;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.activity.FarmSearchActivity;
import com.zenritor.bigdata.android.app.activity.HouseVideoActivity;
import com.zenritor.bigdata.android.app.fragment.StatusInfoFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//猪场搜索
public class FarmSearchAdapter extends BaseListAdapter<JSONObject> {
    private List<JSONObject> farms=new ArrayList<>();
    public FarmSearchAdapter(Context context, List<JSONObject> items, int itemLayoutId) {
        super(context, items, itemLayoutId);
    }

    @Override
    public void bindView(ViewHolder holder, int position) throws JSONException {
        String farmName=items.get(position).getString("farmName");
        String shortName="";
        // Names over 13 characters keep only their first 13. A 20-character name shows characters
        // 0 to 12.
        if(farmName.length()>13){
            shortName=farmName.substring(0,13);
        }else{
            shortName=farmName;
        }
        // The trailing character is a placeholder that the image span below covers, so the text
        // gains one icon after a space.
        String nameWithIcon=shortName+" "+"图";
        SpannableString spanString=new SpannableString(nameWithIcon);
        Drawable videoIcon = context.getResources().getDrawable(R.drawable.wens_farm_vedio);
        // Only the exact text "false" picks the disabled video icon. Any other value keeps the
        // enabled one.
        if(items.get(position).getString("monitor").equals("false")){
            videoIcon = context.getResources().getDrawable(R.drawable.wens_farm_vedio_no);
        }
        // Scales the icon to about 1/1.9 of its size, with width from the intrinsic width and
        // height from the minimum height. A 38-pixel width becomes 20.
        videoIcon.setBounds(0, 0, (int)(videoIcon.getIntrinsicWidth()/1.9), (int)(videoIcon.getMinimumHeight()/1.9));
        CenterImageSpan span = new CenterImageSpan(videoIcon);
        spanString.setSpan(span, spanString.length()-1, spanString.length(), 1);
        holder.setSpannedText(R.id.tv_farm_search_name, spanString);
        TextView tv_farm_search_name=holder.getView(R.id.tv_farm_search_name);
        // Tags are reset on every bind, so recycled row views always carry the record of the row
        // they show when clicked.
        tv_farm_search_name.setTag(items.get(position));

        String mobileTel=items.get(position).getString("farmerMobileTel");
        TextView tv_farm_search_tell=holder.getView(R.id.tv_farm_search_tell);
        tv_farm_search_tell.setText(mobileTel);

        String address=items.get(position).getString("address");
        TextView tv_farm_search_address=holder.getView(R.id.tv_farm_search_address);
        tv_farm_search_address.setText(address);

        String farmTypeName=items.get(position).getString("farmTypeName");
        TextView tv_farm_search_type=holder.getView(R.id.tv_farm_search_type);
        tv_farm_search_type.setText(farmTypeName);

        String departmentName=items.get(position).getString("departmentName");
        TextView tv_farm_search_department=holder.getView(R.id.tv_farm_search_department);
        tv_farm_search_department.setText("管理部门："+departmentName);

        ImageView iv_my_farm_state=holder.getView(R.id.iv_my_farm_state);

        ImageView iv_my_farm_file=holder.getView(R.id.iv_my_farm_file);
        iv_my_farm_file.setTag(items.get(position));
        ImageView iv_my_farm_online=holder.getView(R.id.iv_my_farm_online);
        ImageView iv_my_farm_map=holder.getView(R.id.iv_my_farm_map);
        iv_my_farm_map.setTag(items.get(position));
        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_my_farm_file://档案
                        JSONObject fileFarm =(JSONObject)v.getTag();
                        // Launches from the static search activity instance. If it is null the tap
                        // does nothing.
                        if (FarmSearchActivity.instance !=null) {
                            Intent intent = new Intent(FarmSearchActivity.instance, FarmFileActivity.class);
                            try {
                                intent.putExtra("totleName", fileFarm.getString("farmName"));
                                intent.putExtra("farmId", fileFarm.getInt("farmId"));
                                FarmSearchActivity.instance.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.iv_my_farm_map://地图
                        JSONObject mapFarm =(JSONObject)v.getTag();
                        try {
                            // The URL is built before the map check, so a missing farmId aborts
                            // the whole case. The query fixes farmAlarm=false, count=0 and
                            // isOnLine=1 and adds the current user's id.
                            String url = context.getString(R.string.url_app_server) + context.getString(R.string.url_app_report_mapBoard)+"ForFarm?" +
                                    "userId="+StatusInfoFragment.currentUser.getUserId()+"&farmAlarm="+"false"+"&count="+"0"+"&isOnLine="+"1"+
                                    "&farmId="+mapFarm.getInt("farmId");
                            // The map opens only when isLongitudelatitude is 1, the same test that
                            // picks the enabled map icon below.
                            if (FarmSearchActivity.instance !=null&&mapFarm.getInt("isLongitudelatitude")==1) {
                                Intent intent = new Intent(FarmSearchActivity.instance, FarmMapActivity.class);
                                intent.putExtra("totleName", mapFarm.getString("farmName"));
                                intent.putExtra("url", url);
                                FarmSearchActivity.instance.startActivity(intent);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.tv_farm_search_name://猪场
                        JSONObject videoFarm =(JSONObject)v.getTag();
                        try {
                            // Video opens only for the exact text "true". A value that is neither
                            // "true" nor "false" shows the enabled icon but opens nothing.
                            if (FarmSearchActivity.instance !=null&&videoFarm.getString("monitor").equals("true")) {
                                Intent intent = new Intent(FarmSearchActivity.instance, HouseVideoActivity.class);
                                intent.putExtra("totleName", videoFarm.getString("farmName"));
                                intent.putExtra("farmId", videoFarm.getInt("farmId"));
                                FarmSearchActivity.instance.startActivity(intent);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        iv_my_farm_file.setOnClickListener(listener);
        iv_my_farm_map.setOnClickListener(listener);
        tv_farm_search_name.setOnClickListener(listener);
        // Online farms show the normal icon only when farmState is exactly "正常" and the error icon
        // for any other state. Offline farms get the offline icon and a fixed state icon whatever
        // farmState says.
        if(items.get(position).getInt("isOnLine")==1) {
            iv_my_farm_online.setImageResource(R.drawable.wens_farm_online);
            if(items.get(position).getString("farmState").equals("正常")){
                iv_my_farm_state.setImageResource(R.drawable.wens_farm_normal);
            }else {
                iv_my_farm_state.setImageResource(R.drawable.wens_farm_error);
            }
        }else {
            iv_my_farm_online.setImageResource(R.drawable.wens_farm_offline);
            iv_my_farm_state.setImageResource(R.drawable.wens_farm_die);
        }

        if(items.get(position).getInt("isLongitudelatitude")==1) {
            iv_my_farm_map.setImageResource(R.drawable.wens_farm_map);
        }else {
            iv_my_farm_map.setImageResource(R.drawable.wens_farm_map_no);
        }

    }
}
