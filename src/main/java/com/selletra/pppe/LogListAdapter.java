/*
 * Binds device readings to log cards showing a local timestamp with its UTC offset label, an
 * optional event area, and output voltage, battery capacity and runtime with "--" placeholders for
 * missing values. The event area shows either the reading's single alarm as a level icon with
 * localized text, or a comma-joined list of its alarms map, whose two-part keys also pick the
 * error marker's colour from LicenseSession price tiers. Tapping a card stores the reading with
 * LicenseSession.setSelectedReading and opens StatusLogDetailActivity, which has to read it from
 * there. Binding needs LicenseSession.getDefaultProduct() to be non-null.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.Alarm;
import com.selletra.powerpanellibrary.model.DeviceReading;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PriceTier;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class LogListAdapter extends RecyclerView.Adapter<LogListAdapter.LogViewHolder> {
    private List<DeviceReading> items;

    private Context context;

    private Activity activity;

    public LogListAdapter(List<DeviceReading> items, Context context, Activity activity){
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, int position) {

        // final so the click listener opens this row's reading.
        final DeviceReading reading = items.get(position);

        holder.logLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before startActivity so the detail screen finds it.
                LicenseSession.setSelectedReading(reading);

                Intent intent = new Intent();
                intent.setClass(context, StatusLogDetailActivity.class);
                activity.startActivity(intent);
            }
        });

        String timeFormat = "(" + PowerPanelUtils.formatUtcOffset(LicenseSession.getDefaultProduct()
                .getTimezoneHours()) + ")";

        // The UTC timestamp is shifted by the product's timezone hours before formatting. Example:
        // 8 hours adds 8*3600*1000 = 28,800,000 ms; 5.5 hours adds 19,800,000 ms, since the cast
        // to long comes after the float multiply.
        holder.timeText.setText(PowerPanelUtils.getSlashDateTimeFormat().format(new Date
                (reading.getTimestamp() + (long)(LicenseSession.getDefaultProduct()
                        .getTimezoneHours()*3600*1000))) + timeFormat);

        // Shown when there is a single alarm or at least one entry in the alarms map.
        holder.eventLayout.setVisibility(reading.getAlarm() != null || !reading.getAlarms().isEmpty() ? View.VISIBLE : View.GONE);

        PriceTier priceVariation = null;
        boolean isUsingAlertLevel = false;

        if (reading.getAlarms().isEmpty()) {
            holder.errorImage.setVisibility(View.GONE);
        }
        else {

            holder.errorImage.setVisibility(View.VISIBLE);

            // Colour the error marker by the highest matching tier
            for (Map.Entry<String, Alarm> entry : reading.getAlarms().entrySet()) {
                // Only keys with exactly two dot-separated parts count, and only the second part
                // is looked up. Example: "ups.overload" checks tier key "overload"; keys like
                // "overload" or "a.b.c" are skipped along with their flag.
                String[] keys = entry.getKey().split("\\.");
                if (keys.length == 2) {
                    if (LicenseSession.getPriceTiersByKey().containsKey(keys[1])) {
                        if (priceVariation != null) {

                            PriceTier tier = LicenseSession.getPriceTiersByKey().get(keys[1]);

                            PriceTier temp = priceVariation;

                            // The tier with the larger getMaxQuantity wins; on a tie the one met
                            // first stays, so map iteration order decides between equals.
                            if (tier.getMaxQuantity() > temp.getMaxQuantity()) {
                                priceVariation = tier;
                            }
                        } else {
                            priceVariation = LicenseSession.getPriceTiersByKey().get(keys[1]);
                        }
                    }

                    // One flagged alarm with a two-part key is enough to switch the event list
                    // below to localized texts.
                    if (entry.getValue().isFlag())
                    {
                        isUsingAlertLevel = true;
                    }
                }
            }

            if (priceVariation != null) {
                // The chosen tier's getMinQuantity value is passed as the colour int.
                holder.errorImage.setBackgroundColor(priceVariation.getMinQuantity());
            } else {
                holder.errorImage.setBackgroundColor(Color.parseColor("#3b3b3b"));
            }
        }

        // A single alarm takes precedence for the text and icon; the alarms map then only sets the
        // error marker.
        if (reading.getAlarm() != null) {

            holder.stateImage.setVisibility(View.VISIBLE);

            Alarm alarm = reading.getAlarm();

            if (alarm != null && alarm.getLevel() != null) {
                // Levels other than these four leave the icon as last set on this holder.
                switch (alarm.getLevel()) {
                    case normal:
                        holder.stateImage.setImageResource(R.drawable.log_icon_event_status_normal);
                        break;
                    case warning:
                        holder.stateImage.setImageResource(R.drawable.log_icon_event_status_warning);
                        break;
                    case critical:
                        holder.stateImage.setImageResource(R.drawable.log_icon_event_status_critical);
                        break;
                    case offline:
                        holder.stateImage.setImageResource(R.drawable.log_icon_event_status_offline);
                        break;
                }

                if (alarm.getText() != null) {
                    // The alarm text is a string resource name, resolved through getStringByName.
                    holder.eventText.setText(PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), alarm.getText()));
                }
            }
        }
        else {

            holder.stateImage.setVisibility(View.GONE);

            String events = "";

            // Entries are joined with ", " in map iteration order: localized texts when a flagged
            // alarm was seen, otherwise raw source names.
            for (Map.Entry<String, Alarm> entry : reading.getAlarms().entrySet()) {
                if (!events.isEmpty()) {
                    events += ", ";
                }

                events += isUsingAlertLevel ?
                        PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), entry.getValue().getText()) :
                        entry.getValue().getSource();
            }

            // Only a lone, unflagged event whose source is a key of PowerPanelUtils.errorEvents
            // gets that error's localized text appended. Example: one source "S" found there shows
            // "S, <text>"; two events already contain a comma and get nothing added.
            if (!isUsingAlertLevel && !events.contains(",") && PowerPanelUtils.errorEvents.containsKey(events)) {
                events += ", " + PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), PowerPanelUtils.errorEvents.get(events).getText());
            }

            holder.eventText.setText(events);
        }

        // Missing values show "--" followed by the unit.
        holder.voltageText.setText(reading.getOutputVoltage() != null ? Float.toString(reading.getOutputVoltage()) + "V" : "--V");
        holder.capacityText.setText(reading.getBatteryCapacity() != null ? Float.toString(reading.getBatteryCapacity()) + "%" : "--%");

        Integer minutes;

        if ((minutes = reading.getBatteryRuntime()) != null) {
            // The Integer runtime is widened to float, so 45 shows as "45.0mins".
            holder.runtimeText.setText(Float.toString(reading.getBatteryRuntime()) + "mins");
        }
        else {
            holder.runtimeText.setText("--mins");
        }
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_list_adapter, parent, false);
        LogViewHolder vh = new LogViewHolder(v);

        // The background is set once per holder; mutate() gives this view its own drawable so
        // painting it white leaves other users of corner_radius_10 unchanged.
        vh.logLayout.setBackgroundResource(R.drawable.corner_radius_10);

        ((GradientDrawable)vh.logLayout.getBackground().mutate()).setColor(Color.WHITE);
        return vh;
    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public LinearLayout logLayout;

        public TextView timeText;
        public LinearLayout eventLayout;
        public ImageView errorImage;
        public ImageView stateImage;
        public TextView eventText;

        public TextView voltageText;
        public TextView capacityText;
        public TextView runtimeText;

        public LogViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.listLayout);
            logLayout = v.findViewById(R.id.logLayout);
            timeText = v.findViewById(R.id.timeText);
            eventLayout = v.findViewById(R.id.eventLayout);
            errorImage = v.findViewById(R.id.errorImg);
            stateImage = v.findViewById(R.id.stateImg);
            eventText = v.findViewById(R.id.eventText);
            voltageText = v.findViewById(R.id.voltageText);
            capacityText = v.findViewById(R.id.capacityText);
            runtimeText = v.findViewById(R.id.runtimeText);
        }
    }
}
