/*
 * Binds JSON question-and-answer entries to RecyclerView rows, setting both texts and, when the
 * selected language is "ar", a left-pointing chevron. Each bind attaches a slide-in-from-right
 * animation to the row. updateList swaps the list reference and redraws every row.
 */
package com.jalratix.swipe.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQListAdapter extends RecyclerView.Adapter<FAQListAdapter.MyViewHolder> {

    private Context mContext;

    private List<JSONObject> mFAQList;

    /**
     * Finds the three child views once per inflated row so binding does not search the layout
     * again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView question, answer;
        public ImageView image;

        public MyViewHolder(View view) {
            super(view);
            question = view.findViewById(R.id.question_tv);
            answer = view.findViewById(R.id.answer_tv);
            image = view.findViewById(R.id.expand_imv);
        }
    }


    public FAQListAdapter(List<JSONObject> mappingList, Context context) {

        mFAQList = mappingList;
        mContext = context;
    }

    public void updateList(List<JSONObject> mappingList) {
        mFAQList = mappingList;
        notifyDataSetChanged();
    }

    /**
     * Slides a view from one full parent width to the right (+1.0 relative to parent) to its own
     * place over 500 ms, speeding up as it goes.
     */
    private Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,       Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,       Animation.RELATIVE_TO_PARENT, 0.0f
        );

        inFromRight.setDuration(500);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private void setFadeAnimation(View view) {

        AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(100);
        view.startAnimation(anim);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params while leaving attachment to the RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        JSONObject jsonObject = mFAQList.get(position);
        try {
            holder.question.setText(jsonObject.getString("Question"));
            holder.answer.setText(jsonObject.getString("Answer"));

            // For other languages the image is not set here, so the row keeps whatever drawable it
            // already shows.
            if (Manager.getSelectedLanguage(mContext).equals("ar")) {
                // API 21 added the getDrawable overload that takes a theme; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_chevron_left_24dp, mContext.getTheme()));
                else
                    holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_chevron_left_24dp));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set on every bind, so a recycled row slides in again each time it is rebound.
        holder.itemView.setAnimation(inFromRightAnimation());
    }

    @Override
    public int getItemCount() {
        return mFAQList.size();
    }
}
