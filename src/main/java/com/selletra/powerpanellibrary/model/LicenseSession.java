/*
 * Keeps the process-wide login, license and device-selection state in static fields, with plain
 * getters and setters for most of it. The save methods write package type, activation code, region
 * id and the two-factor flag to an encrypted preferences file only when their flag is true, while
 * saveOtpCode always tries to write; each then updates the in-memory field whether or not the
 * write worked. resetSession clears auth flags, credentials and some session models, removes
 * stored keys, and then switches off and stops every PowerPanelUtils timer. All fields are plain
 * statics with no locking, so every reader sees whatever was last written.
 */
package com.selletra.powerpanellibrary.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.selletra.powerpanellibrary.PowerPanelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static session state; some values are also kept in encrypted shared preferences.
 */
public class LicenseSession {

    // ── Auth state ────────────────────────────────────────────────────────────
    private static boolean licensed;
    /**
     * licensed, verified and trialActive live only in memory; resetSession sets all three to
     * false.
     */
    private static boolean verified;
    private static boolean trialActive;
    /**
     * accessToken and otpCode are set to null by resetSession; getOtpCode maps null to "" but
     * getAccessToken returns null as it is.
     */
    private static String accessToken;
    private static String otpCode;

    // ── Persisted (session-scoped) ────────────────────────────────────────────
    private static boolean twoFactorEnabled;
    /**
     * Kept only in memory by this class, though resetSession also removes a stored email.store
     * key.
     */
    private static String email;
    private static String accountId;
    /**
     * When non-null it takes the place of accountId in getEffectiveAccountId; resetSession always
     * clears it, but clears accountId only when a platform was stored.
     */
    private static String accountIdOverride;
    /**
     * Boxed, so it reads null before any save, but reads 0 after resetSession, which assigns 0
     * rather than null.
     */
    private static Integer activationCode;      // persisted
    private static Integer regionId;            // persisted
    /**
     * Starts as standard, and resetSession puts it back to standard.
     */
    private static PlanLevel packageType = PlanLevel.standard; // persisted
    private static String topic;                               // persisted
    // ── Transient session fields ───────────────────────────────────────────────
    private static long lastSyncTime;
    /**
     * Plain page index, set back to 0 by resetSession.
     */
    private static int currentPage;
    private static String productId;
    private static String password;

    // ── Domain models ─────────────────────────────────────────────────────────
    private static UserAccount userAccount;
    private static DeviceReading selectedReading;
    private static UserProfile defaultProduct;
    private static UserProfile activeProduct;
    private static SubscriptionProduct subscriptionProduct;
    private static ProductGroup productGroup;
    private static ProductModel productModel;
    private static ActivationStatus activationStatus;
    private static ProfileBundle shareBundle;
    private static DisplayConfig deviceInfo;
    private static LicenseDetails licenseDetails;
    /**
     * Has no initializer, unlike the collections below, so getEvents returns null until
     * setEvents is called.
     */
    private static List<AlarmRecord> events;
    /**
     * These collections start empty rather than null, so their getters return a live, mutable
     * collection until a setter swaps in something else.
     */
    private static List<UserAccount> userAccounts = new ArrayList<>();
    private static List<SubscriptionProduct> subscriptionProducts = new ArrayList<>();
    private static List<Integer> regionIds = new ArrayList<>();
    /**
     * The setters for these maps replace the whole object, so a caller still holding the old map
     * no longer sees session updates.
     */
    private static Map<String, UserProfile> productsByName = new HashMap<>();
    private static Map<Integer, UserProfile> productsById = new HashMap<>();
    private static Map<Integer, ProductModel> productModels = new HashMap<>();
    /**
     * planDetailsById and planDetailsByCode have no setters; they are filled through the maps
     * their getters return.
     */
    private static Map<Integer, PlanDetails> planDetailsById = new HashMap<>();
    private static Map<Integer, PlanDetails> planDetailsByCode = new HashMap<>();
    private static List<RangeSetting> rangeSettings = new ArrayList<>();
    private static Map<String, PriceTier> priceTiersByKey = new HashMap<>();

