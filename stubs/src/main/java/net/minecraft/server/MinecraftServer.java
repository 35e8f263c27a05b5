// Stand-in for Minecraft's dedicated server, not the real thing: levels by dimension, a command dispatcher
// and Minecraft's own kill command for the world's entities.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public class MinecraftServer {
    final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final LiteralArgumentBuilder<CommandSourceStack> kill = Commands.literal("kill")
            .requires(source -> source.hasPermission(2));

    public MinecraftServer() {
        dispatcher.register(kill);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void addEntity(LivingEntity entity) {
        // Each entity becomes its own literal under kill; Minecraft's kill takes an entity
        // selector instead.
        kill.then(Commands.literal(entity.name).executes(context -> kill(context.getSource(), entity)));
    }

    public int runCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (IllegalArgumentException unknown) {
            source.sendFailure(Component.literal(unknown.getMessage()));
            return 0;
        }
    }

    private static int kill(CommandSourceStack source, LivingEntity entity) {
        if (entity.health <= 0) {
            source.sendFailure(Component.literal("No entity was found"));
            return 0;
        }
        entity.health = 0;
        boolean reborn = NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity)).isCanceled();
        // Minecraft's kill reports "Killed" with the name and counts the target even when its
        // death is canceled.
        source.sendSuccess(() -> Component.literal(entity.name + (reborn ? " was reborn" : " died")), true);
        return 1;
    }
}
