/*
 * GoogleAuth reports the loaded Player here, or else the failing task's message.
 */
package com.priterex.android.essentialkit.features.socialauth;

import com.google.android.gms.games.Player;

public interface IAuthenticationListener {
    void onSuccess(Player player);
    void onFailure(String error);
}
