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

    /** True when the token is a later version than the stored last token. */
    public static boolean isAfter(String token) {
        return isAfter(token, getLastToken());
    }

    /** True when version token is later than version lastToken (app and firmware versions). */
    public static boolean isAfter(String token, String lastToken) {
        // Compared part by part, numbers as numbers: "1.10" is after "1.9". False when either token is null.
        if (lastToken == null || token == null) {
            return false;
        }
        String[] next = token.split("\\."), last = lastToken.split("\\.");
        for (int i = 0; i < Math.max(next.length, last.length); i++) {
            String a = i < next.length ? next[i] : "0", b = i < last.length ? last[i] : "0";
            int order = a.matches("\\d+") && b.matches("\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
            if (order != 0) {
                return order > 0;
            }
        }
        return false;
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
