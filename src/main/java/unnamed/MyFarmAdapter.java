/*
 * Binds the user's own farm records to rows of name text with file, online and map icons, and
 * wires taps on three views. Each clickable view's tag holds the row's JSON record, and one
 * listener per bind reads it at click time. Tapping the name or the file icon opens the same farm
 * file screen. Tapping the map icon opens the map screen with a built report URL. Screens launch
 * from StatusInfoFragment.currentActivity and only while it is non-null. Missing keys throw
 * JSONException out of bindView, while errors inside the click handler are only printed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.FarmFileActivity;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.fragment.StatusInfoFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//我的猪场
public class MyFarmAdapter extends BaseListAdapter<JSONObject> {
    private List<JSONObject> farms=new ArrayList<>();
    public MyFarmAdapter(Context context, List<JSONObject> items, int itemLayoutId) {
        super(context, items, itemLayoutId);
    }

    @Override
    public void bindView(ViewHolder holder, int position) throws JSONException {
        holder.setText(R.id.tv_my_farm_info,items.get(position).getString("farmName"));
        TextView tv_my_farm_info=holder.getView(R.id.tv_my_farm_info);
        ImageView iv_my_farm_file=holder.getView(R.id.iv_my_farm_file);
        ImageView iv_my_farm_online=holder.getView(R.id.iv_my_farm_online);
        ImageView iv_my_farm_map=holder.getView(R.id.iv_my_farm_map);
        // Tags are set again on every bind, so recycled row views point at the record they
        // currently show.
        tv_my_farm_info.setTag(items.get(position));
        iv_my_farm_file.setTag(items.get(position));
        iv_my_farm_map.setTag(items.get(position));
        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The name and the file icon send the same extras, "totleName" and "farmId",
                    // to the file screen.
                    case R.id.tv_my_farm_info://猪场
                        JSONObject infoFarm =(JSONObject)v.getTag();
                        if (StatusInfoFragment.currentActivity !=null) {
                            Intent intent = new Intent(StatusInfoFragment.currentActivity, FarmFileActivity.class);
                            try {
                                intent.putExtra("totleName", infoFarm.getString("farmName"));
                                intent.putExtra("farmId", infoFarm.getInt("farmId"));
                                StatusInfoFragment.currentActivity.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.iv_my_farm_file://档案
                        JSONObject fileFarm =(JSONObject)v.getTag();
                        if (StatusInfoFragment.currentActivity !=null) {
                            Intent intent = new Intent(StatusInfoFragment.currentActivity, FarmFileActivity.class);
                            try {
                                intent.putExtra("totleName", fileFarm.getString("farmName"));
                                intent.putExtra("farmId", fileFarm.getInt("farmId"));
                                StatusInfoFragment.currentActivity.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.iv_my_farm_map://地图
                        JSONObject mapFarm =(JSONObject)v.getTag();
                        try {
                            // The URL is built before the map check, so a missing farmId skips the
                            // launch. It fixes farmAlarm=false, count=0 and isOnLine=1 and appends
                            // the current user's id and the farm id.
                            String url = context.getString(R.string.url_app_server) + context.getString(R.string.url_app_report_mapBoard)+"ForFarm?" +
                                    "userId="+StatusInfoFragment.currentUser.getUserId()+"&farmAlarm="+"false"+"&count="+"0"+"&isOnLine="+"1"+
                                    "&farmId="+mapFarm.getInt("farmId");
                            // The map is gated on the boolean "map" field. getBoolean also accepts
                            // the strings "true" and "false" and throws on a missing or other
                            // value.
                            if (StatusInfoFragment.currentActivity !=null&&mapFarm.getBoolean("map")) {
                                Intent intent = new Intent(StatusInfoFragment.currentActivity, FarmMapActivity.class);
                                intent.putExtra("totleName", mapFarm.getString("farmName"));
                                intent.putExtra("url", url);
                                StatusInfoFragment.currentActivity.startActivity(intent);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        tv_my_farm_info.setOnClickListener(listener);
        iv_my_farm_file.setOnClickListener(listener);
        iv_my_farm_map.setOnClickListener(listener);
        // Only isOnLine equal to 1 shows the online icon. Any other integer shows offline.
        if(items.get(position).getInt("isOnLine")==1) {
            iv_my_farm_online.setImageResource(R.drawable.wens_farm_online);
        }else {
            iv_my_farm_online.setImageResource(R.drawable.wens_farm_offline);
        }
        // The map icon uses the same "map" test as the click, so the disabled icon marks rows
        // whose map tap does nothing.
        if(items.get(position).getBoolean("map")) {
            iv_my_farm_map.setImageResource(R.drawable.wens_farm_map);
        }else {
            iv_my_farm_map.setImageResource(R.drawable.wens_farm_map_no);
        }

    }
}
