/*
 * Builds the account page: onCreateView inflates the layout, styles the rounded panels and wires
 * each option row to an activity or dialog, and onCreateOptionsMenu adds a logout item. When
 * setUserVisibleHint reports the page as shown, the two-factor switch is synced from
 * LicenseSession and two background threads query the server, store any change back into
 * LicenseSession and post view updates through runOnUiThread. The paused flag is shared between
 * the lifecycle callbacks and those threads: while it is false, a failed query sleeps one second
 * and tries again, and setting it stops further retries. The switch's tag marks checked changes
 * made by code, so its listener skips the confirmation dialog for them.
 */
package com.selletra.pppe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.AccountAction;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主選單：Account
 */
public class AccountFragment extends Fragment {
    //成員變數宣告****************************************************************************************************************************//

    private TextView accountText;                                                               //帳號名稱
    /**
     * Read by both polling threads to decide whether to retry after a failed request; onDetach
     * sets it, and setUserVisibleHint sets it whenever the page is hidden or is not page 4,
     * clearing it only after a visible refresh.
     */
    private boolean paused = false;                                                             //是否有離開過該頁面

    //佈局宣告
    private View rootView;                                                                      //根佈局
    /**
     * onCreateView gives topLayout, purchaseLayout and securityLayout a white-filled
     * corner_radius_10 background, while purchaseTopLayout only has its visibility switched by
     * updatePurchaseVisibility.
     */
    private LinearLayout topLayout, purchaseTopLayout, purchaseLayout, securityLayout;          //圓角佈局群組
    /**
     * Option rows; onCreateView gives each one a click listener that opens an activity or a
     * dialog.
     */
    private RelativeLayout settingLayout, mailLayout, changeLayout, planLayout, historyLayout, socialAccountLayout, twoFactorLayout;     //選項群組
    private ImageView twoFactorImage;                           //說明圖片
    /**
     * A non-null tag means the next checked change was made by code: the listener clears the tag
     * and returns without asking the user.
     */
    private SwitchCompat twoFactorSwitch;                       //開關
    /**
     * Hidden and shown together with settingLayout, following the OTP-required flag.
     */
    private View settingLine;                                   //訂閱或註冊下線

    //成員方法********************************************************************************************************************************//

