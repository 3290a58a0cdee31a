/*
 * Limits how often each player may pass allow within a sliding time window. It keeps a deque of
 * accepted timestamps per UUID, trims it on every call, and clear forgets the player entirely.
 */
package studio.zaldelio.vconnect.routing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import studio.zaldelio.vconnect.config.VConnectConfig;

public final class FallbackLoopGuard {
    private final Map<UUID, Deque<Long>> attempts = new ConcurrentHashMap<>();

    public boolean allow(UUID playerId, VConnectConfig config) {
        if (!config.antiLoop().enabled()) {
            return true;
        }
        long now = System.currentTimeMillis();
        long windowMillis = Math.max(1L, config.antiLoop().windowSeconds()) * 1000L;
        int maxAttempts = Math.max(1, config.antiLoop().maxAttempts());
        Deque<Long> playerAttempts = attempts.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        // Locking on the player's own deque makes the trim, check and append one atomic step for
        // that player.
        synchronized (playerAttempts) {
            while (!playerAttempts.isEmpty() && now - playerAttempts.peekFirst() > windowMillis) {
                playerAttempts.removeFirst();
            }
            // Refused attempts are not recorded. For example, with max 3 in 10 s, a fourth call
            // returns false until the oldest timestamp ages out.
            if (playerAttempts.size() >= maxAttempts) {
                return false;
            }
            playerAttempts.addLast(now);
            return true;
        }
    }

    public void clear(UUID playerId) {
        attempts.remove(playerId);
    }
}
