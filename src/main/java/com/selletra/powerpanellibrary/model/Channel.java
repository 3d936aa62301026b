/*
 * Four channel constants; their ordinals run from zero to three.
 */
package com.selletra.powerpanellibrary.model;

public enum Channel {
    one,
    two,
    three,
    four;
}
