/*
 * Mutable holder for one slot's activation status: its state, purchase source, service level,
 * code, message and attempt count, plus a numeric form of the state for callers that need an int.
 */
package com.selletra.powerpanellibrary.model;

public class ActivationStatus {

    private SlotState state;
    private PurchaseSource source;
    private ServiceLevel level;
    /**
     * code and attempts are boxed, so each reads null until its setter is called.
     */
    private Integer code;
    private String message;
    private Integer attempts;

    public SlotState getState()      { return state; }
    public PurchaseSource getSource() { return source; }
    public ServiceLevel getLevel()   { return level; }
    public Integer getCode()         { return code; }
    public String getMessage()       { return message; }
    public Integer getAttempts()     { return attempts; }

    /** Numeric state: 1=occupied 2=available 3=waiting 4=using, otherwise 0 */
    public int getStateCode() {
        // Checked before the switch because switching on a null enum throws NullPointerException;
        // an unset state therefore gives 0.
        if (state == null) return 0;
        switch (state) {
            case occupied:  return 1;
            case available: return 2;
            case waiting:   return 3;
            case using:     return 4;
            // Catches any SlotState constant not listed above, which also maps to 0.
            default:        return 0;
        }
    }

    public void setState(SlotState v)      { this.state = v; }
    public void setSource(PurchaseSource v) { this.source = v; }
    public void setLevel(ServiceLevel v)   { this.level = v; }
    public void setCode(Integer v)         { this.code = v; }
    public void setMessage(String v)       { this.message = v; }
    public void setAttempts(Integer v)     { this.attempts = v; }
}
