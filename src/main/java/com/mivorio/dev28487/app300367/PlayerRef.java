package com.mivorio.dev28487.app300367;

/**
 * Holds a reference to a PlayerController.
 */
public final class PlayerRef {
    
    /**
     * The referenced controller is fixed at construction and cannot change.
     */
    final PlayerController owner;

    public PlayerRef(PlayerController player) {
        this.owner = player;
    }
}
