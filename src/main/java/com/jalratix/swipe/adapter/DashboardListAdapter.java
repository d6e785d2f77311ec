/*
 * Displays JSON transaction records as rows showing amount, date and a red or green status icon,
 * ordered newest first by PostDate. The constructor and refresh both take the caller's list and
 * sort it in place, so that list is reordered too. refresh then tells the view to redraw. getView
 * reuses row views through a holder stored in the view's tag.
 */
package com.jalratix.swipe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratix.swipe.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardListAdapter extends BaseAdapter {

    private List<JSONObject> mJsonObjects = new ArrayList<>();
    private Context mContext;
    /**
     * Pattern ".000" always gives three decimals and forces no integer digit: 0.5 formats as
     * ".500" and 12.3456 as "12.346".
     */
    private static DecimalFormat df2 = new DecimalFormat(".000");

    public DashboardListAdapter(Context context, List<JSONObject> jsonObjects) {
        mContext = context;
        mJsonObjects = jsonObjects;

        // Sorting here as well as in refresh keeps the order rule for the first list too.
        sortingByDate();
    }

    public void refresh(List<JSONObject> jsonObjects) {

        mJsonObjects = jsonObjects;
        sortingByDate();
        notifyDataSetChanged();
    }

    /**
     * Newest PostDate first. An entry that lacks PostDate or fails to parse counts as the oldest,
     * so the order is the same whichever pair is compared.
     */
    public void sortingByDate() {

        // Created on each sort and used only inside this comparator; the pattern has no zone, so
        // times are read in the device's default time zone.
        final SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Newest entries first
        Collections.sort(mJsonObjects, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {

                // Swapping the arguments gives descending order: the later PostDate compares
                // greater and so comes first, while entries falling back to Date(0) sink to the
                // end.
                return postDate(rhs).compareTo(postDate(lhs));
            }

            private Date postDate(JSONObject jsonObject) {

                try {

                    return myFormat.parse(jsonObject.getString("PostDate"));

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Epoch fallback for a missing key or an unparsable value, which places such
                // entries after every later post date.
                return new Date(0);
            }
        });

    }

    @Override
    public int getCount() {
        return mJsonObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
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
            // Inflated without a parent, so the row root's layout attributes are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.dashboard_timeline_list_item, null);
            viewHolder.amount = convertView.findViewById(R.id.amount_tv);
            viewHolder.date = convertView.findViewById(R.id.date_tv);
            viewHolder.status = convertView.findViewById(R.id.status_imv);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (MyViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = mJsonObjects.get(position);

        try {

            // A non-numeric Amount throws NumberFormatException, caught below, so the date and
            // icon of a recycled row keep their earlier values.
            viewHolder.amount.setText(df2.format(Double.parseDouble(jsonObject.getString("Amount"))));

            // Keeps the part of CreatedDate before the first "T"; a value without "T" is shown
            // whole.
            String[] dateTime = jsonObject.getString("CreatedDate").split("T");
            String displayDate = dateTime[0];
            viewHolder.date.setText(displayDate);

            // Only the exact string "NOT CAPTURED" gets the red icon; every other Result value
            // gets green.
            if (jsonObject.getString("Result").equals("NOT CAPTURED"))
                viewHolder.status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_status_red_24dp));
            else
                viewHolder.status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_status_green_24dp));


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    class MyViewHolder {
        TextView amount, paymentId, date;
        ImageView status;
    }


}
