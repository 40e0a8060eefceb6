/*
 * Fills one alarm row from a JSON object: farm, house, a meter name cut to four characters, a
 * meter value rounded to one decimal when numeric, and a result text led by an icon chosen by
 * alarm grade. Grades other than 2 or 3 keep the grade-one icon.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONObject;

public class AlarmListAdapter extends BaseListAdapter<JSONObject> {
    public AlarmListAdapter(Context context, List<JSONObject> items, int layoutId) {
        super(context, items, layoutId);
    }

    @Override
    public void bindView(ViewHolder holder, int position) {
        String farmName = items.get(position).optString("farmName");
        String houseCode = items.get(position).optString("houseCode");
        String meterName = items.get(position).optString("meterName");
        String meterValue = items.get(position).optString("meterValue");
        String result = items.get(position).optString("result");

        // The leading placeholder character at index 0 is later covered by the icon span, so the
        // result text proper starts at index 1.
        SpannableString resultText = new SpannableString("图" + result);

        Drawable image = context.getResources().getDrawable(R.drawable.app_home_alarm_grade_one);
        // optInt gives 0 when alarmGrade is missing or not a number, and 0 matches no branch, so
        // the grade-one default set above stays.
        Integer grade = items.get(position).optInt("alarmGrade");
        if (grade == 1) {
            image = context.getResources().getDrawable(R.drawable.app_home_alarm_grade_one);
        } else if (grade == 2) {
            image = context.getResources().getDrawable(R.drawable.app_home_alarm_grade_two);
        } else if (grade == 3) {
            image = context.getResources().getDrawable(R.drawable.app_home_alarm_grade_three);
        }

        //对图片进行设定和缩放
        image.setBounds(0, 0, (int) (image.getIntrinsicWidth() / 2.5), (int) (image.getMinimumHeight() / 2.5));

        //用imagespan对图片进行包装
        ImageSpan span = new CenterImageSpan(image);

        //用spannableString对象承载文字和图片，设置文字的起始位置和终始位置并应用ImageSpan进行替代
        resultText.setSpan(span, 0, 1, 1);

        // Rounds to one decimal: "23.46" gives Math.round(234.6) = 235, and 235 / 10f = 23.5,
        // shown as "23.5"; "23" becomes "23.0".
        if (StringUtils.isNumeric(meterValue)) {
            Float tmpValue = Float.parseFloat(meterValue);
            meterValue = String.valueOf(Math.round(tmpValue * 10) / 10f);
        }

        holder.setText(R.id.tv_alarm_list_farm_name, farmName);
        holder.setText(R.id.tv_alarm_list_house_name, houseCode);
        // Longer names are cut to their first four characters, e.g. "ABCDEF" shows "ABCD";
        // optString gives "" for a missing key, so length never sees null.
        if(meterName.length() > 4){
            holder.setText(R.id.tv_alarm_list_meter_name, meterName.substring(0,4));
        } else {
            holder.setText(R.id.tv_alarm_list_meter_name, meterName);
        }
        holder.setText(R.id.tv_alarm_list_meter_value, meterValue);
        holder.setSpannedText(R.id.tv_alarm_list_result, resultText);
    }
}
