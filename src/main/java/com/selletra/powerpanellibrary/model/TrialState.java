package com.selletra.powerpanellibrary.model;

/**
 * Process-wide static state; nothing here is persisted.
 */
public class TrialState {

    private static String trialExpiry;
    private static String trialStart;
    private static Long serverTime;
    private static String lastToken;
    private static boolean expired;

    public static boolean isExpired()           { return expired; }
    public static String getTrialExpiry()       { return trialExpiry != null ? trialExpiry : ""; }
    public static String getTrialStart()        { return trialStart != null ? trialStart : ""; }
    public static Long getServerTime()          { return serverTime; }
    public static String getLastToken()         { return lastToken; }

    /** True when the token sorts after the stored last token. */
    public static boolean isAfter(String token) {
        // Plain String order, not numeric: "9" sorts after "10". False when either token is null.
        return getLastToken() != null && token != null && token.compareTo(getLastToken()) > 0;
    }

    public static void setExpired(boolean expired)             { TrialState.expired = expired; }
    public static void setTrialExpiry(String trialExpiry)      { TrialState.trialExpiry = trialExpiry; }
    public static void setTrialStart(String trialStart)        { TrialState.trialStart = trialStart; }
    /**
     * Takes a primitive, so serverTime cannot be set back to null once set.
     */
    public static void setServerTime(long serverTime)          { TrialState.serverTime = serverTime; }
    public static void setLastToken(String lastToken)          { TrialState.lastToken = lastToken; }
}
