/*
 * Adds an operator-only /flamesragdoll command that finds saved physics ragdolls not registered as
 * corpses and can remove them, reaching the other mods only through reflection on class names.
 * execute walks every server level, and processLevel reads the saved ragdoll map and the corpse
 * registry. Each ragdoll root missing from the registry becomes a candidate, which is classified
 * by reading its loaded sub-levels through the level's plot container. SCAN only counts, SAFE
 * removes candidates confirmed as corpses, and FORCE removes every candidate. Removal tries the
 * ragdoll API first and falls back to the corpse mod's discard method.
 */
package com.openai.flamesrebornragdollcompat;

import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = FlamesRebornRagdollCompat.MOD_ID)
public final class OrphanCorpseCommands {
    /**
     * These names are resolved with Class.forName at each use. If a class is absent, the
     * saved-data, corpse-data and container lookups throw and abort the command, while the flag,
     * restore and removal paths catch the error and treat it as no result.
     */
    private static final String CORPSE_DATA = "dev.leo.ragdollcorpse.corpse.CorpseSavedData";
    private static final String CORPSE_SESSIONS = "dev.leo.ragdollcorpse.corpse.CorpseRagdollSessions";
    private static final String SUBLEVEL_CONTAINER_HOLDER = "dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder";
    private static final String RAGDOLL_SAVED_DATA = "dev.leo.sableplayerragdoll.physics.RagdollSavedData";
    private static final String RAGDOLL_REGISTRY = "dev.leo.sableplayerragdoll.physics.RagdollRegistry";
    private static final String RAGDOLL_API = "dev.leo.sableplayerragdoll.api.RagdollAPI";
    private static final String RAGDOLL_PART_BE = "dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity";

    private OrphanCorpseCommands() {
    }

    /**
     * Permission level 2 gates the whole tree. FORCE is reachable only through the two-word path
     * "forcecleanup confirm", because "forcecleanup" alone has no executes and is an incomplete
     * command.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("flamesragdoll")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("scan")
                                .executes(context -> execute(context, CleanupMode.SCAN)))
                        .then(Commands.literal("cleanup")
                                .executes(context -> execute(context, CleanupMode.SAFE)))
                        .then(Commands.literal("forcecleanup")
                                .then(Commands.literal("confirm")
                                        .executes(context -> execute(context, CleanupMode.FORCE))))
        );
    }

    /**
     * Adds each level's counts into Totals and reports them. SCAN returns the confirmed count.
     * Cleanup returns the removed count, but at least 1 when nothing failed and 0 on any failure:
     * removed 0 with failures 0 gives 1, and removed 3 with failures 1 gives 0.
     */
    private static int execute(CommandContext<CommandSourceStack> context, CleanupMode mode) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();

        Totals totals = new Totals();
        // A throwable from any level ends the loop, so counts from earlier levels are not
        // reported, although removals already done in those levels stay done.
        try {
            for (ServerLevel level : server.getAllLevels()) {
                totals.levels++;
                LevelResult result = processLevel(level, mode);
                totals.saved += result.saved();
                totals.managed += result.managed();
                totals.candidates += result.candidates();
                totals.confirmed += result.confirmed();
                totals.unverified += result.unverified();
                totals.nonCorpse += result.nonCorpse();
                totals.removed += result.removed();
                totals.failures += result.failures();
            }
        } catch (Throwable throwable) {
            System.err.println("[FlamesRagdoll] Orphan corpse scan failed; full exception follows:");
            throwable.printStackTrace();
            // rootMessage reports only the innermost cause, e.g. an InvocationTargetException
            // wrapping IllegalStateException("x") becomes "IllegalStateException: x".
            source.sendFailure(Component.literal("[FlamesRagdoll] 扫描失败: " + rootMessage(throwable)));
            return 0;
        }

        if (mode == CleanupMode.SCAN) {
            String message = "[FlamesRagdoll] 二层扫描完成：维度 " + totals.levels
                    + "，Sable持久化布娃娃 " + totals.saved
                    + "，正规尸体 " + totals.managed
                    + "，未登记候选 " + totals.candidates
                    + "；确认孤儿尸体 " + totals.confirmed
                    + "，无法验证 " + totals.unverified
                    + "，已加载但corpse=false " + totals.nonCorpse
                    + "。安全清理: /flamesragdoll cleanup";
            source.sendSuccess(() -> Component.literal(message), false);
            // The force-cleanup hint is shown only when at least one candidate could not be
            // verified.
            if (totals.unverified > 0) {
                source.sendSuccess(() -> Component.literal("[FlamesRagdoll] 有无法验证的未登记布娃娃。仅在确认没有需要保留的永久dummy后，才使用 /flamesragdoll forcecleanup confirm"), false);
            }
            return totals.confirmed;
        }

