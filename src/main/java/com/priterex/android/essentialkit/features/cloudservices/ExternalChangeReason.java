/*
 * The reason given with each external data change: server update, player switch, or first sync.
 */
package com.priterex.android.essentialkit.features.cloudservices;

public enum ExternalChangeReason {
    ServerSync,
    UserChange,
    InitialSync
}
