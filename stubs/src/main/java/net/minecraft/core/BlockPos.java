// Stand-in for Minecraft's BlockPos, not the real thing.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
