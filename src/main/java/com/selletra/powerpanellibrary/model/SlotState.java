/*
 * Seven slot states as plain constants; ordinals follow declaration order from open.
 */
package com.selletra.powerpanellibrary.model;

public enum SlotState {
    open,
    binding,
    available,
    using,
    waiting,
    occupied,
    expired;
}
