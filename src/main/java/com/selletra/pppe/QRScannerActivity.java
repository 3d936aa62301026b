package com.selletra.pppe;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.ModuleType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QRScannerActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private DecoratedBarcodeView barcodeView;
    private ProgressBar progressBar;
    /**
     * Set on the worker thread only from a reply with result code 1 whose lastest_log parses as
     * JSON with an SN entry.
     */
    String latestLog = "";
    private BroadcastReceiver receiver;
    /**
     * While true, barcodeResult drops every decode. Paths that start another activity leave it
     * true; onStart resets it when this screen becomes visible again.
     */
    private boolean handling = false;
    /**
     * API function code for the add request: 18 for the mini card type and 81 for any other type,
     * as chosen in onCreate from the rType extra.
     */
    private int functionCode = 18;
    /**
     * Ordinal of ModuleType, passed on as rType to the next screens and used for the card name in
     * alerts. It stays miniCard when the launching intent has no extras or no rType entry.
     */
    private int cardType = ModuleType.miniCard.ordinal();

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Runs on every window focus gain, so it must stay repeatable. It forces the back-facing
     * camera, turns the mask_qrcode drawable into a bitmap for the view finder's result bitmap,
     * and sets the status text's bottom margin to 10 dp converted to pixels.
     */
    private void setupScanner() {
        CameraSettings cameraSettings = new CameraSettings();
        cameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        barcodeView.getBarcodeView().setCameraSettings(cameraSettings);
        // change qr reader icon source
        ImageView img = new ImageView(QRScannerActivity.this);
        img.setImageResource(R.drawable.mask_qrcode);
        // The cast assumes mask_qrcode resolves to a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        Bitmap bm = ((BitmapDrawable) img.getDrawable()).getBitmap();
        barcodeView.getViewFinder().drawResultBitmap(bm);
        // The cast assumes the status view sits in a FrameLayout. The margin is changed on its
        // existing LayoutParams object.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) barcodeView.getStatusView().getLayoutParams();
        layoutParams.bottomMargin = PowerPanelUtils.dpToPx(this, 10.0F);
        barcodeView.getBarcodeView().getFramingRect();
    }

    /**
     * Only parses the text and shows a dialog; the network call runs later, in a thread started
     * from the dialog's Add button. handling is set first so that decodes arriving meanwhile are
     * ignored until some dialog path clears it.
     */
    private void handleScanResult(final String result) {
        handling = true;
        String mac = "";
        String securityCode = "";
        String SN = "";
        boolean isValid = true;
        if (result == null || !result.startsWith("rmc://")) {
            isValid = false;
        }
        if (isValid) {
            String info = result.replace("rmc://", "");
            String[] array = info.split("/");
            if (array.length == 2) {
                mac = array[0];
                securityCode = array[1];
                if (mac.length() == 12 && securityCode.length() == 20)  {
                    // The serial is the last six characters of the raw MAC: for AABBCCDDEEFF it is
                    // DDEEFF. The MAC becomes AA:BB:CC:DD:EE:FF, which is used only in the
                    // message.
                    SN = mac.substring(6);
                    mac = mac.substring(0, 2) + ":" +
                            mac.substring(2, 4) + ":" +
                            mac.substring(4, 6) + ":" +
                            mac.substring(6, 8) + ":" +
                            mac.substring(8, 10) + ":" +
                            mac.substring(10, 12);
                } else {
                    isValid = false;
                }
            } else {
                isValid = false;
            }
        }

        if (isValid) {
            // QR code is correct
            final String message = getResources().getString(R.string.qr_success_msg).replace("%1", mac).replace("%2", securityCode);
            final String upperCode = securityCode.toUpperCase();
            final String capturedSerial = SN;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // show alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRScannerActivity.this, R.style.CustomDialog);
                    builder.setMessage(message)
                            .setTitle(getResources().getString(R.string.qr_success_title));
                    // Add shows the progress bar and moves the request to a new thread, because
                    // requestApi returns the reply body as a string and so waits for it.
                    builder.setPositiveButton(getResources().getString(R.string.add_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressBar.setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // -1 means no usable result_code was read. It stays -1 when
                                    // result is false or missing, msg has no result_code, or
                                    // parsing fails first, and -1 falls to the default alert.
                                    int resultCode = -1;
                                    List<String> params = new ArrayList<String>();
                                    params.add(capturedSerial);
                                    params.add(upperCode);
                                    String result = new ApiClient(QRScannerActivity.this).requestApi(functionCode, params);
                                    boolean haveUPS = false;
                                    String log = "";
                                    // A JSON error, for example from a malformed reply, is caught
                                    // and leaves resultCode and haveUPS at whatever had been read
                                    // before it.
                                    try {
                                        JSONObject resultObj = new JSONObject(result);
                                        if (!resultObj.isNull("result") && resultObj.getBoolean("result")) {
                                            if (!resultObj.isNull("msg")) {
                                                JSONObject msgObj = resultObj.getJSONObject("msg");
                                                if (!msgObj.isNull("result_code")) {
                                                    resultCode = msgObj.getInt("result_code");
                                                    // When lastest_log is missing or has no SN entry,
                                                    // log stays empty and the code becomes 4. That sends
                                                    // the user to the result screen instead of the
                                                    // naming screen.
                                                    if (resultCode == 1) {
                                                        boolean isValid = true;
                                                        if (msgObj.isNull("lastest_log")) {
                                                            isValid = false;
                                                        } else {
                                                            JSONObject obj = new JSONObject(msgObj.getString("lastest_log"));
                                                            if (obj.isNull("SN")) {
                                                                isValid = false;
                                                            }
                                                        }
                                                        if (isValid) {
                                                            log = msgObj.getString("lastest_log");
                                                        }
                                                        if (log.isEmpty()) {
                                                            resultCode = 4;
                                                        } else {
                                                            latestLog = log;
                                                        }
                                                    }
                                                }
                                                // haveUPS is read whenever msg is present, whatever
                                                // result_code is, and only the result screen
                                                // receives it.
                                                if (!msgObj.isNull("haveUPS")) {
                                                    haveUPS = msgObj.getBoolean("haveUPS");
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }

                                    Intent intent = null;
                                    // Codes 1, 0, 2 and 4 to 8 build an intent that is started
                                    // below. Code 3 and every other value, including -1, show an
                                    // alert and return without leaving this screen.
                                    switch (resultCode) {
                                        case 1: {
                                            intent = new Intent();
                                            intent.setClass(getApplicationContext(), QRAddNameActivity.class);
                                            // rSN carries the six-character serial, not the full
                                            // MAC.
                                            intent.putExtra("rSN", capturedSerial);
                                            intent.putExtra("latestLog", log);
                                            intent.putExtra("rType", cardType);
                                        }
                                        break;
                                        case 0:
                                        case 2:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8: {
                                            intent = new Intent();
                                            intent.putExtra("haveUPS", haveUPS);
                                            intent.putExtra("resultCode", resultCode);
                                            intent.putExtra("rType", cardType);
                                            intent.setClass(getApplicationContext(), QRAddResultActivity.class);
                                        }
                                        break;
                                        // Code 3 shows qr_not_match_msg with %name replaced by the
                                        // card code for cardType. OK clears handling and hides the
                                        // progress bar, so scanning resumes.
                                        case 3: {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // show alert dialog
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(QRScannerActivity.this, R.style.CustomDialog);
                                                    builder.setMessage(getResources().getString(R.string.qr_not_match_msg).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), cardType)))
                                                            .setTitle(getResources().getString(R.string.alert_alert));
                                                    builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            handling = false;    // continue
                                                            progressBar.setVisibility(View.INVISIBLE);
                                                        }
                                                    });
                                                    Dialog dialog = builder.create();
                                                    dialog.setCanceledOnTouchOutside(false); //不能取消
                                                    dialog.show();
                                                }
                                            });
                                        }
                                        return;
                                        // Any other code, including -1 from a failed or unparsed
                                        // reply, shows add_rmc_msg in the same way and also
                                        // resumes scanning on OK.
                                        default: {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // show alert dialog
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(QRScannerActivity.this, R.style.CustomDialog);
                                                    builder.setMessage(getResources().getString(R.string.add_rmc_msg).replace("%name", PowerPanelUtils.getCardCode(getApplicationContext(), cardType)))
                                                            .setTitle(getResources().getString(R.string.alert_alert));
                                                    builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            handling = false;    // continue
                                                            progressBar.setVisibility(View.INVISIBLE);
                                                        }
                                                    });
                                                    Dialog dialog = builder.create();
                                                    dialog.setCanceledOnTouchOutside(false); //不能取消
                                                    dialog.show();
                                                }
                                            });
                                        }
                                        return;
                                    }
                                    // Runs on the worker thread. handling stays true and the
                                    // progress bar stays visible until onStart resets both when
                                    // the user comes back.
                                    startActivity(intent);
                                }
                            }).start();
                        }
                    });
                    // Cancel, and the back key through the OnCancelListener below, clear handling
                    // without sending anything; touches outside the dialog do nothing.
                    builder.setNegativeButton(getResources().getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handling = false;
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false); //不能取消
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            handling = false;
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            // QR code is not valid
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A wrongly formatted code gets the default-styled dialog. Only OK dismisses
                    // it and clears handling.
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRScannerActivity.this);
                    builder.setMessage(getResources().getString(R.string.qr_fail_msg))
                            .setTitle(getResources().getString(R.string.qr_fail_title));
                    builder.setPositiveButton(getResources().getString(R.string.ok_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handling = false;
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false); //不能取消
                    dialog.show();
                }
            });
        }
    }

    /**
     * Called only once CAMERA is granted, from onCreate or onRequestPermissionsResult. It resumes
     * the camera and registers a continuous decoder whose callback returns at once while handling
     * is set, so a code held in view is not handled twice.
     */
    private void startScanner() {
        barcodeView.setStatusText(getResources().getString(R.string.scan_qr_code_msg));
        barcodeView.resume();
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (handling)
                    return;
                handleScanResult(result.toString());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.add_device));
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        barcodeView = findViewById(R.id.qr_scanner_view);
        barcodeView.setStatusText("");

        progressBar = findViewById(R.id.progressBar);

        // rType selects both the card type and the API function code; without extras the field
        // defaults of 18 and miniCard stay.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            cardType = extras.getInt("rType", ModuleType.miniCard.ordinal());
            functionCode = (cardType == ModuleType.miniCard.ordinal()) ? 18 : 81;
        }

        // Without permission, the request is sent and the scanner waits for
        // onRequestPermissionsResult, which matches the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 74565);
        } else {
            startScanner();
        }
        // Created here, registered in onResume and unregistered in onPause.
        receiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded by the same permission check, because without it the scanner has not been
        // started yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
        // The receiver from onCreate listens for the alertMessage action only between onResume and
        // onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("alertMessage"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same permission check as onResume, so camera calls are made only when the scanner
        // could have started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.pause();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code is handled here: a grant starts the scanner, and a denial
        // shows qr_fail_alert.
        if (requestCode == 74565) {
            boolean allGranted = true;
            for (int result : grantResults)
                if (result != PackageManager.PERMISSION_GRANTED)
                    allGranted = false;
            if (allGranted) {
                startScanner();
            } else {
                PowerPanelUtils.showAlert(this, this, getResources().getString(R.string.qr_fail_alert), true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        handling = false;
        progressBar.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            setupScanner();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
