/*
 * Shows alarm records as RecyclerView rows, each with the device's name, the record's time shifted
 * into the device's time zone with an offset label, an event message and a status icon.
 * onCreateViewHolder inflates the row layout, and the holder looks up its views once.
 * onBindViewHolder fills those views from the record at the given position, but only when the
 * record's serial number is found in the session's product map. Message and icon depend on whether
 * the alarm is a plain event or an error code, and any exception thrown while binding is caught
 * inside the method.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.AlarmRecord;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PriceTier;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.Date;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its current size, so changes the owner
     * makes show once the adapter is notified.
     */
    private List<AlarmRecord> items;
    private Context context;
    private Activity activity;

    public EventListAdapter(List<AlarmRecord> items, Context ctx, Activity activity) {
        this.items = items;
        this.context = ctx;
        this.activity = activity;
    }

    @Override
    public EventListAdapter.EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_adapter, parent , false);
        return new EventViewHolder(view);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(EventListAdapter.EventViewHolder holder, final int position) {

        try {
            String eventMsg = "";
            int colorCode = 0;
            boolean isAbnormal = false;
            final AlarmRecord product = items.get(position);

            // A record whose serial number has no entry here gets nothing set, so a recycled row
            // keeps the name, time and icon of the record it last showed.
            if(LicenseSession.getProductsByName().containsKey(product.getSerialNumber())) {
                UserProfile pc = (UserProfile) LicenseSession.getProductsByName().get(product.getSerialNumber());
                holder.nameText.setText(pc.getEmail());
                // The label and the shift below use the same hours value; for 5.5 hours the
                // timestamp moves forward by 5.5 × 3,600,000 = 19,800,000 ms.
                String timeZone = "(" + PowerPanelUtils.formatUtcOffset(pc.getTimezoneHours()) + ")";
                // Shift the timestamp by the device's UTC offset given in hours
                holder.timeText.setText(PowerPanelUtils.getSlashDateTimeFormat().format(new Date(product.getTimestamp() + (long)(pc.getTimezoneHours() * 3600f * 1000f))) + timeZone);

                // Only the event and errorCode kinds set a message and icon; any other kind leaves
                // the row's previous text and image.
                switch (product.getAlarm().getKind()) {
                    case event:
                        holder.eventText.setText(PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), product.getAlarm().getText()));
                        // Clears a tier color that an error row may have left as background on a
                        // recycled view.
                        holder.stateImage.setBackgroundColor(0);
                        // A level outside these four leaves whatever image the recycled view had.
                        switch (product.getAlarm().getLevel()) {
                            case warning:
                                holder.stateImage.setImageResource(R.drawable.log_icon_event_status_warning);
                                break;
                            case offline:
                                holder.stateImage.setImageResource(R.drawable.log_icon_event_status_offline);
                                break;
                            case critical:
                                holder.stateImage.setImageResource(R.drawable.log_icon_event_status_critical);
                                break;
                            case normal:
                                holder.stateImage.setImageResource(R.drawable.log_icon_event_status_normal);
                                break;
                            default:
                                break;
                        }
                        break;
                    case errorCode: {
                        // Known codes flagged this way show only the message, others are prefixed with the code
                        isAbnormal = PowerPanelUtils.errorEvents.containsKey(product.getAlarm().getSource()) && PowerPanelUtils.errorEvents.get(product.getAlarm().getSource()).isFlag();
                        // The tier is found by the record's level code, and its minimum quantity
                        // is used directly as a color int; with no tier or no value, the
                        // background stays dark grey #3b3b3b.
                        PriceTier thisT = (PriceTier) LicenseSession.getPriceTiersByKey().get(product.getLevelCode());
                        colorCode = Color.parseColor("#3b3b3b");
                        if(thisT != null && thisT.getMinQuantity() != null) {
                            colorCode = thisT.getMinQuantity();
                        }

                        // An active fault shows the hardware fault icon on the tier color, while a
                        // restored one shows the normal icon with background 0, which is
                        // transparent.
                        if(product.isActive()) {
                            holder.stateImage.setImageResource(R.drawable.log_icon_hardware_fault);
                            holder.stateImage.setBackgroundColor(colorCode);
                        } else {
                            holder.stateImage.setImageResource(R.drawable.log_icon_event_status_normal);
                            holder.stateImage.setBackgroundColor(0);
                        }

                        String prefix = "";

                        // Only restored records get the restore prefix; an active error reads
                        // "E05, <message>" with no prefix.
                        if(!product.isActive()) {
                            prefix = context.getResources().getString(R.string.restore_event) + " ";
                        }

                        if(isAbnormal) {
                            eventMsg = prefix + PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), product.getAlarm().getText());
                        } else {
                            // For code E05, restored and not hidden, this reads "<restore_event> E05,
                            // <message>".
                            eventMsg = prefix + product.getAlarm().getSource() + ", "+ PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), product.getAlarm().getText());
                        }

                        holder.eventText.setText(eventMsg);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Any exception, for example a failed cast from the session maps or a missing string,
            // ends binding for this row without being rethrown, so the row keeps whatever was set
            // before the failure.
            ex.getStackTrace();
        }
    }

    /**
     * Looks up each row view once at creation, so binding only sets values.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout listLayout;
        public ImageView stateImage;
        public TextView nameText, timeText, eventText;

        public EventViewHolder(View itemView) {
            super(itemView);
            listLayout = itemView.findViewById(R.id.listLayout);
            stateImage = itemView.findViewById(R.id.stateImg);
            nameText = itemView.findViewById(R.id.nameText);
            timeText = itemView.findViewById(R.id.timeText);
            eventText = itemView.findViewById(R.id.eventText);
        }
    }
}
