/*
 * Replies are collected line by line in messages through the command source, and each assertion
 * compares them with the expected report text. One test checks, through a static list filled by a
 * NORMAL-priority death listener, that a Flames Reborn cancel hides a death from that listener.
 * The others compare the flamesragdoll scan, cleanup and forcecleanup reports and what a later
 * scan counts.
 */
package com.openai.flamesrebornragdollcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test starts the stand-in server on the sample world as Main does and types at its console. */
class FlamesRagdollServerTest {
    private static final String HINT = "[FlamesRagdoll] 有无法验证的未登记布娃娃。仅在确认没有需要保留的永久dummy后，才使用 /flamesragdoll forcecleanup confirm";

    /**
     * Static and never cleared; only the kill test kills anything, so no other test adds to it.
     */
    private static final List<String> RAGDOLL_MOD_SAW = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();
    private MinecraftServer server;

    /** The ragdoll corpse mod's death listener, added before the mod loads: only its priority puts Flames Reborn first. */
    @BeforeAll
    static void addRagdollModListener() {
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, LivingDeathEvent.class,
                event -> RAGDOLL_MOD_SAW.add(event.getEntity().name));
    }

    @BeforeEach
    void startServer() throws Exception {
        // Each start makes fresh ServerLevel objects, and saved data is held per level, so one
        // test's deletions never reach the next.
        server = Main.start(Path.of("stubs/world.txt"));
    }

    private int type(int permissionLevel, String command) {
        // Cleared first so only this command's replies are compared.
        messages.clear();
        return server.runCommand(new CommandSourceStack(server, permissionLevel, messages::add), command);
    }

    /**
     * Expected scan report; the dimension and managed-corpse counts are fixed at 2. The sample
     * world gives scan(6, 4, 2, 1, 1), where the 4 candidates equal 2 confirmed plus 1 unverified
     * plus 1 loaded with corpse=false.
     */
    private static String scan(int saved, int candidates, int confirmed, int unverified, int nonCorpse) {
        return "[FlamesRagdoll] 二层扫描完成：维度 2，Sable持久化布娃娃 " + saved + "，正规尸体 2，未登记候选 " + candidates
                + "；确认孤儿尸体 " + confirmed + "，无法验证 " + unverified + "，已加载但corpse=false " + nonCorpse
                + "。安全清理: /flamesragdoll cleanup";
    }

    @Test
    void flamesRebornCancelsTheDeathBeforeTheRagdollModSeesIt() {
        type(4, "kill phoenix");
        assertEquals(List.of("phoenix was reborn"), messages);
        // The canceled event never reaches this listener, because addListener without
        // receiveCanceled skips canceled events; the second phoenix kill is not canceled, so the
        // listener sees it.
        assertEquals(List.of(), RAGDOLL_MOD_SAW);

        type(4, "kill phoenix");
        assertEquals(List.of("phoenix died"), messages);
        type(4, "kill zombie");
        assertEquals(List.of("zombie died"), messages);
        assertEquals(List.of("phoenix", "zombie"), RAGDOLL_MOD_SAW);
    }

    @Test
    void scanCountsEachKindAndChangesNothing() {
        assertEquals(2, type(4, "flamesragdoll scan"));
        assertEquals(List.of(scan(6, 4, 2, 1, 1), HINT), messages);
        type(4, "flamesragdoll scan");
        assertEquals(List.of(scan(6, 4, 2, 1, 1), HINT), messages);
    }

    @Test
    void cleanupRemovesOnlyConfirmedOrphans() {
        type(4, "flamesragdoll cleanup");
        assertEquals(List.of("[FlamesRagdoll] 安全清理完成：候选 4，确认孤儿 2，已删除 2，失败 0。"), messages);
        type(4, "flamesragdoll scan");
        // Cleanup deleted the 2 confirmed orphans: saved ragdolls go from 6 to 4 and candidates
        // from 4 to 2, while the unverified one and the corpse=false one stay.
        assertEquals(List.of(scan(4, 2, 0, 1, 1), HINT), messages);
    }

    @Test
    void forceCleanupRemovesEveryCandidateAndKeepsManagedCorpses() {
        type(4, "flamesragdoll forcecleanup confirm");
        assertEquals(List.of("[FlamesRagdoll] 强制清理完成：候选 4，确认孤儿 2，已删除 4，失败 0。"), messages);
        type(4, "flamesragdoll scan");
        // All 4 candidates are gone, leaving 2 saved ragdolls and no hint line.
        assertEquals(List.of(scan(2, 0, 0, 0, 0)), messages);
    }

    @Test
    void nonOpsAndUnconfirmedForceCleanupAreRefused() {
        // A failed permission check reads like an unknown word: the dispatcher throws and
        // runCommand returns 0 with the failure text.
        assertEquals(0, type(1, "flamesragdoll scan"));
        assertEquals(List.of("Unknown or incomplete command"), messages);
        type(4, "flamesragdoll forcecleanup");
        assertEquals(List.of("Unknown or incomplete command"), messages);
        type(4, "flamesragdoll scan");
        // Neither refused command changed anything: the scan still shows the starting counts.
        assertEquals(List.of(scan(6, 4, 2, 1, 1), HINT), messages);
    }
}
