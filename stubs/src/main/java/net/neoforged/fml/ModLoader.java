// Stand-in for NeoForge FML's mod loading, not the real thing: for each modId in a META-INF/neoforge.mods.toml
// on the class path, it constructs the @Mod class beside that file and registers its @EventBusSubscriber classes.
package net.neoforged.fml;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {
    }

    public static void loadMods() throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Path toml = Path.of(url.toURI());
            Path root = toml.getParent().getParent();
            List<Path> classFiles;
            try (Stream<Path> files = Files.walk(root)) {
                classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            Matcher modIds = MOD_ID.matcher(Files.readString(toml));
            while (modIds.find()) {
                String modId = modIds.group(1);
                for (Path file : classFiles) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) {
                        // This mod bus never gets lifecycle events here, unlike FML, which fires
                        // setup events on it.
                        type.getConstructor(IEventBus.class, ModContainer.class)
                                .newInstance(BusBuilder.builder().build(), new ModContainer(modId));
                    }
                    // Matching subscribers always go to the game bus, with no check against the
                    // physical side that NeoForge's annotation can restrict.
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && subscriber.modid().equals(modId)) {
                        NeoForge.EVENT_BUS.register(type);
                    }
                }
            }
        }
    }
}
