package com.priterex.android.essentialkit.features.socialauth;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.ConnectorFragment;

/**
 * Signs the player in to Google Play Games and loads the current Player. One per process.
 */
public class GoogleAuth {

    private static GoogleAuth instance;

    private Context context;
    private GoogleSignInAccount account;
    private Player player;

    public static synchronized GoogleAuth getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAuth();
        }
        instance.context = context;
        return instance;
    }

    /** Holds while the loaded player belongs to the account the device is signed in to. */
    public boolean isSignedIn() {
        return player != null && account == GoogleSignIn.getLastSignedInAccount(context);
    }

    public String getPlayerId() {
        return player == null ? null : player.getPlayerId();
    }

    /**
     * Signs in silently first. Where that fails and silentOnly is false, shows Google's sign-in
     * screen and takes the account from its result. Then loads the current player.
     */
    public void Authenticate(final IAuthenticationListener listener, final boolean silentOnly) {
        final GoogleSignInClient client = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        client.silentSignIn().addOnCompleteListener(task -> {
            if (task.isSuccessful() || silentOnly) {
                onSignInFinished(task, listener);
            } else {
                ConnectorFragment.launchIntent(client.getSignInIntent(), (Activity) context,
                        (id, data, isSuccess) -> GoogleSignIn.getSignedInAccountFromIntent(data)
                                .addOnCompleteListener(signIn -> onSignInFinished(signIn, listener)));
            }
        });
    }

    private void onSignInFinished(Task<GoogleSignInAccount> signIn, final IAuthenticationListener listener) {
        if (!signIn.isSuccessful()) {
            listener.onFailure(signIn.getException().getMessage());
            return;
        }
        final GoogleSignInAccount signedIn = signIn.getResult();
        Games.getPlayersClient(context, signedIn).getCurrentPlayer().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                account = signedIn;
                player = task.getResult();
                listener.onSuccess(player);
            } else {
                listener.onFailure(task.getException().getMessage());
            }
        });
    }
}
