package com.selletra.powerpanellibrary.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Account data for one user. The getters differ in null handling: several strings read back as ""
 * when unset, status reads back as offline, and the boxed Integer and Long fields return null.
 */
public class UserProfile {
    private String displayName;
    private String address;
    private String email;
    private String countryCode;
    private String region;
    private String postcode;
    private StatusLevel status;
    private int accessLevel;
    private ServiceLevel accountType;
    private List<Integer> deviceIds;
    private int activeCount;
    private int pendingCount;
    private int deviceCount;
    private Long expiresAt;
    private Long lastLoginTime;
    private Date expiryDate;
    private int maxSessions;
    private float timezoneHours;
    private boolean active;
    private boolean verified;
    private List<String> roles;
    private boolean subscribed;
    private boolean suspended;
    private boolean banned;
    private boolean premium;
    private Integer maxDevices;
    private Integer retryLimit;
    private Integer lowThreshold;
    private Integer highThreshold;
    private Integer priority;
    private Integer score;
    private String note;

    /**
     * Lists start empty rather than null. accountType starts at level0, maxSessions at 2, active
     * at true and verified at false. The other booleans default to false, the ints to 0, and the
     * boxed fields to null.
     */
    public UserProfile() {
        this.deviceIds = new ArrayList<Integer>();
        this.accountType = ServiceLevel.level0;
        this.maxSessions = 2;
        this.active = true;
        this.verified = false;
        this.roles = new ArrayList<String>();
    }

    /**
     * Is the user a premium member?
     *
     * @return true/false
     */
    public boolean isPremium() {
        return this.premium;
    }

    /**
     * Set the allowed number of sessions.
     *
     * @param value number of sessions.
     */
    public void setMaxSessions(int value) {
        this.maxSessions = value;
    }

    /**
     * Set the expiry date to the given date shifted by the timezone offset.
     *
     * @param baseDate date to shift.
     */
    public void applyTimezone(Date baseDate) {
        // Shifts the base date, not the current expiryDate, so repeated calls with the same base
        // do not stack. Example: timezoneHours 5.5 gives 5.5 * 3600 * 1000 = 19,800,000 ms added.
        // A negative offset moves the date earlier. The cast truncates toward zero. A null
        // baseDate throws NullPointerException.
        this.expiryDate = new Date(baseDate.getTime() +
                (long)(this.timezoneHours * 3600 * 1000));
    }

    /**
     * Set the user verification flag.
     *
     * @param value flag enabled.
     */
    public void setVerified(boolean value) {
        this.verified = value;
    }

    /**
     * Set the max number of devices.
     *
     * @param value max number of devices.
     */
    public void setMaxDevices(Integer value) {
        this.maxDevices = value;
    }

    /**
     * Set the number of devices.
     *
     * @param value number of devices.
     */
    public void setDeviceCount(int value) {
        this.deviceCount = value;
    }

    /**
     * Set the priority level.
     *
     * @param value priority level.
     */
    public void setPriority(Integer value) {
        this.priority = value;
    }

    /**
     * Set the user notes.
     *
     * @param value user notes.
     */
    public void setNote(String value) {
        this.note = value;
    }

    /**
     * Set the low threshold.
     *
     * @param value low threshold.
     */
    public void setLowThreshold(Integer value) {
        this.lowThreshold = value;
    }

    /**
     * Set the high threshold.
     *
     * @param value high threshold.
     */
    public void setHighThreshold(Integer value) {
        // No check keeps lowThreshold at or below highThreshold.
        this.highThreshold = value;
    }

    /**
     * Set the last login time.
     *
     * @param value last login time or null.
     */
    public void setLastLoginTime(Long value) {
        this.lastLoginTime = value;
    }

    /**
     * Set the user access level.
     * @param value access level.
     */
    public void setAccessLevel(int value) {
        this.accessLevel = value;
    }

    /**
     * Set the active flag.
     *
     * @param value enabled flag.
     */
    public void setActive(boolean value) {
        this.active = value;
    }

    /**
     * Set the expiration timestamp.
     *
     * @param value expiration timestamp or null.
     */
    public void setExpiresAt(Long value) {
        this.expiresAt = value;
    }

    /**
     * Set the region name.
     *
     * @param value region name.
     */
    public void setRegion(String value) {
        this.region =value;
    }

    /**
     * Set the user service level.
     *
     * @param value service level.
     */
    public void setAccountType(ServiceLevel value) {
        this.accountType = value;
    }

    /**
     * Set the ISO country code.
     *
     * @param value ISO country code.
     */
    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    /**
     * Set the user address.
     *
     * @param value user address.
     */
    public void setAddress(String value) {
        this.address = value;
    }

    /**
     * Set the user postal code.
     *
     * @param value user postal code.
     */
    public void setPostcode(String value) {
        this.postcode = value;
    }

    /**
     * Set the flag indicating the user is banned.
     *
     * @param value banned flag.
     */
    public void setBanned(boolean value) {
        this.banned = value;
    }

    /**
     * Set the user email address.
     *
     * @param value user email address.
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * Set the number of active devices.
     *
     * @param value number of active devices.
     */
    public void setActiveCount(int value) {
        // No check ties activeCount, pendingCount and deviceCount to each other or to maxDevices.
        this.activeCount = value;
    }

    /**
     * Set the flag indicating the user is suspended.
     *
     * @param value suspended enabled.
     */
    public void setSuspended(boolean value) {
        this.suspended = value;
    }

    /**
     * Set the retry limit.
     *
     * @param value retry limit.
     */
    public void setRetryLimit(Integer value) {
        this.retryLimit = value;
    }

