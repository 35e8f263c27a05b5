// Stand-in for Sable Player Ragdoll's RagdollRegistry, not the real thing: the live ragdoll roots of each level.
package dev.leo.sableplayerragdoll.physics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.level.ServerLevel;

public final class RagdollRegistry {
    private static final Map<ServerLevel, Set<UUID>> LIVE = new WeakHashMap<>();

    private RagdollRegistry() {
    }

    public static void tryRestoreOnLoad(ServerLevel level, SubLevel root) {
        if (RagdollSavedData.get(level).ragdolls.containsKey(root.getUniqueId())) {
            LIVE.computeIfAbsent(level, key -> new HashSet<>()).add(root.getUniqueId());
        }
    }

    public static boolean unregister(ServerLevel level, UUID rootId) {
        return LIVE.getOrDefault(level, Set.of()).remove(rootId);
    }
}