    // ── Getters ───────────────────────────────────────────────────────────────
    public static boolean isLicensed() { return licensed; }
    public static boolean isVerified() { return verified; }
    public static boolean isTrialActive() { return trialActive; }
    public static boolean isTwoFactorEnabled() { return twoFactorEnabled; }
    public static String getAccessToken() { return accessToken; }
    public static String getEmail() { return email; }
    /**
     * Gives "" when unset, whereas getEffectiveAccountId returns null when both the override and
     * accountId are null.
     */
    public static String getAccountId() { return accountId != null ? accountId : ""; }
    public static String getEffectiveAccountId() { return accountIdOverride != null ? accountIdOverride : accountId; }
    public static int getCurrentPage() { return currentPage; }
    public static String getProductId() { return productId; }
    public static PlanLevel getPackageType() { return packageType; }

    public static void setCurrentPage(int currentPage) {
        LicenseSession.currentPage = currentPage;
    }

    public static Integer getActivationCode() { return activationCode; }
    public static Integer getRegionId() { return regionId; }
    /**
     * Null topic is reported as "", so callers cannot tell an unset topic from an empty one.
     */
    public static String getTopic() { return topic != null ? topic : ""; }

    public static UserAccount getUserAccount() { return userAccount; }
    /**
     * When unset, each call builds a fresh empty UserProfile, so changes made to the returned
     * object are not kept in the session.
     */
    @NonNull   public static UserProfile getDefaultProduct() {
        return defaultProduct != null ? defaultProduct : new UserProfile();
    }
    @NonNull   public static UserProfile getActiveProduct() {
        return activeProduct != null ? activeProduct : new UserProfile();
    }
    @NonNull public static DisplayConfig getDeviceInfo() {
        return deviceInfo != null ? deviceInfo : new DisplayConfig();
    }
    @NonNull public static LicenseDetails getLicenseDetails() {
        return licenseDetails != null ? licenseDetails : new LicenseDetails();
    }

    @Nullable  public static DeviceReading getSelectedReading() { return selectedReading; }
    @Nullable  public static SubscriptionProduct getSubscriptionProduct() { return subscriptionProduct; }
    @Nullable  public static ActivationStatus getActivationStatus() { return activationStatus; }
    @Nullable  public static ProfileBundle getShareBundle() { return shareBundle; }
    @Nullable  public static ProductGroup getProductGroup() { return productGroup; }
    @Nullable  public static ProductModel getProductModel() { return productModel; }

    public static long getLastSyncTime() { return lastSyncTime; }
    public static List<AlarmRecord> getEvents() { return events; }
    /**
     * Returns the stored collection itself, so a caller that adds or removes entries changes
     * session state directly.
     */
    public static List<UserAccount> getUserAccounts() { return userAccounts; }
    public static List<SubscriptionProduct> getSubscriptionProducts() { return subscriptionProducts; }
    public static List<Integer> getRegionIds() { return regionIds; }
    public static Map<String, UserProfile> getProductsByName() { return productsByName; }
    public static Map<Integer, UserProfile> getProductsById() { return productsById; }
    public static Map<Integer, PlanDetails> getPlanDetailsById() { return planDetailsById; }
    public static Map<Integer, PlanDetails> getPlanDetailsByCode() { return planDetailsByCode; }
    public static List<RangeSetting> getRangeSettings() { return rangeSettings; }
    public static Map<String, PriceTier> getPriceTiersByKey() { return priceTiersByKey; }
    public static Map<Integer, ProductModel> getProductModels() { return productModels; }
    /**
     * Null password is reported as "" so callers can use it without a null check.
     */
    @NonNull public static String getPassword() { return password != null ? password : ""; }
    @NonNull public static String getOtpCode()    { return otpCode != null ? otpCode : ""; }

    // ── Setters ───────────────────────────────────────────────────────────────
    public static void setLicensed(boolean licensed) { LicenseSession.licensed = licensed; }
    public static void setVerified(boolean verified) { LicenseSession.verified = verified; }
    public static void setTrialActive(boolean tr) { trialActive = tr; }

    public static void setEmail(String email) { LicenseSession.email = email; }
    public static void setAccountId(String accountId) { LicenseSession.accountId = accountId; }
    public static void setAccountIdOverride(String accountIdOverride) {
        LicenseSession.accountIdOverride = accountIdOverride;
    }

