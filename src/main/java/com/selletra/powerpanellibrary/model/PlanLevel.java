/*
 * Six plan levels; ordinals follow declaration order, standard first, prime last.
 */
package com.selletra.powerpanellibrary.model;

public enum PlanLevel {
    standard,
    advanced,
    plus,
    premium,
    superb,
    prime;
}
