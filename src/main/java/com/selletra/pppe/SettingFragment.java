package com.selletra.pppe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanLevel;
import com.selletra.powerpanellibrary.model.TrialState;

import java.util.Calendar;

public class SettingFragment extends Fragment {
    private View rootView;
    private RelativeLayout alertLayout, shareLayout, languageLayout, pushLayout, tempLayout, contactLayout;
    private LinearLayout preferenceLayout, versionLayout, supportLayout, topLayout;
    private TextView productLink, versionText, currentLanguage, supportLink, contactLink, tempText, copyrightText;

    /**
     * No arguments Bundle is set, so the fragment carries no state through one.
     */
    public static SettingFragment newInstance() {
        return  new SettingFragment();
    }

    /**
     * Hands the address to whichever activity handles ACTION_VIEW for it, typically a browser.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // rootView stays null until onCreateView has run, and currentLanguage is assigned there.
        // This check keeps the label update from reaching an unset field when the hint arrives
        // before the view exists.
        if (rootView != null) {
            if (isVisibleToUser) {
                // The language label is refreshed only when the current page is 3.
                if (LicenseSession.getCurrentPage() == 3) {
                    // The locale is looked up in PowerPanelUtils.locales by the language_code
                    // string of the current resources. The label therefore follows the language
                    // the app resources are loaded in.
                    currentLanguage.setText(PowerPanelUtils.getLocaleDisplayName(PowerPanelUtils.locales.get(getContext().getResources().getString(R.string.language_code))));
                }
            }
        }
    }

    public void showTempMenu(@NonNull View v) {
        // Gravity.RIGHT aligns the popup to the right edge of the tapped row.
        PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
        // Both items use group 0 and item id 0, so only their order values 0 and 1 tell them apart
        // in the listener.
        popup.getMenu().add(0, 0, 0, getResources().getString(R.string.temp_c_settings));
        popup.getMenu().add(0, 0, 1, getResources().getString(R.string.temp_f_settings));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Order 0 is Celsius, order 1 is Fahrenheit
                switch (menuItem.getOrder()) {
                    // The first item sets TrialState's expired flag to true and the second sets it
                    // to false. onCreateView reads the same flag to choose the initial label.
                    case 0:
                        TrialState.setExpired(true);
                        tempText.setText(getResources().getString(R.string.temp_c_settings));
                        break;
                    case 1:
                        TrialState.setExpired(false);
                        tempText.setText(getResources().getString(R.string.temp_f_settings));
                        break;
                }
                try {
                    // The flag is saved under temp.setting.store in the preferences file
                    // com.selletra.pppe, with keys and values encrypted using a master key from
                    // MasterKeys. apply() writes in the background.
                    SharedPreferences sharedPreferences = EncryptedSharedPreferences.create("com.selletra.pppe", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), getContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("temp.setting.store", TrialState.isExpired());
                    editor.apply();
                } catch (Exception e) {
                    // Any failure in creating the key or the preferences is caught here. The label
                    // and the in-memory flag have already changed, and the click is still reported
                    // as handled.
                    e.getStackTrace();
                }

                return true;
            }
        });
        // R.menu.empty_menu is inflated into the same menu after the two items are added, just
        // before the popup is shown.
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * @return 返回當前view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        topLayout = rootView.findViewById(R.id.topLayout);
        // mutate() gives each card its own drawable state, so coloring it white leaves other users
        // of corner_radius_10 untouched.
        topLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) topLayout.getBackground().mutate()).setColor(Color.WHITE);
        alertLayout = rootView.findViewById(R.id.alertLayout);
        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), AlertSettingActivity.class);
                startActivity(intent);
            }
        });
        shareLayout = rootView.findViewById(R.id.shareLayout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is only available on plans above the advanced level
                if (LicenseSession.getPackageType().ordinal() > PlanLevel.advanced.ordinal()) {
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), ShareDeviceActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getResources().getString(R.string.share_alert_body))
                            .setTitle(getResources().getString(R.string.share_alert_title));
                    // When LicenseSession reports that an OTP is required, the dialog offers only
                    // an OK button that just closes it. Otherwise it offers an upgrade button
                    // leading to PurchasePlanActivity and a cancel button.
                    if (LicenseSession.isOtpRequired()) {
                        builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                    } else {
                        builder.setPositiveButton(getResources().getString(R.string.upgrade_share), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                // v is the clicked share row, captured from the outer listener; it
                                // supplies the context for the intent.
                                intent.setClass(v.getContext(), PurchasePlanActivity.class);

                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                    }
                    Dialog alertDialog = builder.create();
                    // Touching outside the dialog does not dismiss it.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
        });
        preferenceLayout = rootView.findViewById(R.id.preferenceLayout);
        preferenceLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) preferenceLayout.getBackground().mutate()).setColor(Color.WHITE);
        languageLayout = rootView.findViewById(R.id.languageLayout);
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), LanguageSelectActivity.class);
                startActivity(intent);
            }
        });
        tempLayout = rootView.findViewById(R.id.tempLayout);
        tempLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row is used as the popup's anchor.
                showTempMenu(v);
            }
        });
        pushLayout = rootView.findViewById(R.id.pushLayout);
        pushLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), PushNotificationActivity.class);
                startActivity(intent);

            }
        });
        contactLayout = rootView.findViewById(R.id.contactLayout);
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), ContactUsActivity.class);
                startActivity(intent);

            }
        });
        contactLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) contactLayout.getBackground().mutate()).setColor(Color.WHITE);
        versionLayout = rootView.findViewById(R.id.versionLayout);
        versionLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) versionLayout.getBackground().mutate()).setColor(Color.WHITE);
        supportLayout = rootView.findViewById(R.id.supportLayout);
        supportLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) supportLayout.getBackground().mutate()).setColor(Color.WHITE);
        supportLink = rootView.findViewById(R.id.supportLink);
        supportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three links opens its fixed address through openUrl.
                openUrl("https://www.vendor.example/global/en");
            }
        });
        productLink = rootView.findViewById(R.id.productLink);
        productLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("https://www.vendor.example/global/en/product");
            }
        });
        contactLink = rootView.findViewById(R.id.contactLink);
        contactLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("https://www.vendor.example/global/en/contact");
            }
        });
        versionText = rootView.findViewById(R.id.versionText);
        // The version name is appended to the text the layout already holds, after one space. Each
        // onCreateView inflates fresh views, so the suffix does not stack.
        versionText.setText(versionText.getText() + " " + PowerPanelUtils.getAppVersionName(getContext()));
        currentLanguage = rootView.findViewById(R.id.currentLanguage);
        tempText = rootView.findViewById(R.id.tempText);
        // The label mirrors the flag the temperature menu stores: true shows the temp_c_settings
        // text and false shows temp_f_settings.
        tempText.setText(getResources().getString(TrialState.isExpired() ? R.string.temp_c_settings:R.string.temp_f_settings));
        copyrightText = rootView.findViewById(R.id.copyrightText);
        // Each %year placeholder in the layout text is replaced by the current year from the
        // device calendar, written as plain digits.
        copyrightText.setText(copyrightText.getText().toString().replace("%year", Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
        return rootView;
    }
}
