// Stand-in for Sable's server sub-level container, not the real thing: the loaded sub-levels of one level.
package dev.ryanhcode.sable.sublevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SubLevelContainer {
    private final Map<UUID, SubLevel> subLevels = new HashMap<>();

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    public void remove(UUID id) {
        SubLevel subLevel = subLevels.get(id);
        if (subLevel != null) {
            subLevel.removed = true;
        }
    }
}