    /**
     * <pre>{@code Two Factor switch 從伺服器輪詢狀態}</pre>
     */
    private void pollTwoFactorStatus() {
        // The request blocks on the network, so it runs on a new thread, and the result is
        // compared with the cached flag in LicenseSession.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With an empty OTP code nothing happens at all: no request is sent and no retry
                // is scheduled.
                if (!LicenseSession.getOtpCode().isEmpty()) {

                    ApiClient apiClient = new ApiClient(getContext());
                    List<String> param = new ArrayList<>();
                    // Request 82 is sent with no parameters; for example
                    // {"result":true,"msg":{"body":{"EnableOTP":1}}} gives result true and
                    // isTwoFactorEnabled true.
                    String res = apiClient.requestApi(82, param);
                    boolean result = false, isTwoFactorEnabled = false;

                    // A parse failure keeps whatever was read before it, so if it happens before
                    // result is read, result stays false and the retry branch below runs.
                    try {
                        JSONObject responseJsonObj = new JSONObject(res);

                        // A missing or null result counts as failure, the same as false.
                        result = responseJsonObj.isNull("result") ? false : responseJsonObj.getBoolean("result");

                        if (!responseJsonObj.isNull("msg")) {

                            JSONObject msg = responseJsonObj.getJSONObject("msg");

                            if (!msg.isNull("body")) {

                                JSONObject body = msg.getJSONObject("body");

                                if (!body.isNull("EnableOTP")) {

                                    // Only the value 1 means enabled; 0, 2 or any other number is
                                    // read as disabled.
                                    isTwoFactorEnabled = body.getInt("EnableOTP") == 1;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (result) {

                        // LicenseSession and the switch are written only when the server disagrees
                        // with the cached state, so an unchanged state causes no view work.
                        if (LicenseSession.isTwoFactorEnabled() != isTwoFactorEnabled) {

                            // The new state is saved before the UI runnable reads it back through
                            // isTwoFactorEnabled.
                            LicenseSession.saveTwoFactorEnabled(isTwoFactorEnabled, getContext(), true);

                            // The network call can outlast the page, and getActivity returns null
                            // once the fragment is detached, so the view update is dropped in that
                            // case.
                            if (getActivity() != null && !getActivity().isFinishing()) {

                                //這邊要放到 UI Tread 否則會 Crash
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The tag tells the switch listener that this change comes
                                        // from the server sync, so no confirmation dialog opens.
                                        twoFactorSwitch.setTag("");
                                        twoFactorSwitch.setChecked(LicenseSession.isTwoFactorEnabled());
                                    }
                                });
                            }
                        }
                    } else {

                        // While the page is active, the method sleeps one second and then calls
                        // itself, which starts a fresh thread; this repeats each second until a
                        // result comes back, the OTP code becomes empty or paused is set.
                        if (!paused) {

                            //在第一次沒拿到遠端的狀態時做延遲
                            try {

                                Thread.sleep(1000);

                            } catch (Exception e) {

                                e.getStackTrace();
                            }

                            pollTwoFactorStatus();
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * <pre>{@code 從伺服器輪詢是否為 MSP 狀態}</pre>
     */
    private void pollMspStatus() {
        // Refreshes the OTP-required flag for the stored region from request 89, then refreshes
        // the purchase rows on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // An empty OTP code leaves this false and falls through to the retry below, so
                // this poll keeps repeating each second while the page is active.
                boolean success = false;

                if (!LicenseSession.getOtpCode().isEmpty()) {

                    ApiClient apiClient = new ApiClient(getContext());
                    List<String> param = new ArrayList<>();
                    // Request 89 returns msg.body as a JSON string holding an array of region
                    // objects, which is why it is read with getString and parsed a second time.
                    String res = apiClient.requestApi(89, param);

                    try {

                        JSONObject responseJsonObj = new JSONObject(res);
                        success = !responseJsonObj.isNull("result") && responseJsonObj.getBoolean("result");

                        // Success depends only on result; a true result with no msg or body still
                        // counts as success and refreshes the visibility from the unchanged flag.
                        if (success && !responseJsonObj.isNull("msg")) {

                            JSONObject msg = responseJsonObj.getJSONObject("msg");

                            if (!msg.isNull("body")) {

                                JSONArray body = new JSONArray(msg.getString("body"));

                                for (int i = 0; i < body.length(); i++) {

                                    JSONObject regionInfo = body.getJSONObject(i);
                                    if (!regionInfo.isNull("Id")) {

                                        int id = regionInfo.getInt("Id");

                                        // Only the entry whose Id equals the stored region id
                                        // changes the flag, and a null region id matches nothing;
                                        // for example, with region 3, the body
                                        // [{"Id":3,"IsMsp":true}] sets OTP required to true. If
                                        // several entries share that id, the last one wins.
                                        if (LicenseSession.getRegionId() != null && id == LicenseSession.getRegionId()) {

                                            if (!regionInfo.isNull("IsMsp")) {

                                                // IsMsp is stored as the OTP-required flag, which
                                                // updatePurchaseVisibility reads; a missing IsMsp on
                                                // the matching entry clears the flag.
                                                LicenseSession.setOtpRequired(regionInfo.getBoolean("IsMsp"));
                                            } else {

                                                LicenseSession.setOtpRequired(false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                        // A failure after result was read as true leaves success true, so the
                        // visibility is still refreshed and no retry happens.
                        e.getStackTrace();
                    }
                }

                if (success) {

                    if (getActivity() != null && !getActivity().isFinishing()) {

                        //這邊要放到 UI Tread 否則會 Crash
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // updatePurchaseVisibility touches views, so it must run on the UI
                                // thread.
                                updatePurchaseVisibility();
                            }
                        });
                    }
                } else {

                    if (!paused) {

                        try {

                            Thread.sleep(1000);
                            // The retry starts a new thread, so each attempt gets a fresh
                            // ApiClient and a fresh response parse.
                            pollMspStatus();

                        } catch (Exception e) {

                            e.getStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * <pre>{@code 訂閱頁面是否顯示 MSP}</pre>
     *
     * */
    private void updatePurchaseVisibility() {

        // This needs the views bound in onCreateView. When OTP is required, the purchase header,
        // the plan-setting row and its divider line are all hidden; otherwise all three are shown.
        purchaseTopLayout.setVisibility(LicenseSession.isOtpRequired() ? View.GONE : View.VISIBLE);
        settingLayout.setVisibility(LicenseSession.isOtpRequired() ? View.GONE : View.VISIBLE);
        settingLine.setVisibility(LicenseSession.isOtpRequired() ? View.GONE : View.VISIBLE);
    }

    private void sendLogout() {

        // The token is read on the calling thread, before the request thread starts.
        String token = LicenseSession.getOtpCode();

        new Thread(new Runnable() {
            @Override
            public void run() {

                ApiClient apiClient = new ApiClient(getContext());
                List<String> param = new ArrayList<>();
                param.add(token);

                // Request 3 takes the token as its only parameter; its response is ignored, and
                // the caller does not wait for it.
                apiClient.requestApi(3, param);
            }

        }).start();
    }

    /**
     * @return Instance of AccountFragment
     *
     * */
    public static AccountFragment newInstance() {

        // No arguments bundle is set; all state comes from LicenseSession.
        return new AccountFragment();
    }

    /**
     * <pre>{@code 開起字眼說明對話窗}</pre>
     *
     * @param context 當前畫面的資訊
     *
     * */
    private void showTwoFactorInfoDialog(Context context) {
        final Dialog dialog = new Dialog(context);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature must come before setContentView, because a window feature cannot be
        // requested once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog is not cancelable, back presses and outside touches do nothing, and
        // cancelImage is the only way to close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.two_factor_info_dialog);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ImageView cancelImage = dialog.findViewById(R.id.cancelImage);

        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * <pre>{@code 必須透過訂閱方案才可以管理裝置，開啟購買功能選單}</pre>
     *
     * @param context 當前畫面的資訊
     *
     * */
    private void showPurchasePlanDialog(Context context) {

        final Dialog dialog = new Dialog(context);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // As in showTwoFactorInfoDialog, the feature request comes before the content, and only
        // the button closes this non-cancelable dialog.
        dialog.setContentView(R.layout.before_purchase_dialog);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        RelativeLayout dialogContent = dialog.findViewById(R.id.dialogContent);
        // mutate gives this view its own drawable state, so setting the color does not recolor
        // other views that use corner_radius_10.
        dialogContent.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)dialogContent.getBackground().mutate()).setColor(Color.WHITE);
        TextView goToPurchase = dialog.findViewById(R.id.understandButton);
        goToPurchase.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)goToPurchase.getBackground().mutate()).setColor(context.getColor(R.color.pppeRed));

        goToPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(context, PurchasePlanActivity.class);
                // The purchase activity is started before the dialog is dismissed, using the
                // fragment's startActivity.
                startActivity(intent);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //狀態與生命週期**************************************************************************************************************************//

    @Override
    public void onDetach() {

        // Setting paused stops any pending poll from scheduling another retry.
        paused = true;
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Pager-style visibility can be reported before onCreateView, when rootView is still null;
        // such calls change nothing, not even paused.
        super.setUserVisibleHint(isVisibleToUser);

        if (rootView != null) {

            // Polling runs only after the view exists, the page is visible and the current page is 4;
            // every other case marks the page as paused.
            if (isVisibleToUser && LicenseSession.getCurrentPage() == 4) {

                if (twoFactorSwitch.isChecked() != LicenseSession.isTwoFactorEnabled()) {

                    // setChecked does not fire the listener when the state is unchanged, so the
                    // tag is set only when a change will happen; otherwise a leftover tag would
                    // swallow the user's next toggle.
                    twoFactorSwitch.setTag("");
                }

                twoFactorSwitch.setChecked(LicenseSession.isTwoFactorEnabled());
                pollTwoFactorStatus();
                // The cached MSP flag is applied at once, and pollMspStatus may correct it later.
                updatePurchaseVisibility();
                pollMspStatus();

                paused = false;
            } else {

                paused = true;
            }
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the logout item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // A titled item with an icon, shown in the app bar when there is room.
        MenuItem item = menu.add("logout");

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.btn_titlebar_logout);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                sendLogout();

                // The restart does not wait for the logout request sent by sendLogout.
                PowerPanelUtils.restartApp(getContext(), LoginActivity.class, true);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_account, container, false);

        accountText = rootView.findViewById(R.id.accountText);
        accountText.setText(LicenseSession.getAccountId());

        topLayout = rootView.findViewById(R.id.topLayout);
        // Each rounded panel mutates its drawable before setting the fill, so panels don't share
        // color state.
        topLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)topLayout.getBackground().mutate()).setColor(Color.WHITE);
        ((GradientDrawable)topLayout.getBackground().mutate()).setColor(Color.WHITE);

        //購買功能與授權空間
        purchaseTopLayout = rootView.findViewById(R.id.purchaseTop);

        purchaseLayout = rootView.findViewById(R.id.purchaseLayout);
        purchaseLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)purchaseLayout.getBackground().mutate()).setColor(Color.WHITE);

        //授權空間
        settingLayout = rootView.findViewById(R.id.settingLayout);
        // Hidden while OTP is required, through updatePurchaseVisibility.
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(v.getContext(), PlanSettingActivity.class);
                startActivity(intent);
            }
        });

        //授權空間下線
        settingLine = rootView.findViewById(R.id.settingLine);

        //修改郵件
        mailLayout = rootView.findViewById(R.id.mailLayout);
        mailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(v.getContext(), EmailSettingActivity.class);
                startActivity(intent);
            }
        });

        changeLayout = rootView.findViewById(R.id.changeLayout);
        changeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(v.getContext(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        planLayout = rootView.findViewById(R.id.planLayout);
        planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The purchase dialog opens in both branches; with no products by name, an alert
                // is shown first, and its OK button leads to the dialog.
                if (LicenseSession.getProductsByName().isEmpty()) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(getResources().getString(R.string.add_device_purchase_alert))
                                    .setTitle(getResources().getString(R.string.alert_alert));
                            builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    showPurchasePlanDialog(getContext());
                                }
                            });

