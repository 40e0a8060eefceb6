/*
 * Fills one breeding-house row from a JSON object: house id and code, then the maximum, minimum
 * and difference of temperature plus ammonia, illumination, CO2 and humidity readings. Each
 * reading shows "--" when its stored value is the text "null". Each reading except the difference
 * then gets a color from its own alarm grade field through setTextColorByGrade, which resets the
 * plain color first.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;

import java.util.List;

import org.json.JSONObject;

public class BreedingHouseAdapter extends BaseListAdapter<JSONObject> {

    public BreedingHouseAdapter(Context context, List<JSONObject> items, int layoutId) {
        super(context, items, layoutId);
    }

    @Override
    public void bindView(ViewHolder holder, int position) {

        String houseId = items.get(position).optString("houseId");
        String houseCode = items.get(position).optString("houseCode");
        // Grades are read as text, so a numeric 1 in the JSON reads as "1" and matches
        // setTextColorByGrade, while a value sent as 1.0 reads as "1.0" and keeps the plain color.
        String temperatureMax = items.get(position).optString("temperatureMax");
        String temperatureMaxAlarmGrade = items.get(position).optString("temperatureMaxAlarmGrade");
        String temperatureMinAlarmGrade = items.get(position).optString("temperatureMinAlarmGrade");
        String temperatureMin = items.get(position).optString("temperatureMin");
        String temperatureDif = items.get(position).optString("temperatureDif");
        String ammonia = items.get(position).optString("ammonia");
        String ammoniaAlarmGrade = items.get(position).optString("ammoniaAlarmGrade");
        String illumination = items.get(position).optString("illumination");
        String illuminationAlarmGrade = items.get(position).optString("illuminationAlarmGrade");
        String co2 = items.get(position).optString("co2");
        String co2AlarmGrade = items.get(position).optString("co2AlarmGrade");
        String humidity = items.get(position).optString("humidity");
        String humidityAlarmGrade = items.get(position).optString("humidityAlarmGrade");

        holder.setText(R.id.tv_breeding_house_house_id, houseId);
        holder.setText(R.id.tv_breeding_house_house_code, houseCode);
        // optString turns a JSON null into the text "null", which is why that text is replaced; a
        // missing key gives "" and shows as blank rather than "--".
        holder.setText(R.id.tv_breeding_house_ammonia, "null".equals(ammonia) ? "--" : ammonia);
        holder.setText(R.id.tv_breeding_house_co2, "null".equals(co2) ? "--" : co2);
        holder.setText(R.id.tv_breeding_house_humidity, "null".equals(humidity) ? "--" : humidity);
        holder.setText(R.id.tv_breeding_house_illumination, "null".equals(illumination) ? "--" : illumination);
        holder.setText(R.id.tv_breeding_house_temperature_min, "null".equals(temperatureMin) ? "--" : temperatureMin);
        holder.setText(R.id.tv_breeding_house_temperature_max, "null".equals(temperatureMax) ? "--" : temperatureMax);
        // The difference is shown as sent, not computed here from maximum and minimum.
        holder.setText(R.id.tv_breeding_house_temperature_dif, "null".equals(temperatureDif) ? "--" : temperatureDif);

        // Only grades 1 and 2 change the color; any other grade shows the layout's plain color,
        // also in a recycled row. The temperature difference is never colored.
        setTextColorByGrade(temperatureMaxAlarmGrade, (TextView) holder.getView(R.id.tv_breeding_house_temperature_max));
        setTextColorByGrade(temperatureMinAlarmGrade, (TextView) holder.getView(R.id.tv_breeding_house_temperature_min));
        setTextColorByGrade(ammoniaAlarmGrade, (TextView) holder.getView(R.id.tv_breeding_house_ammonia));
        setTextColorByGrade(illuminationAlarmGrade, (TextView) holder.getView(R.id.tv_breeding_house_illumination));
        setTextColorByGrade(humidityAlarmGrade, (TextView) holder.getView(R.id.tv_breeding_house_humidity));
        setTextColorByGrade(co2AlarmGrade, (TextView) holder.getView(R.id.tv_breeding_house_co2));


    }

    /**
     * 报警字体变颜色
     */
    private void setTextColorByGrade(String grade, TextView textView) {
        // Grade "1" paints yellow and "2" paints orange-red; "null", "" or any other value keeps
        // the layout's plain color, which a recycled row must get back.
        textView.setTextColor(Color.parseColor("#333333"));
        // "null" matches neither comparison below, so skipping it leaves the same color the
        // comparisons would.
        if(!"null".equals(grade)){
            if("1".equals(grade)){
                textView.setTextColor(Color.parseColor("#eae513"));
            }else if("2".equals(grade)){
                textView.setTextColor(Color.parseColor("#FF4500"));
            }
        }
    }

}
