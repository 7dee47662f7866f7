/*
 * A mutable holder that LaunchRecordStore builds anew on every read.
 */
package com.zenletia.internal.sdk.tpwel.bean;

/**
 * What is kept for one splash placement: how often its ad was shown.
 */
public class LaunchRecord {
    public int showCount;
}