                            Dialog dialog = builder.create();
                            // Outside touches do not close the alert, but because it stays
                            // cancelable, the back button can dismiss it without showing the
                            // purchase dialog.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                } else {

                    showPurchasePlanDialog(getContext());
                }
            }
        });

        historyLayout = rootView.findViewById(R.id.historyLayout);
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(v.getContext(), PurchaseHistoryActivity.class);
                startActivity(intent);
            }
        });

        securityLayout = rootView.findViewById(R.id.securityLayout);
        securityLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable)securityLayout.getBackground().mutate()).setColor(Color.WHITE);

        //Two Factor Authentication
        twoFactorLayout = rootView.findViewById(R.id.twoFactorLayout);
        twoFactorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        socialAccountLayout = rootView.findViewById(R.id.socialAccountLayout);
        socialAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(getContext(), SocialAccountActivity.class);
                startActivity(intent);
            }
        });

        twoFactorImage = rootView.findViewById(R.id.twoFactorImage);
        twoFactorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTwoFactorInfoDialog(getContext());
            }
        });

        twoFactorSwitch = rootView.findViewById(R.id.twoFactorSwitch);
        // A user toggle opens a confirmation dialog whose message depends on the new position:
        // two_factor_confirm when turning it on, two_factor_disable when turning it off.
        twoFactorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (buttonView.getTag() != null) {

                    //程式設定的狀態變更不跳出對話窗
                    buttonView.setTag(null);
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.TwoFactorDialog);
                builder.setMessage(getResources().getString(isChecked ? R.string.two_factor_confirm : R.string.two_factor_disable))
                        .setTitle(getResources().getString(R.string.confirm_alert));
                builder.setPositiveButton(getResources().getString(R.string.confirm_alert), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent();

                        // The action comes from the cached LicenseSession state, not from the
                        // switch: a cached true sends disable, otherwise enable. It is passed as
                        // the enum ordinal under "type".
                        AccountAction accountAction = LicenseSession.isTwoFactorEnabled()
                            ? AccountAction.disable : AccountAction.enable;

                        intent.putExtra("type", accountAction.ordinal());
                        intent.setClass(getContext(), TwoFactorActivity.class);
                        // The switch keeps its toggled position while TwoFactorActivity runs;
                        // setUserVisibleHint later resets it from LicenseSession.
                        startActivity(intent);

                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancel puts the switch back to where it was, for example unchecked after
                        // an attempt to turn it on; the tag keeps this revert from reopening the
                        // dialog.
                        twoFactorSwitch.setTag("");
                        twoFactorSwitch.setChecked(isChecked ? false : true);
                    }
                });

                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        // The first visibility comes from the cached OTP-required flag, before any poll has run.
        updatePurchaseVisibility();

        return rootView;
    }
}
