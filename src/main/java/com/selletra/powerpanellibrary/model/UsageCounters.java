package com.selletra.powerpanellibrary.model;

/**
 * Holds connection counters with no constructor. The Long fields start as null, while the int
 * counters start at zero. So an unset byte count or time reads as null, but an unset count reads
 * as 0.
 */
public class UsageCounters {
    private Long sentBytes;
    private Long receivedBytes;
    private Long startTime;
    private Long endTime;
    private Long lastSeen;
    private int errorCount;
    private int retryCount;
    private int connectCount;
    private int sessionCount;
    private int lostCount;

    /**
     * Get the number of sent bytes.
     *
     * @return number of sent bytes.
     */
    public Long getSentBytes() {
        // May return null if never set; unboxing that null into a long throws
        // NullPointerException.
        return this.sentBytes;
    }

    /**
     * Get the number of sessions.
     *
     * @return number of sessions.
     */
    public int getSessionCount() {
        return this.sessionCount;
    }

    /**
     * Get the number of received bytes.
     *
     * @return number of received bytes.
     */
    public Long getReceivedBytes() {
        return this.receivedBytes;
    }

    /**
     * Get the lost count.
     *
     * @return lost count.
     */
    public int getLostCount() {
        return this.lostCount;
    }

    /**
     * Get the end time.
     *
     * @return end time.
     */
    public Long getEndTime() {
        return this.endTime;
    }

    /**
     * Get the connect count.
     *
     * @return connect count.
     */
    public int getConnectCount() {
        return this.connectCount;
    }

    /**
     * Get the last seen time.
     *
     * @return last seen time.
     */
    public Long getLastSeen() {
        // Null until setLastSeen is called, like the other Long time fields.
        return this.lastSeen;
    }

    /**
     * Get the total number of errors detected.
     *
     * @return total number of errors detected.
     */
    public int getErrorCount() {
        return this.errorCount;
    }

    /**
     * Get the start time.
     *
     * @return start time.
     */
    public Long getStartTime() {
        return this.startTime;
    }

    /**
     * Get the total number of retry events.
     *
     * @return total number of retry events.
     */
    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Set the sent bytes.
     *
     * @param value number of sent bytes.
     */
    public void setSentBytes(Long value) {
        // Stored as given. Nothing here accumulates, bounds or checks the value, so negative or
        // null values are kept.
        this.sentBytes = value;
    }

    /**
     * Set the number of sessions.
     *
     * @param value number of sessions.
     */
    public void setSessionCount(int value) {
        // Plain overwrite; callers that count must read, add and set back themselves.
        this.sessionCount = value;
    }

    /**
     * Set the number of received bytes.
     *
     * @param value number of received bytes.
     */
    public void setReceivedBytes(Long value) {
        this.receivedBytes = value;
    }

    /**
     * Set the lost count.
     *
     * @param value lost count.
     */
    public void setLostCount(int value) {
        this.lostCount = value;
    }

    /**
     * Set the end time.
     *
     * @param value end time.
     */
    public void setEndTime(Long value) {
        // No check keeps endTime at or after startTime.
        this.endTime = value;
    }

    /**
     * Set the connect count.
     *
     * @param value connect count.
     */
    public void setConnectCount(int value) {
        this.connectCount = value;
    }

    /**
     * Set the last seen time.
     *
     * @param value last seen timestamp.
     */
    public void setLastSeen(Long value) {
        this.lastSeen = value;
    }

    /**
     * Set the number of errors detected.
     *
     * @param value number of errors detected.
     */
    public void setErrorCount(int value) {
        this.errorCount = value;
    }

    /**
     * Set the start time.
     *
     * @param value start time.
     */
    public void setStartTime(Long value) {
        this.startTime = value;
    }

    /**
     * Set the retry count.
     *
     * @param value retry count.
     */
    public void setRetryCount(int value) {
        this.retryCount = value;
    }
}
