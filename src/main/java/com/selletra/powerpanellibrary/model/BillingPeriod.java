/*
 * Billing periods a plan can run for, from one month to three years.
 */
package com.selletra.powerpanellibrary.model;

public enum BillingPeriod {
    month,
    year,
    twoYears,
    threeYears
}
