// Stand-in for Ragdoll Corpse's CorpseSavedData, not the real thing: kept in memory, one per level.
package dev.leo.ragdollcorpse.corpse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class CorpseSavedData {
    private static final Map<ServerLevel, CorpseSavedData> BY_LEVEL = new WeakHashMap<>();

    /** Root id of each managed corpse to the items it holds. */
    public final Map<UUID, List<String>> containers = new LinkedHashMap<>();

    public static CorpseSavedData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, key -> new CorpseSavedData());
    }
}
