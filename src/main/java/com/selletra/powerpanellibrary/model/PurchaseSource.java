/*
 * Where a purchase came from, including a trial.
 */
package com.selletra.powerpanellibrary.model;

public enum PurchaseSource { mgtProduce, appStore, card, trial }
