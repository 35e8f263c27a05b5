// Stand-in for Sable Player Ragdoll's RagdollAPI, not the real thing.
package dev.leo.sableplayerragdoll.api;

import java.util.Map;
import java.util.UUID;

import dev.leo.sableplayerragdoll.physics.RagdollRegistry;
import dev.leo.sableplayerragdoll.physics.RagdollSavedData;
import dev.ryanhcode.sable.sublevel.SubLevelContainer;
import net.minecraft.server.level.ServerLevel;

public final class RagdollAPI {
    private RagdollAPI() {
    }

    /** Removes a live ragdoll: its sub-levels and its saved entry. False when it is not live. */
    public static boolean remove(ServerLevel level, UUID rootId, boolean withEffects) {
        if (!RagdollRegistry.unregister(level, rootId)) {
            return false;
        }
        SubLevelContainer container = level.sable$getPlotContainer();
        container.remove(rootId);
        Map<String, UUID> parts = RagdollSavedData.get(level).ragdolls.remove(rootId);
        if (parts != null) {
            parts.values().forEach(container::remove);
        }
        return true;
    }
}
