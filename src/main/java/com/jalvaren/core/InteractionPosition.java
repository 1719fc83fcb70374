/*
 * Holds the most recent block or entity click as pending and, when a chest screen opens, turns it
 * into the active position. Block clicks count at any age, while entity clicks count only within
 * WINDOW_MS.
 */
package com.jalvaren.core;

import VelviTra.classes.Position;

public class InteractionPosition {

    /**
     * Inclusive window, in the same milliseconds callers pass as nowMs; an entity click at 1000
     * still counts at 3000 but not at 3001.
     */
    public static final long WINDOW_MS = 2000L;

    private Position pending;
    private boolean pendingIsEntity;
    private long pendingAtMs;
    private Position active;

    public void recordBlock(Position position, long nowMs) {
        record(position, false, nowMs);
    }

    public void recordEntity(Position position, long nowMs) {
        record(position, true, nowMs);
    }

    private void record(Position position, boolean isEntity, long nowMs) {
        // A newer click replaces any earlier pending one.
        this.pending = position;
        this.pendingIsEntity = isEntity;
        this.pendingAtMs = nowMs;
    }

    public Position onScreenInit(boolean isChest, long nowMs) {
        if (!isChest || pending == null) {
            return active;
        }
        // A stale entity click sets active to null instead of keeping the old value, and pending
        // is cleared either way, so each click serves at most one chest screen.
        active = isUsable(nowMs) ? pending : null;
        pending = null;
        return active;
    }

    private boolean isUsable(long nowMs) {
        if (!pendingIsEntity) {
            return true;
        }
        return nowMs - pendingAtMs <= WINDOW_MS;
    }

    public Position current() {
        return active;
    }

    public void clear() {
        pending = null;
        active = null;
    }
}
