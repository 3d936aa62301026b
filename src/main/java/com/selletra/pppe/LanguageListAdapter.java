/*
 * Each row is bound from one position in languageCodes, so the row count, the shown name (looked
 * up in PowerPanelUtils.locales) and the stored code all come from that list. A tap calls
 * TrialState.setTrialStart with the code, writes the code into encrypted preferences, then
 * restarts the task whatever the write's outcome.
 */
package com.selletra.pppe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.TrialState;

/**
 * Lists PowerPanelUtils.languageCodes, each named in its own language, with the one matching the
 * current locale marked. Picking one stores it as "language.store" and restarts the app from
 * MainActivity, which applies the stored language at start.
 */
public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.LanguageViewHolder> {

    private Activity activity;

    public LanguageListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return PowerPanelUtils.languageCodes.size();
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        final String code = PowerPanelUtils.languageCodes.get(position);
        holder.nameText.setText(PowerPanelUtils.getLocaleDisplayName(PowerPanelUtils.locales.get(code)));
        // The mark is worked out on every bind from the running configuration, not from the stored
        // value, so until the restart the old language keeps it.
        holder.checkImage.setImageResource(PowerPanelUtils.isLocaleMatch(activity.getResources().getConfiguration().locale, code)
                ? R.drawable.btn_radio_active : R.drawable.btn_radio);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrialState.setTrialStart(code);
                try {
                    // Opens the encrypted preferences file "com.selletra.pppe", creating or
                    // fetching its AES-256-GCM master key in the Android keystore; if this or the
                    // write throws, the exception is caught and the stored language stays as it
                    // was.
                    SharedPreferences prefs = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), activity, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("language.store", code);
                    editor.apply();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                Intent intent = new Intent();
                // NEW_TASK with CLEAR_TASK drops every activity of the current task, so no screen
                // survives with text in the old language and MainActivity becomes the only one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(activity, MainActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_list_adapter, parent, false);
        return new LanguageViewHolder(v);
    }

    public static class LanguageViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        public TextView nameText;
        public ImageView checkImage;

        public LanguageViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.languageLayout);
            nameText = v.findViewById(R.id.languageName);
            checkImage = v.findViewById(R.id.languageCheck);
        }
    }
}
