/*
 * The four verification outcomes, named like the counts SummaryCounts keeps.
 */
package com.selletra.powerpanellibrary.model;

public enum VerificationState { passed, waiting, failed, never }
