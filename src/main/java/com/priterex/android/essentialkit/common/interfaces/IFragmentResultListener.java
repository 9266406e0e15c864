/*
 * Gets ConnectorFragment's request code, its result intent, and whether RESULT_OK came back.
 */
package com.priterex.android.essentialkit.common.interfaces;

import android.content.Intent;

public interface IFragmentResultListener {
    void onResult(int id, Intent data, boolean isSuccess);
}
