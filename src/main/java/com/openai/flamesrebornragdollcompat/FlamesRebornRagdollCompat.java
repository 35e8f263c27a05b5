/*
 * Declares the mod entry class; MOD_ID ties the annotated event subscribers to this mod, and the
 * constructor registers nothing itself.
 */
package com.openai.flamesrebornragdollcompat;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(FlamesRebornRagdollCompat.MOD_ID)
public final class FlamesRebornRagdollCompat {
    public static final String MOD_ID = "flames_reborn_ragdoll_compat";

    public FlamesRebornRagdollCompat(IEventBus modEventBus, ModContainer modContainer) {
    }
}
