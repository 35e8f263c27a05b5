// Stand-in for Minecraft's dedicated server start, not the real thing: it builds the server from a world file,
// loads the mods as FML does, then runs console commands from standard input, one a line, until it ends.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.leo.ragdollcorpse.corpse.CorpseSavedData;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.physics.RagdollSavedData;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        MinecraftServer server = start(Path.of(args[0]));
        CommandSourceStack console = new CommandSourceStack(server, 4, out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                server.runCommand(console, line);
            }
        }
    }

    public static MinecraftServer start(Path world) throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.levels.put("minecraft:overworld", new ServerLevel());
        for (String line : Files.readAllLines(world, StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (line.isBlank() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("entity")) {
                server.addEntity(new LivingEntity(words[1], List.of(words).contains("flames_reborn")));
            } else if (words[0].equals("ragdoll")) {
                addRagdoll(server.levels.computeIfAbsent(words[1], dimension -> new ServerLevel()), words);
            } else {
                throw new IllegalArgumentException("Unknown world line: " + line);
            }
        }
        // Mods load here, after the world is read; in NeoForge, FML loads mods before any server
        // or level exists.
        ModLoader.loadMods();
        // Posted once here; NeoForge posts it again whenever commands are rebuilt, as on /reload.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getDispatcher()));
        return server;
    }

    /** ragdoll <dimension> <root-uuid> <corpse|dummy|unloaded> [managed] [<part-uuid> ...] */
    private static void addRagdoll(ServerLevel level, String[] words) {
        UUID rootId = UUID.fromString(words[2]);
        boolean managed = words.length > 4 && words[4].equals("managed");
        Map<String, UUID> parts = new LinkedHashMap<>();
        for (int i = managed ? 5 : 4; i < words.length; i++) {
            parts.put("part" + parts.size(), UUID.fromString(words[i]));
        }
        RagdollSavedData.get(level).ragdolls.put(rootId, parts);
        if (managed) {
            CorpseSavedData.get(level).containers.put(rootId, new ArrayList<>());
        }
        if (!words[3].equals("unloaded")) {
            List<UUID> ids = new ArrayList<>(parts.values());
            ids.add(rootId);
            for (UUID id : ids) {
                RagdollPartBlockEntity part = new RagdollPartBlockEntity(words[3].equals("corpse"));
                level.sable$getPlotContainer().add(new SubLevel(id, new BlockPos(0, 64, 0), part));
            }
        }
    }
}
