// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.fml.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Host side: finds the @Mod.EventBusSubscriber classes of a mod and registers them on the mod or
 * Forge bus, as the loader does after constructing the mod.
 */
public final class EventBusSubscribers {
    private static final String DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private EventBusSubscribers() {
    }

    /**
     * Scans the package, then registers what it finds for FMLEnvironment.dist on the loading
     * context's mod bus and MinecraftForge.EVENT_BUS. Returns the registered classes.
     */
    public static List<Class<?>> inject(String modId, String packageName) {
        return register(scan(packageName, Thread.currentThread().getContextClassLoader()), modId,
                FMLEnvironment.dist, FMLJavaModLoadingContext.get().getModEventBus(), MinecraftForge.EVENT_BUS);
    }

    /**
     * Registers each class annotated with @Mod.EventBusSubscriber whose modid is the given one (or
     * empty) and whose dists include the given one: bus MOD on modBus, FORGE on forgeBus. Other
     * classes are skipped. Returns the registered classes.
     */
    public static List<Class<?>> register(Collection<Class<?>> classes, String modId, Dist dist,
                                          IEventBus modBus, IEventBus forgeBus) {
        List<Class<?>> registered = new ArrayList<>();
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null) continue;
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) continue;
            if (!Arrays.asList(subscriber.value()).contains(dist)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : forgeBus).register(type);
            registered.add(type);
        }
        return registered;
    }

    /**
     * The classes under the package (directories and jars on the class path) annotated with
     * @Mod.EventBusSubscriber, in name order. Classes are loaded without being initialised.
     */
    public static List<Class<?>> scan(String packageName, ClassLoader loader) {
        String prefix = packageName.replace('.', '/') + "/";
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(prefix);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path base = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                            if (annotated(Files.readAllBytes(file))) {
                                names.add(prefix + base.relativize(file).toString().replace('\\', '/'));
                            }
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : jar.stream().toList()) {
                        if (!entry.getName().startsWith(prefix) || !entry.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (annotated(in.readAllBytes())) names.add(entry.getName());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> type = Class.forName(className, false, loader);
                if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) classes.add(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return classes;
    }

    /** A cheap pre-check: the annotation's descriptor appears in the class file's constant pool. */
    private static boolean annotated(byte[] classFile) {
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(DESCRIPTOR);
    }
}
