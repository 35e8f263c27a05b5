// Stand-in for Ragdoll Corpse's CorpseRagdollSessions, not the real thing.
package dev.leo.ragdollcorpse.corpse;

import java.util.List;
import java.util.UUID;

import dev.leo.sableplayerragdoll.physics.RagdollSavedData;
import net.minecraft.server.level.ServerLevel;

public final class CorpseRagdollSessions {
    private CorpseRagdollSessions() {
    }

    public static void discardWithoutEffects(ServerLevel level, UUID rootId, List<UUID> subLevelIds) {
        subLevelIds.forEach(level.sable$getPlotContainer()::remove);
        RagdollSavedData.get(level).ragdolls.remove(rootId);
    }
}
