package com.mivorio.dev28487.app300367;

final class PlaybackOrderSwitchMap {
    /**
     * Maps each PlaylistMode (play order) ordinal to case numbers 1 to 3. Entries never assigned stay 0.
     */
    static final int[] CASE_NUMBERS = new int[PlaylistMode.values().length];

    static {
        // Each catch keeps the table usable if that constant is missing from PlaylistMode.
        try {
            CASE_NUMBERS[PlaylistMode.RANDOM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[PlaylistMode.SEQUENTIAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[PlaylistMode.SHUFFLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
