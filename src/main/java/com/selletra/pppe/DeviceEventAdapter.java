/*
 * Turns a list of AlarmRecord entries into rows, each showing a device-local timestamp, a message
 * and a status icon. For each row, the record's serial number is looked up in
 * LicenseSession.getProductsByName(). If there is no match, nothing is set on that row. Plain
 * event records get an icon chosen by alarm level. Error-code records get a fault or normal icon,
 * tinted from the price tier keyed by the record's level code while active, and the message is
 * prefixed with the restore text once inactive. Any exception thrown while binding is caught, so
 * one bad record does not stop the rest of the list.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.AlarmRecord;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PriceTier;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.Date;
import java.util.List;

public class DeviceEventAdapter extends RecyclerView.Adapter<DeviceEventAdapter.DeviceEventViewHolder> {
    /**
     * Holds the caller's list by reference, so changes the caller makes to it are seen at the next
     * bind.
     */
    private List<AlarmRecord> events;
    private Context context;
    private Activity activity;
    public DeviceEventAdapter(List<AlarmRecord> events, Context context, Activity activity) {
        this.events = events;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onBindViewHolder(DeviceEventViewHolder holder, final int position) {
        try {
            AlarmRecord event = events.get(position);
            // The device lookup supplies the timezone offset that the time and its label both
            // depend on.
            if (LicenseSession.getProductsByName().containsKey(event.getSerialNumber())) {
                UserProfile device = LicenseSession.getProductsByName().get(event.getSerialNumber());
                String timezoneText = "(" + PowerPanelUtils.formatUtcOffset(device.getTimezoneHours()) + ")";
                // Shifts the UTC millisecond timestamp by the device's offset in hours before
                // formatting. For example, 8.0 hours adds 28,800,000 ms and 5.5 hours adds
                // 19,800,000 ms. The label then appends the same offset formatted by
                // formatUtcOffset.
                holder.timeText.setText(PowerPanelUtils.getSlashDateTimeFormat().format(new Date(event.getTimestamp() + (long) (device.getTimezoneHours() * 3600.0f * 1000.0f))) + timezoneText);
                // Only the event and errorCode kinds set the message and icon; any other kind
                // leaves them as they were, with only the time updated.
                switch (event.getAlarm().getKind()) {
                    case event:
                        holder.eventText.setText(PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), event.getAlarm().getText()));
                        holder.stateImage.setBackgroundColor(Color.TRANSPARENT);
                        // A level with no case here, such as hardware, keeps whatever image the
                        // recycled row already showed.
                        switch (event.getAlarm().getLevel()) {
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
                        break;
                    case errorCode:
                        // This is true only when the source is a key in errorEvents and the mapped
                        // Alarm's isFlag() is true; it decides whether the source name is left out
                        // of the message.
                        boolean isOutlet = PowerPanelUtils.errorEvents.containsKey(event.getAlarm().getSource()) && PowerPanelUtils.errorEvents.get(event.getAlarm().getSource()).isFlag();
                        // The tier may be null when no tier exists for this level code; the
                        // default color below then stays in use.
                        PriceTier priceTier = LicenseSession.getPriceTiersByKey().get(event.getLevelCode());
                        int color = Color.parseColor("#3b3b3b");
                        // The tier's getMinQuantity value is used directly as an ARGB color int
                        // whenever it is present.
                        if (priceTier != null && priceTier.getMinQuantity() != null) {
                            Integer priceTierColor = priceTier.getMinQuantity();
                            color = priceTierColor.intValue();
                        }
                        // An active fault shows the fault icon on the tier color, while a restored
                        // one shows the normal icon on a transparent background.
                        holder.stateImage.setImageResource(event.isActive() ? R.drawable.log_icon_hardware_fault : R.drawable.log_icon_event_status_normal);
                        holder.stateImage.setBackgroundColor(event.isActive() ? color : Color.TRANSPARENT);
                        String activeText;
                        if (event.isActive()) {
                            activeText = "";
                        } else {
                            String restoreText = context.getResources().getString(R.string.restore_event) + " ";
                            activeText = restoreText;
                        }
                        // For example, an active record with source "PDU1" and isOutlet false
                        // reads "PDU1, " plus the resolved message. When the record is inactive,
                        // the restore_event string and a space come first. When isOutlet is true,
                        // the source and comma are dropped.
                        String errorText = isOutlet ? activeText + PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), event.getAlarm().getText()) : activeText + event.getAlarm().getSource() + ", " + PowerPanelUtils.getStringByName(context.getResources(), context.getPackageName(), event.getAlarm().getText());
                        holder.eventText.setText(errorText);
                        break;
                }
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    @Override
    public DeviceEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; attaching here would
        // add it to the parent twice.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_event_list_adapter, parent, false);
        DeviceEventViewHolder holder = new DeviceEventViewHolder(view);
        return holder;
    }

    /**
     * Looks up the row's four views once per inflated layout, so rebinding a recycled row avoids
     * repeated findViewById calls.
     */
    public static class DeviceEventViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout listLayout;
        public ImageView stateImage;
        public TextView timeText;
        public TextView eventText;

        public DeviceEventViewHolder(View itemView) {
            super(itemView);

            listLayout = itemView.findViewById(R.id.listLayout);
            stateImage = itemView.findViewById(R.id.stateImg);
            timeText = itemView.findViewById(R.id.timeText);
            eventText = itemView.findViewById(R.id.eventText);
        }
    }
}
