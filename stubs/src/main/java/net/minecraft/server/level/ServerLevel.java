// Stand-in for Minecraft's ServerLevel, not the real thing: Sable's mixin gives it a plot container.
package net.minecraft.server.level;

import dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder;
import dev.ryanhcode.sable.sublevel.SubLevelContainer;

public class ServerLevel implements SubLevelContainerHolder {
    private final SubLevelContainer plotContainer = new SubLevelContainer();

    @Override
    public SubLevelContainer sable$getPlotContainer() {
        return plotContainer;
    }
}
