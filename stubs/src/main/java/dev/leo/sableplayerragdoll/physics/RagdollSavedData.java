// Stand-in for Sable Player Ragdoll's RagdollSavedData, not the real thing: kept in memory, one per level.
package dev.leo.sableplayerragdoll.physics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class RagdollSavedData {
    private static final Map<ServerLevel, RagdollSavedData> BY_LEVEL = new WeakHashMap<>();

    /** Root id to (part name to part sub-level id). */
    public final Map<UUID, Map<String, UUID>> ragdolls = new LinkedHashMap<>();

    public static RagdollSavedData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, key -> new RagdollSavedData());
    }
}