    public static void setProductId(String productId) { LicenseSession.productId = productId; }
    public static void setAccessToken(String accessToken) { LicenseSession.accessToken = accessToken; }
    public static void setLastSyncTime(long lastSyncTime) { LicenseSession.lastSyncTime = lastSyncTime; }
    public static void setUserAccount(UserAccount userAccount) { LicenseSession.userAccount = userAccount; }
    public static void setSelectedReading(DeviceReading selectedReading) { LicenseSession.selectedReading = selectedReading; }
    public static void setDefaultProduct(UserProfile product) { LicenseSession.defaultProduct = product; }
    public static void setActiveProduct(UserProfile activeProduct) { LicenseSession.activeProduct = activeProduct; }
    public static void setSubscriptionProduct(SubscriptionProduct subscriptionProduct) { LicenseSession.subscriptionProduct = subscriptionProduct; }
    public static void setProductGroup(ProductGroup productGroup) { LicenseSession.productGroup = productGroup; }
    public static void setProductModel(ProductModel productModel) { LicenseSession.productModel = productModel; }
    public static void setActivationStatus(ActivationStatus s) { activationStatus = s; }
    public static void setShareBundle(ProfileBundle info) { shareBundle = info; }
    public static void setEvents(List<AlarmRecord> events) { LicenseSession.events = events; }
    public static void setDeviceInfo(DisplayConfig deviceInfo) { LicenseSession.deviceInfo = deviceInfo; }
    public static void setLicenseDetails(LicenseDetails d) { licenseDetails = d; }
    public static void setOtpRequired(boolean r)          { otpRequired = r; }
    public static void setPassword(String password)     { LicenseSession.password = password; }
    public static void setOtpCode(String code)            { otpCode = code; }
    public static boolean isOtpRequired() { return otpRequired; }
    /**
     * Declared after its accessors; Java allows this because methods may use static fields
     * declared anywhere in the class.
     */
    private static boolean otpRequired;

    public static void setProductsByName(Map<String, UserProfile> m) { productsByName = m; }
    public static void setProductsById(Map<Integer, UserProfile> m)  { productsById = m; }
    public static void setProductModels(Map<Integer, ProductModel> m) { productModels = m; }
    public static void setPriceTiersByKey(Map<String, PriceTier> m)  { priceTiersByKey = m; }
    public static void setRangeSettings(List<RangeSetting> rs) { rangeSettings = rs; }
    public static void setRegionIds(List<Integer> ids) { regionIds = ids; }

