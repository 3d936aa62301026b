/*
 * Two kinds of log entry: events and error codes.
 */
package com.selletra.powerpanellibrary.model;

public enum LogType { event, errorCode }
