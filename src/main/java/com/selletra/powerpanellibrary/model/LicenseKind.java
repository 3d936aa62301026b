/*
 * Three kinds of license record: a license, a user package or a plan.
 */
package com.selletra.powerpanellibrary.model;

public enum LicenseKind { license, userPackage, plan }