        String message = "[FlamesRagdoll] " + (mode == CleanupMode.FORCE ? "强制清理" : "安全清理")
                + "完成：候选 " + totals.candidates
                + "，确认孤儿 " + totals.confirmed
                + "，已删除 " + totals.removed
                + "，失败 " + totals.failures + "。";
        // The cleanup summary is also broadcast to other operators (true), while the scan summary
        // is not.
        source.sendSuccess(() -> Component.literal(message), true);
        return totals.failures == 0 ? Math.max(1, totals.removed) : 0;
    }

    /**
     * Throws if the saved ragdoll data, the corpse data or the container interface cannot be
     * loaded. Roots found in the corpse registry count as managed and are never touched.
     * LevelResult.saved counts every root, managed ones included.
     */
    private static LevelResult processLevel(ServerLevel level, CleanupMode mode) throws Exception {
        Map<UUID, List<UUID>> saved = loadSavedRagdolls(level);
        Set<UUID> managedCorpses = loadManagedCorpseRoots(level);
        Object container = getServerContainer(level);

        int managed = 0;
        int candidates = 0;
        int confirmed = 0;
        int unverified = 0;
        int nonCorpse = 0;
        int removed = 0;
        int failures = 0;

        for (Map.Entry<UUID, List<UUID>> entry : saved.entrySet()) {
            UUID rootId = entry.getKey();
            List<UUID> partIds = entry.getValue();
            if (managedCorpses.contains(rootId)) {
                managed++;
                continue;
            }

            candidates++;
            // This may call tryRestoreOnLoad on the root as a side effect, even in SCAN mode.
            CandidateState state = inspectCandidate(level, container, rootId, partIds);
            switch (state) {
                case CONFIRMED_CORPSE -> confirmed++;
                case UNVERIFIABLE -> unverified++;
                case NOT_CORPSE -> nonCorpse++;
            }

            // In SAFE, NOT_CORPSE and UNVERIFIABLE candidates stay; in FORCE, candidates in all
            // three states are removed.
            boolean shouldRemove = mode == CleanupMode.FORCE
                    || (mode == CleanupMode.SAFE && state == CandidateState.CONFIRMED_CORPSE);
            if (!shouldRemove) {
                continue;
            }

            // The API path succeeds only when it returns Boolean.TRUE. Any other return or an
            // exception falls through to the corpse-mod discard, which counts as success whenever
            // the call completes without throwing.
            boolean success = removeViaRagdollApi(level, rootId);
            if (!success) {
                success = discardViaCorpseMod(level, rootId, partIds);
            }
            if (success) {
                removed++;
            } else {
                failures++;
                System.err.println("[FlamesRagdoll] Failed to remove saved ragdoll root " + rootId);
            }
        }

        return new LevelResult(saved.size(), managed, candidates, confirmed, unverified, nonCorpse, removed, failures);
    }

    /**
     * Reads the "ragdolls" field of the object returned by the static get(ServerLevel). Entries
     * are expected to be keyed by root UUID, with map values whose UUID values are part ids.
     * Non-UUID keys are skipped, a non-map value yields only the root, and a non-Map field yields
     * an empty map. Each list starts with the root and drops repeats: root R with parts {a:P1,
     * b:P1, c:R} gives [R, P1].
     */
    private static Map<UUID, List<UUID>> loadSavedRagdolls(ServerLevel level) throws Exception {
        Class<?> dataClass = Class.forName(RAGDOLL_SAVED_DATA);
        // Unlike the findMethod-based helpers, this requires an exact get(ServerLevel) declared on
        // the class itself. The null receiver means it must be static.
        Object data = dataClass.getDeclaredMethod("get", ServerLevel.class).invoke(null, level);
        Field field = findField(dataClass, "ragdolls");
        field.setAccessible(true);
        Object raw = field.get(data);
        if (!(raw instanceof Map<?, ?> ragdolls)) {
            return Map.of();
        }

        Map<UUID, List<UUID>> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ragdolls.entrySet()) {
            if (!(entry.getKey() instanceof UUID rootId)) {
                continue;
            }
            LinkedHashSet<UUID> ids = new LinkedHashSet<>();
            ids.add(rootId);
            if (entry.getValue() instanceof Map<?, ?> parts) {
                for (Object value : parts.values()) {
                    if (value instanceof UUID id) {
                        ids.add(id);
                    }
                }
            }
            result.put(rootId, List.copyOf(ids));
        }
        return result;
    }

    /**
     * Prefers the keys of the "containers" map. If that field is missing, not a Map, or reading it
     * throws, it falls back to listCorpses(level) and each corpse's headId(). Corpses whose headId
     * is missing or not a UUID are skipped. An empty containers map returns an empty set without
     * trying the fallback.
     */
    private static Set<UUID> loadManagedCorpseRoots(ServerLevel level) throws Exception {
        Class<?> dataClass = Class.forName(CORPSE_DATA);
        Object data = invokeStatic(dataClass, "get", level);

        try {
            Field field = findField(dataClass, "containers");
            field.setAccessible(true);
            Object raw = field.get(data);
            if (raw instanceof Map<?, ?> containers) {
                Set<UUID> result = new HashSet<>();
                for (Object key : containers.keySet()) {
                    if (key instanceof UUID rootId) {
                        result.add(rootId);
                    }
                }
                return result;
            }
        } catch (Throwable ignored) {
        }

        Set<UUID> result = new HashSet<>();
        for (Object corpse : asCollection(invoke(data, "listCorpses", level))) {
            Object head = invokeOptional(corpse, "headId");
            UUID rootId = uuidOrNull(head);
            if (rootId != null) {
                result.add(rootId);
            }
        }
        return result;
    }

    /**
     * A null container means nothing can be checked, so the candidate is UNVERIFIABLE. Otherwise
     * ids are checked in order, and the first readable corpse flag of true returns
     * CONFIRMED_CORPSE. If some flags were read but none was true, the result is NOT_CORPSE; if
     * none could be read, it is UNVERIFIABLE. Example: root unloaded, P1 false, P2 true gives
     * CONFIRMED_CORPSE; root unloaded and P1 false gives NOT_CORPSE.
     */
    private static CandidateState inspectCandidate(ServerLevel level, Object container, UUID rootId, List<UUID> partIds) {
        if (container == null) {
            return CandidateState.UNVERIFIABLE;
        }

        try {
            Object root = invokeOptional(container, "getSubLevel", rootId);
            // Restore is attempted only when the root sub-level exists and isRemoved is not true.
            // A missing or failing isRemoved counts as not removed, since boolOrFalse(null) is
            // false.
            if (root != null && !boolOrFalse(invokeOptional(root, "isRemoved"))) {
                tryInvokeStatic(RAGDOLL_REGISTRY, "tryRestoreOnLoad", level, root);
            }
        } catch (Throwable ignored) {
        }

        int loaded = 0;
        // partIds already begins with the root from loadSavedRagdolls. The set keeps the root
        // first and drops the repeat.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        ids.add(rootId);
        ids.addAll(partIds);

        for (UUID id : ids) {
            try {
                Object part = invokeOptional(container, "getSubLevel", id);
                // Removed or absent sub-levels are skipped without counting as loaded.
                if (part == null || boolOrFalse(invokeOptional(part, "isRemoved"))) {
                    continue;
                }
                Boolean corpse = readCorpseFlag(part);
                if (corpse == null) {
                    continue;
                }
                loaded++;
                if (corpse) {
                    return CandidateState.CONFIRMED_CORPSE;
                }
            } catch (Throwable ignored) {
            }
        }
        return loaded > 0 ? CandidateState.NOT_CORPSE : CandidateState.UNVERIFIABLE;
    }

    /**
     * Follows sub-level to plot, to plot center block, to the block entity at that position. It
     * returns isCorpse only when that block entity is an instance of the RAGDOLL_PART_BE class and
     * the call yields a Boolean. Any missing step or throwable gives null, which inspectCandidate
     * treats as not loaded.
     */
    private static Boolean readCorpseFlag(Object subLevel) {
        try {
            Object plot = invokeOptional(subLevel, "getPlot");
            if (plot == null) {
                return null;
            }
            Object center = invokeOptional(plot, "getCenterBlock");
            if (center == null) {
                return null;
            }
            Object blockEntity = invokeOptional(subLevel, "getBlockEntity", center);
            if (blockEntity == null) {
                return null;
            }
            Class<?> partClass = Class.forName(RAGDOLL_PART_BE);
            if (!partClass.isInstance(blockEntity)) {
                return null;
            }
            Object value = invoke(blockEntity, "isCorpse");
            return value instanceof Boolean corpse ? corpse : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null when the level does not implement the holder interface, which makes every
     * candidate in that level UNVERIFIABLE. It throws if the interface class itself cannot be
     * found.
     */
    private static Object getServerContainer(ServerLevel level) throws Exception {
        Class<?> holderClass = Class.forName(SUBLEVEL_CONTAINER_HOLDER);
        if (!holderClass.isInstance(level)) {
            return null;
        }
        Method method = holderClass.getDeclaredMethod("sable$getPlotContainer");
        return method.invoke(level);
    }

    /**
     * First tries remove(level, rootId, false), whose Boolean argument matches a primitive boolean
     * parameter through wrap. If the lookup or call throws, it retries with two arguments.
     */
    private static boolean removeViaRagdollApi(ServerLevel level, UUID rootId) {
        try {
            Object result;
            try {
                result = tryInvokeStatic(RAGDOLL_API, "remove", level, rootId, false);
            } catch (Throwable ignored) {
                result = tryInvokeStatic(RAGDOLL_API, "remove", level, rootId);
            }
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Passes the full id list, root included. findMethod matches on runtime types, so the List
     * parameter must accept the unmodifiable list made by List.copyOf. Any throwable, including a
     * missing class or method, gives false.
     */
    private static boolean discardViaCorpseMod(ServerLevel level, UUID rootId, List<UUID> partIds) {
        try {
            Class<?> sessionsClass = Class.forName(CORPSE_SESSIONS);
            Method method = findMethod(sessionsClass, "discardWithoutEffects", level, rootId, partIds);
            method.setAccessible(true);
            method.invoke(null, level, rootId, partIds);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks the superclass chain, so a private field declared on a superclass is found too.
     * Interfaces are not searched. The error names the starting type as Type#name.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "#" + name);
    }

    /**
     * The null receiver means the matched method must be static.
     */
    private static Object invokeStatic(Class<?> type, String name, Object... args) throws Exception {
        Method method = findMethod(type, name, args);
        return method.invoke(null, args);
    }

    private static Object tryInvokeStatic(String className, String name, Object... args) throws Exception {
        return invokeStatic(Class.forName(className), name, args);
    }

    /**
     * The lookup uses the target's runtime class, so methods of that class and its superclasses
     * can be found even when not public.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        Method method = findMethod(target.getClass(), name, args);
        return method.invoke(target, args);
    }

    /**
     * Collapses every failure, such as a missing method, a thrown exception or a null target, into
     * null. Callers therefore cannot tell a null return from an error.
     */
    private static Object invokeOptional(Object target, String name, Object... args) {
        try {
            return invoke(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The first pass searches declared methods of the class and its superclasses at any
     * visibility, returning the first match. getDeclaredMethods has no fixed order, so when two
     * overloads both match, either may be picked. The second pass uses getMethods, which also
     * covers public interface methods such as defaults that the superclass walk misses.
     */
    private static Method findMethod(Class<?> type, String name, Object... args) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                if (!parametersMatch(method.getParameterTypes(), args)) {
                    continue;
                }
                // A public method on a non-public class also needs setAccessible before a
                // reflective call from outside its package. A failure here is ignored, and the
                // later invoke may then throw.
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isPublic(current.getModifiers())) {
                    try {
                        method.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                }
                return method;
            }
        }

        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == args.length
                    && parametersMatch(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + args.length);
    }

    /**
     * The caller has already checked that the lengths are equal. A null argument matches any
     * reference parameter but no primitive one. A non-null argument must be an instance of the
     * boxed parameter type: Boolean matches boolean, but an Integer does not match a long
     * parameter, because no widening is done.
     */
    private static boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            if (args[i] == null) {
                if (parameterTypes[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!wrap(parameterTypes[i]).isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * A null or non-iterable value becomes an empty list, so an unexpected listCorpses return
     * yields no managed roots.
     */
    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection<?> collection) {
            return collection;
        }
        if (value instanceof Iterable<?> iterable) {
            List<Object> result = new ArrayList<>();
            for (Object item : iterable) {
                result.add(item);
            }
            return result;
        }
        return List.of();
    }

    private static UUID uuidOrNull(Object value) {
        return value instanceof UUID uuid ? uuid : null;
    }

    /**
     * Only Boolean.TRUE gives true; null and non-Boolean values give false.
     */
    private static boolean boolOrFalse(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Follows getCause to the innermost throwable, stopping at a cause that points to itself.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return current.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * SCAN only counts, SAFE removes confirmed corpses, and FORCE removes all unregistered
     * candidates.
     */
    private enum CleanupMode {
        SCAN,
        SAFE,
        FORCE
    }

    /**
     * Classification of an unregistered ragdoll root, decided by inspectCandidate from the corpse
     * flags it could read.
     */
    private enum CandidateState {
        CONFIRMED_CORPSE,
        UNVERIFIABLE,
        NOT_CORPSE
    }

    /**
     * Per-level counts. managed plus candidates equals saved, and confirmed plus unverified plus
     * nonCorpse equals candidates.
     */
    private record LevelResult(int saved,
                               int managed,
                               int candidates,
                               int confirmed,
                               int unverified,
                               int nonCorpse,
                               int removed,
                               int failures) {
    }

    /**
     * Mutable sum across levels. levels is the only count not taken from a LevelResult.
     */
    private static final class Totals {
        int levels;
        int saved;
        int managed;
        int candidates;
        int confirmed;
        int unverified;
        int nonCorpse;
        int removed;
        int failures;
    }
}
