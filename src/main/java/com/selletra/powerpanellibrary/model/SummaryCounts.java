/*
 * Mutable tally of devices by verification outcome and by online state, plus two lists of
 * timestamped values for pending and completed entries.
 */
package com.selletra.powerpanellibrary.model;

import java.util.ArrayList;
import java.util.List;

public class SummaryCounts {
    private int passed;
    private int waiting;
    private int failed;
    private int never;
    private int offline;
    private int online;

    /**
     * No setters for either list; callers fill them through the lists the getters return.
     */
    private List<TimedValue> pendingEntries = new ArrayList<>();
    private List<TimedValue> completedEntries = new ArrayList<>();

    public int getPassed()  { return passed; }
    public int getWaiting() { return waiting; }
    public int getFailed()  { return failed; }
    public int getNever()   { return never; }
    /**
     * Sums only the four verification counts; offline and online are not added. For example, 3
     * passed, 1 waiting, 0 failed and 2 never give a total of 6.
     */
    public int getTotal()   { return passed + waiting + failed + never; }
    public int getOffline() { return offline; }
    public int getOnline()  { return online; }
    public List<TimedValue> getPendingEntries()   { return pendingEntries; }
    public List<TimedValue> getCompletedEntries() { return completedEntries; }

    public void setPassed(int v)  { this.passed = v; }
    public void setWaiting(int v) { this.waiting = v; }
    public void setFailed(int v)  { this.failed = v; }
    public void setNever(int v)   { this.never = v; }
    public void setOffline(int v) { this.offline = v; }
    public void setOnline(int v)  { this.online = v; }
}
