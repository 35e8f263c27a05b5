// Stand-in for Sable's SubLevelContainerHolder mixin interface, not the real thing.
package dev.ryanhcode.sable.mixinterface.plot;

import dev.ryanhcode.sable.sublevel.SubLevelContainer;

public interface SubLevelContainerHolder {
    SubLevelContainer sable$getPlotContainer();
}
