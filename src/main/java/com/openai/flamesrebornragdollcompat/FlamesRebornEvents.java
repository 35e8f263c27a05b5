/*
 * Forwards every living-entity death event to FlamesRebornHandler.onEntityDeath, through an event
 * subscriber class tied to this mod's id.
 */
package com.openai.flamesrebornragdollcompat;

import com.gametechbc.gametechbcsspellbooks.effects.FlamesReborn.FlamesRebornHandler;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = FlamesRebornRagdollCompat.MOD_ID)
public final class FlamesRebornEvents {
    private FlamesRebornEvents() { }

    /**
     * HIGHEST priority makes this forwarding run before listeners at lower priorities on the same
     * death event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityDeath(LivingDeathEvent event) {
        FlamesRebornHandler.onEntityDeath(event);
    }
}