    // ── Reset — clears the session state and the stored credentials ──
    public static void resetSession(Context context, boolean alsoClearTopic) {
        // The chained assignment sets all five flags to false in one statement.
        licensed = verified = trialActive = otpRequired = twoFactorEnabled = false;
        accessToken = otpCode = null;
        lastSyncTime = 0;
        currentPage = 0;
        accountIdOverride = productId = password = email = null;
        // Only these model fields are dropped; defaultProduct, deviceInfo, licenseDetails,
        // events and the lookup maps other than planDetailsById keep their values.
        userAccount = null;
        activeProduct = null;
        subscriptionProduct = null;
        productGroup = null;
        // Both boxed fields become 0, not null, so after a reset they no longer read as unset.
        activationCode = regionId = 0;
        packageType = PlanLevel.standard;
        // Cleared in place rather than replaced, so any caller holding these collections also sees
        // them empty.
        planDetailsById.clear();
        subscriptionProducts.clear();
        userAccounts.clear();
        try {
            // Uses the same file name, master key and encryption schemes as every save method; if
            // any of these differ, reset no longer finds the stored keys.
            SharedPreferences prefs = EncryptedSharedPreferences.create("com.selletra.pppe",
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            SharedPreferences.Editor editor = prefs.edit();
            // The account is only dropped when a platform was stored
            int previousPlatform = prefs.getInt("platform.store", -1);
            // A missing key gives -1, so 0 or absent keeps the account.
            if (previousPlatform > 0) {
                accountId = null;
                editor.remove("account.store");
            }
            // Removing a key that was never stored does nothing, so these removals are harmless on
            // a first run.
            editor.remove("otp.store");
            editor.remove("acode.store");
            editor.remove("region.id.store");
            editor.remove("package.store");
            editor.remove("pid.store");
            editor.remove("email.store");
            editor.remove("platform.store");
            editor.remove("two.factor.store");
            // Topic is kept unless the caller asks otherwise; when asked, both the memory copy and
            // the stored copy go.
            if (alsoClearTopic) {
                topic = null;
                editor.remove("topic.store");
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, with no result to check.
            editor.apply();
        } catch (Exception ignored) {}
        // Runs even if opening the encrypted file threw, because the catch swallows it; in that
        // case accountId and topic keep their values even when they would otherwise be cleared.
        PowerPanelUtils.deviceStatusEnabled = false;
        PowerPanelUtils.sharedDeviceEnabled = false;
        PowerPanelUtils.deviceInfoEnabled = PowerPanelUtils.levelPollEnabled = PowerPanelUtils.moduleCheckEnabled = false;
        PowerPanelUtils.expiryAlertEnabled = PowerPanelUtils.accountPollEnabled = false;
        // The enable flags are cleared before the timers stop, so any code that checks them reads
        // false while each timer shuts down.
        PowerPanelUtils.stopDeviceStatusTimer();
        PowerPanelUtils.stopSharedDeviceTimer();
        PowerPanelUtils.stopDeviceInfoTimer();
        PowerPanelUtils.stopLevelTimer();
        PowerPanelUtils.stopModuleTimer();
        PowerPanelUtils.stopExpiryAlertTimer();
        PowerPanelUtils.stopAccountTimer();
    }

    // ── Persisted setters ─────────────────────────────────────────────────────

    public static void setTopic(String topic) { LicenseSession.topic = topic; }

    /**
     * revertTrial true writes to the encrypted file as well; false changes only memory.
     */
    public static void savePackageType(PlanLevel level, Context context, boolean revertTrial) {
        if (revertTrial) {
            try {
                SharedPreferences.Editor e = EncryptedSharedPreferences.create("com.selletra.pppe",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();
                // Stores the enum's ordinal, so reordering the PlanLevel constants changes which
                // level a stored number maps back to.
                e.putInt("package.store", level.ordinal());
                e.apply();
            } catch (Exception ignored) {}
        }
        // Set after the write attempt and regardless of its outcome, so a failed write still
        // changes the in-memory value.
        LicenseSession.packageType = level;
    }

    /**
     * Same pattern as savePackageType: the flag decides whether the code is written to disk, and
     * memory is always updated.
     */
    public static void saveActivationCode(int code, Context context, boolean revertTrial) {
        if (revertTrial) {
            try {
                SharedPreferences.Editor e = EncryptedSharedPreferences.create("com.selletra.pppe",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();
                e.putInt("acode.store", code);
                e.apply();
            } catch (Exception ignored) {}
        }
        LicenseSession.activationCode = code;
    }

    /**
     * Writes region.id.store only when revertTrial is true; the in-memory regionId is updated
     * either way.
     */
    public static void saveRegionId(int id, Context context, boolean revertTrial) {
        if (revertTrial) {
            try {
                SharedPreferences.Editor e = EncryptedSharedPreferences.create("com.selletra.pppe",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();
                e.putInt("region.id.store", id);
                e.apply();
            } catch (Exception ignored) {}
        }
        LicenseSession.regionId = id;
    }

    /**
     * Writes two.factor.store only when revertTrial is true; if the file cannot be opened, only
     * memory changes.
     */
    public static void saveTwoFactorEnabled(boolean enabled, Context context, boolean revertTrial) {
        if (revertTrial) {
            try {
                SharedPreferences.Editor e = EncryptedSharedPreferences.create("com.selletra.pppe",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();
                e.putBoolean("two.factor.store", enabled);
                e.apply();
            } catch (Exception ignored) {}
        }
        LicenseSession.twoFactorEnabled = enabled;
    }

    /**
     * Takes no flag, so every call tries to write the code to otp.store before updating memory.
     */
    public static void saveOtpCode(String code, Context context) {
        try {
            SharedPreferences.Editor e = EncryptedSharedPreferences.create("com.selletra.pppe",
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit();
            e.putString("otp.store", code);
            e.apply();
        } catch (Exception ignored) {}
        LicenseSession.otpCode = code;
    }
}
