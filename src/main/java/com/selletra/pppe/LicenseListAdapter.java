/*
 * Each row shows one ActivationStatus. The selection is kept in the static
 * ActivateLicenseActivity.matchedLicense rather than in the adapter, and every bind compares
 * against it, so a selection set elsewhere appears after the next redraw. With selectable false,
 * the radio is gone and rows ignore taps.
 */
package com.selletra.pppe;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.model.ActivationStatus;

import java.util.List;

/**
 * Lists licenses: number, level and remaining days. When selectable, a tap makes the row
 * ActivateLicenseActivity.matchedLicense and broadcasts "refreshList" so the screen redraws.
 */
public class LicenseListAdapter extends RecyclerView.Adapter<LicenseListAdapter.LicenseHolder> {

    private List<ActivationStatus> licenses;
    private Context context;
    private boolean selectable;

    public LicenseListAdapter(List<ActivationStatus> licenses, Context context, boolean selectable) {
        this.licenses = licenses;
        this.context = context;
        this.selectable = selectable;
    }

    public static class LicenseHolder extends RecyclerView.ViewHolder {

        public LinearLayout listLayout;
        public TextView licenseText;
        public TextView levelText;
        public TextView dayText;
        public ImageView selectRadio;

        public LicenseHolder(View view) {
            super(view);
            listLayout = view.findViewById(R.id.listLayout);
            licenseText = view.findViewById(R.id.licenseText);
            levelText = view.findViewById(R.id.levelText);
            dayText = view.findViewById(R.id.dayText);
            selectRadio = view.findViewById(R.id.selectRadio);
        }
    }

    @Override
    public LicenseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.license_list_adapter, parent, false);
        return new LicenseHolder(view);
    }

    @Override
    public void onBindViewHolder(LicenseHolder holder, int position) {
        final ActivationStatus license = licenses.get(position);
        holder.licenseText.setText(license.getMessage());
        // Shown as OrderAdapter shows a licence order's level: the label and the level's ordinal.
        holder.levelText.setText(license.getLevel() != null ? context.getResources().getString(R.string.level_level) + " " + license.getLevel().ordinal() : "");
        // A null attempt count leaves the text empty; otherwise the count is joined with no space
        // to days_license, so 30 gives "30" followed by that string.
        holder.dayText.setText(license.getAttempts() != null ? license.getAttempts() + context.getResources().getString(R.string.days_license) : "");
        holder.selectRadio.setVisibility(selectable ? View.VISIBLE : View.GONE);
        // Compared by identity: the radio turns active only for the very object stored in
        // matchedLicense, so an equal license from a reloaded list stays unmarked.
        holder.selectRadio.setImageResource(license == ActivateLicenseActivity.matchedLicense ? R.drawable.btn_radio_active_blue : R.drawable.btn_radio);
        // Null removes the click handling, so a row of a non-selectable list does nothing on a
        // tap.
        holder.listLayout.setOnClickListener(selectable ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivateLicenseActivity.matchedLicense = license;
                // The adapter does not notify itself; it relies on the receiver of the local
                // "refreshList" broadcast to redraw, which is what moves the active radio to this
                // row.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refreshList"));
            }
        } : null);
    }

    @Override
    public int getItemCount() {
        return licenses.size();
    }
}
