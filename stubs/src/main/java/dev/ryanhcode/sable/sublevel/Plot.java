// Stand-in for Sable's plot, not the real thing.
package dev.ryanhcode.sable.sublevel;

import net.minecraft.core.BlockPos;

public class Plot {
    private final BlockPos center;

    public Plot(BlockPos center) {
        this.center = center;
    }

    public BlockPos getCenterBlock() {
        return center;
    }
}
