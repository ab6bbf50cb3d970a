package com.mivorio.dev28487.app300367;

final class PlaybackOrderSwitchMap {
    /**
     * Maps each PlaybackOrder ordinal to case numbers 1 to 3. Entries never assigned stay 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev28487$app300367$PlaybackOrder = new int[PlaybackOrder.values().length];

    static {
        // Each catch keeps the table usable if that constant is missing from PlaybackOrder.
        try {
            $SwitchMap$com$mivorio$dev28487$app300367$PlaybackOrder[PlaybackOrder.RANDOM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev28487$app300367$PlaybackOrder[PlaybackOrder.SEQUENTIAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev28487$app300367$PlaybackOrder[PlaybackOrder.SHUFFLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
