// Stand-in for Sable's sub-level, not the real thing: one plot with one block entity at its center.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public class SubLevel {
    private final UUID id;
    private final Plot plot;
    private final Object centerBlockEntity;
    boolean removed;

    public SubLevel(UUID id, BlockPos center, Object centerBlockEntity) {
        this.id = id;
        this.plot = new Plot(center);
        this.centerBlockEntity = centerBlockEntity;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isRemoved() {
        return removed;
    }

    public Plot getPlot() {
        return plot;
    }

    public Object getBlockEntity(BlockPos pos) {
        return pos.equals(plot.getCenterBlock()) ? centerBlockEntity : null;
    }
}
