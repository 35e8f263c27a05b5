// Stand-in for GameTechBC's Spellbooks Flames Reborn death handler, not the real thing.
package com.gametechbc.gametechbcsspellbooks.effects.FlamesReborn;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class FlamesRebornHandler {
    private FlamesRebornHandler() {
    }

    /** A dying entity that carries Flames Reborn uses it up, gets its health back and does not die. */
    public static void onEntityDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.flamesReborn) {
            entity.flamesReborn = false;
            entity.health = LivingEntity.MAX_HEALTH;
            event.setCanceled(true);
        }
    }
}
