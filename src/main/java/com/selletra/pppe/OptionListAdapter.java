/*
 * The hosting activity's class alone decides which static index of SignUp1Activity a row reads and
 * writes, and both lists share this adapter and the list_adapter layout. The stored value is the
 * row position, so it keeps its meaning only while the list keeps the same order.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of a single-choice list for sign-up: the countries of CountryActivity or the occupations of
 * OccupationActivity. A tap stores the row's position as SignUp1Activity's chosen index, which
 * SignUp1Activity shows in onRestart, and closes the list. The current choice carries the check.
 */
public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.OptionViewHolder> {
    private List<String> items;
    private Context context;
    private Activity activity;

    public OptionListAdapter(List<String> items, Context context, Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, final int position) {
        // OccupationActivity extends CountryActivity, so only this instanceof test on the subclass
        // tells the two lists apart; a plain CountryActivity counts as the country list.
        final boolean occupation = activity instanceof OccupationActivity;
        holder.nameText.setText(items.get(position));
        // INVISIBLE rather than GONE keeps the check's space, so names line up whether or not a
        // row is chosen; an index that matches no position leaves every row unchecked.
        holder.checkImage.setVisibility(position == (occupation ? SignUp1Activity.occupationIndex : SignUp1Activity.countryIndex) ? View.VISIBLE : View.INVISIBLE);
        holder.listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (occupation) {
                    SignUp1Activity.occupationIndex = position;
                } else {
                    SignUp1Activity.countryIndex = position;
                }
                // The index is written before finish, so it is already set when the sign-up screen
                // returns.
                activity.finish();
            }
        });
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_adapter, parent, false);
        return new OptionViewHolder(view);
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout listLayout;
        public TextView nameText;
        public ImageView checkImage;
        public OptionViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.listName);
            listLayout = itemView.findViewById(R.id.listLayout);
            checkImage = itemView.findViewById(R.id.checkImage);
        }
    }
}
