/*
 * Groups the callbacks CloudServices reports to: a success and failure pair each for syncing,
 * opening and closing a snapshot, and initialising, plus notices of a player change and of
 * external data changes.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import org.json.JSONObject;

/**
 * The listeners that CloudServices reports to.
 */
public interface ICloudServices {

    interface ISyncronizeListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface IOpenSnapshotListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface ICloseSnapshotListener {
        void onSuccess();
        void onFailure(String error);
    }

    interface IInitialiseListener {
        void onSuccess();
        void onFailed(String error);
    }

    interface IOnUserChangedListener {
        void onChange(String playerId);
    }

    interface IExternalDataChangedListener {
        /**
         * keys names the entries taken from the cloud, and localNotSyncedCopy still holds the
         * local values they replaced.
         */
        void onChange(ExternalChangeReason reason, String[] keys, JSONObject localNotSyncedCopy);
    }
}
