/*
 * Three states, so a missing answer is not read as a refusal.
 */
package com.gartetro.iab.model;

/**
 * A US privacy opt-out: chosen, refused, or not expressed.
 */
public enum UsprOptOut {
    YES,
    NO,
    NOTAPPLICABLE
}
