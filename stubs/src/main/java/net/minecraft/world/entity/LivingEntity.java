// Stand-in for Minecraft's LivingEntity, not the real thing.
package net.minecraft.world.entity;

public class LivingEntity {
    public static final float MAX_HEALTH = 20;

    public final String name;
    public float health = MAX_HEALTH;
    public boolean flamesReborn;

    public LivingEntity(String name, boolean flamesReborn) {
        this.name = name;
        this.flamesReborn = flamesReborn;
    }
}
