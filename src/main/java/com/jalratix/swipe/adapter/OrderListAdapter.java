/*
 * Shows orders from JSON records as rows with order number, amount, creation time, a colored
 * status label and icon, and an SMS button. The SMS click reads the row position from the button's
 * tag and passes that record to OrdersActivity.sendSMS. refresh swaps the list reference and
 * redraws; unlike the dashboard list, nothing is sorted. Rows are reused through a holder kept in
 * the view's tag.
 */
package com.jalratix.swipe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratix.swipe.OrdersActivity;
import com.jalratix.swipe.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends BaseAdapter {

    private List<JSONObject> mJsonObjects = new ArrayList<>();
    private Context mContext;
    private static DecimalFormat df2 = new DecimalFormat(".000");

    public OrderListAdapter(Context context, List<JSONObject> jsonObjects) {
        mContext = context;
        mJsonObjects = jsonObjects;
    }

    public void refresh(List<JSONObject> jsonObjects) {
        mJsonObjects = jsonObjects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJsonObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mJsonObjects.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final MyViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MyViewHolder();
            convertView = inflater.inflate(R.layout.order_new_list_item, null);
            viewHolder.orderNumber = convertView.findViewById(R.id.order_id__tv);
            viewHolder.amount = convertView.findViewById(R.id.amount_tv);
            viewHolder.status = convertView.findViewById(R.id.order_status_tv);
            viewHolder.sms = convertView.findViewById(R.id.sms_tv);
            viewHolder.date = convertView.findViewById(R.id.created_date_tv);
            viewHolder.statusImage = convertView.findViewById(R.id.status_icon_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyViewHolder) convertView.getTag();
        }
        final JSONObject jsonObject = mJsonObjects.get(position);

        // The position is stored on each bind because a recycled view can now show a different
        // row; the click reads the tag at click time, so it sends the record currently displayed.
        viewHolder.sms.setTag(position);

        viewHolder.sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int j = (int) view.getTag();

                // Looks the record up in mJsonObjects at click time, so after refresh the index
                // points into the new list.
                OrdersActivity.sendSMS(mJsonObjects.get(j));
            }
        });

        // Any exception stops the remaining steps, leaving fields after the failing one as the
        // recycled view last showed them.
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            // Cuts CreatedDate before its last ":" to drop the seconds, then parses to the minute:
            // a value ending "T14:05:30" is parsed from its text ending "T14:05".
            Date date = dt.parse(jsonObject.getString("CreatedDate").substring(0, jsonObject.getString("CreatedDate").lastIndexOf(":")).trim());
            // Day without a leading zero, short month name in the default locale, then 24-hour
            // time.
            SimpleDateFormat dt1 = new SimpleDateFormat("d MMM yyyy, HH:mm");
            String displayDate = dt1.format(date);
            viewHolder.date.setText(displayDate);
            // An OrderID whose text is "null", in any letter case, is displayed as "N/A".
            viewHolder.orderNumber.setText(jsonObject.getString("OrderID").equalsIgnoreCase("null") ? "N/A" : jsonObject.getString("OrderID"));
            // The amount_of_KD string, a space, then the amount to three decimals: "12.5" shows as
            // the prefix followed by "12.500".
            viewHolder.amount.setText(mContext.getString(R.string.amount_of_KD) + " " + df2.format(Double.parseDouble(jsonObject.getString("Amount"))));

            String status = jsonObject.getString("Result");

            // Every branch sets the label text, SMS enabled state, both colors and the icon, so a
            // recycled row never keeps another order's status look; any Result other than the two
            // captured values is shown as canceled with SMS disabled.
            if (status.equals("NOT CAPTURED")) {

                viewHolder.status.setText(mContext.getString(R.string.failed));
                viewHolder.sms.setEnabled(true);
                viewHolder.sms.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary_11));
                viewHolder.status.setBackgroundColor(mContext.getResources().getColor(R.color.red));
                viewHolder.statusImage.setImageResource(R.drawable.icon_paymnet_cancel);

            } else if (status.equals("CAPTURED")) {

                viewHolder.status.setText(mContext.getString(R.string.successful));
                viewHolder.sms.setEnabled(true);
                viewHolder.sms.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary_11));
                viewHolder.status.setBackgroundColor(mContext.getResources().getColor(R.color.colorGreen));
                viewHolder.statusImage.setImageResource(R.drawable.transaction_successfull_icon);

            } else {

                viewHolder.status.setText(mContext.getString(R.string.canceled));
                viewHolder.sms.setEnabled(false);
                viewHolder.sms.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary_22));
                viewHolder.status.setBackgroundColor(mContext.getResources().getColor(R.color.colorYellow));
                viewHolder.statusImage.setImageResource(R.drawable.icon_pending);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    class MyViewHolder {
        TextView orderNumber, amount, status, sms, date;
        ImageView statusImage;
    }

}
