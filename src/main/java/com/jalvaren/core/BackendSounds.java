/*
 * Maps a fixed set of backend sound ids to Minecraft SoundEvents field names; null and every
 * unlisted id give the empty string, so callers test for emptiness rather than null.
 */
package com.jalvaren.core;

/** Translates protocol-neutral backend sound ids into loader-native sound names. */
public final class BackendSounds {
    private BackendSounds() {}

    /** Returns a Minecraft {@code SoundEvents} field name, or an empty value. */
    public static String soundEventField(String backendName) {
        return switch (backendName == null ? "" : backendName) {
            case "note.bass" -> "NOTE_BLOCK_BASS";
            case "note.pling" -> "NOTE_BLOCK_PLING";
            case "note.hat" -> "NOTE_BLOCK_HAT";
            case "random.orb" -> "EXPERIENCE_ORB_PICKUP";
            default -> "";
        };
    }
}
