/*
 * Lists the three outcomes an activation attempt can end in.
 */
package com.selletra.powerpanellibrary.model;

public enum ActivationResult { success, duplicate, expired }