    /**
     * Set the flag indicating the user is subscribed.
     *
     * @param value subscription enabled.
     */
    public void setSubscribed(boolean value) {
        this.subscribed = value;
    }

    /**
     * Set the pending count.
     *
     * @param value pending count.
     */
    public void setPendingCount(int value) {
        this.pendingCount = value;
    }

    /**
     * Get the user expiration date.
     *
     * @return user expiration date.
     */
    public Date getExpiryDate() {
        return this.expiryDate;
    }

    /**
     * Set the user expiration date as given, without the timezone shift.
     *
     * @param value user expiration date.
     */
    public void setExpiryDate(Date value) {
        this.expiryDate = value;
    }

    /**
     * Set the flag indicating the user is premium.
     *
     * @param value premium user enabled.
     */
    public void setPremium(boolean value) {
        // Independent of accountType; setting one does not change the other.
        this.premium = value;
    }

    /**
     * Get the maximum number of devices.
     *
     * @return maximum number of devices.
     */
    public Integer getMaxDevices() {
        return this.maxDevices;
    }

    /**
     * Set the user display name.
     *
     * @param value user display name.
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Get the number of devices.
     *
     * @return number of devices.
     */
    public int getDeviceCount() {
        return this.deviceCount;
    }

    /**
     * Set the user status level.
     *
     * @param value status level.
     */
    public void setStatus(StatusLevel value) {
        this.status = value;
    }

    /**
     * Get the priority level.
     *
     * @return priority level.
     */
    public Integer getPriority() {
        return this.priority;
    }

    /**
     * Set the timezone hours offset.
     *
     * @param value timezone hours offset.
     */
    public void setTimezoneHours(float value) {
        // Affects only later applyTimezone calls; an existing expiryDate is not recomputed.
        this.timezoneHours = value;
    }

    /**
     * Get the user notes.
     *
     * @return user notes.
     */
    public String getNote() {
        return this.note;
    }

    /**
     * Set the user score.
     *
     * @param value user score.
     */
    public void setScore(Integer value) {
        this.score = value;
    }

    /**
     * Get the low threshold.
     *
     * @return low threshold.
     */
    public Integer getLowThreshold() {
        return this.lowThreshold;
    }

    /**
     * Get the high threshold.
     *
     * @return high threshold.
     */
    public Integer getHighThreshold() {
        return this.highThreshold;
    }

    /**
     * Get the user access level.
     *
     * @return user access level.
     */
    public int getAccessLevel() {
        return this.accessLevel;
    }

    /**
     * Get the user roles.
     *
     * @return user roles.
     */
    public List<String> getRoles() {
        // Returns the live list, so adding or removing roles through it changes this profile.
        return this.roles;
    }

    /**
     * Get the device id list.
     *
     * @return device id list.
     */
    public List<Integer> getDeviceIds() {
        // Also the live list, never null, because the constructor creates it.
        return this.deviceIds;
    }

    /**
     * Get the region name.
     *
     * @return region name.
     */
    public String getRegion() {
        // Unlike getCountryCode and getNote, a null value here reads back as "". The same holds
        // for postcode, address, email and display name.
        return (this.region == null ? "" : this.region);
    }

    /**
     * Get the ISO country code.
     *
     * @return ISO country code.
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    /**
     * Get the user postal code.
     *
     * @return user postal code.
     */
    public String getPostcode() {
        return (this.postcode == null ? "" : this.postcode);
    }

    /**
     * Get the user address.
     *
     * @return user address.
     */
    public String getAddress() {
        return (this.address == null ? "" : this.address);
    }

    /**
     * Get the user email address.
     *
     * @return user email address.
     */
    public String getEmail() {
        return (this.email == null ? "" : this.email);
    }

    /**
     * Get the number of active devices.
     *
     * @return number of active devices.
     */
    public int getActiveCount() {
        return this.activeCount;
    }

    /**
     * Get the retry limit.
     *
     * @return retry limit.
     */
    public Integer getRetryLimit() {
        return this.retryLimit;
    }

    /**
     * Get the pending count.
     *
     * @return pending count.
     */
    public int getPendingCount() {
        return this.pendingCount;
    }

    /**
     * Get the user display name.
     *
     * @return user display name.
     */
    public String getDisplayName() {
        return (this.displayName == null ? "" : this.displayName);
    }

    /**
     * Get the user status level.
     *
     * @return status level.
     */
    public StatusLevel getStatus() {
        // A status that is unset, or explicitly set to null, reads back as offline, so callers
        // never get null here.
        return (this.status == null ? StatusLevel.offline : this.status);
    }

    /**
     * Get the timezone hours offset.
     *
     * @return timezone hours offset.
     */
    public float getTimezoneHours() {
        return this.timezoneHours;
    }

    /**
     * Get the user score.
     *
     * @return user score.
     */
    public Integer getScore() {
        return this.score;
    }

    /**
     * Get the user verification flag.
     *
     * @return verification enabled.
     */
    public boolean isVerified() {
        return this.verified;
    }

    /**
     * Is the user active?
     *
     * @return user active.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Is the user restricted?
     *
     * @return user restricted.
     */
    public boolean isRestricted() {
        // True if either suspended or banned is set. The active flag is not consulted, so an
        // inactive user is not restricted by this test alone.
        return (this.suspended || this.banned);
    }

    /**
     * Is the user subscribed?
     *
     * @return user subscribed.
     */
    public boolean isSubscribed() {
        return this.subscribed;
    }
}
