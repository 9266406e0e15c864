/* Stand-in for Play Games' players (no registry here serves it): one player per account, in memory. */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class PlayersClient {

    private static final Map<String, Player> playersByEmail = new HashMap<>();

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return new Task<>(null, new IllegalStateException("Not signed in"));
        }
        synchronized (playersByEmail) {
            Player player = playersByEmail.get(account.getEmail());
            if (player == null) {
                // Made-up ids player1, player2 by order of first request; Play Games assigns real
                // ones.
                player = new Player("player" + (playersByEmail.size() + 1));
                playersByEmail.put(account.getEmail(), player);
            }
            return new Task<>(player, null);
        }
    }
}
