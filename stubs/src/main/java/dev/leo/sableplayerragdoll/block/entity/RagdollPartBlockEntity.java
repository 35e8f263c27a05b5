// Stand-in for Sable Player Ragdoll's RagdollPartBlockEntity, not the real thing.
package dev.leo.sableplayerragdoll.block.entity;

public class RagdollPartBlockEntity {
    private final boolean corpse;

    public RagdollPartBlockEntity(boolean corpse) {
        this.corpse = corpse;
    }

    public boolean isCorpse() {
        return corpse;
    }
}
