// Stand-in for Fabric Loader: reads each mod's fabric.mod.json, loads its classes and starts its
// main entrypoints; the game directory's config/ and the loaded mod ids.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    /** The host, and the mods that this stand-in also plays, are always loaded. */
    private static final List<String> BUILT_IN = List.of("minecraft", "fabricloader", "fabric-api", "cobblemon", "cobbledollars");
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loaded = new HashSet<>(BUILT_IN);
    private Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }
    public boolean isModLoaded(String id) { return loaded.contains(id); }

    /**
     * Loads the mods at these paths (jars, or a folder of classes) and calls each main entrypoint's
     * onInitialize; with luckPerms, LuckPerms counts as loaded too.
     */
    public void load(Path gameDir, List<Path> mods, boolean luckPerms) throws Exception {
        this.gameDir = gameDir.toAbsolutePath();
        loaded.clear();
        loaded.addAll(BUILT_IN);
        if (luckPerms) loaded.add("luckperms");
        URL[] urls = new URL[mods.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = mods.get(i).toUri().toURL();
        ModClassLoader loader = new ModClassLoader(urls, FabricLoader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        List<ModInitializer> entrypoints = new ArrayList<>();
        for (Enumeration<URL> found = loader.findResources("fabric.mod.json"); found.hasMoreElements(); ) {
            JsonObject json;
            try (Reader r = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) { json = JsonParser.parseReader(r).getAsJsonObject(); }
            loaded.add(json.get("id").getAsString());
            JsonObject points = json.getAsJsonObject("entrypoints");
            if (points == null || !points.has("main")) continue;
            for (JsonElement point : points.getAsJsonArray("main")) {
                String name = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                entrypoints.add((ModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
            }
        }
        for (ModInitializer entrypoint : entrypoints) entrypoint.onInitialize();
    }

    /**
     * Takes a class from the mods first, so that each load gets the mod's classes afresh. LuckPerms's
     * API and fabric-permissions-api are there only while LuckPerms is loaded.
     */
    private static final class ModClassLoader extends URLClassLoader {
        ModClassLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!INSTANCE.isModLoaded("luckperms") && (name.startsWith("net.luckperms.") || name.startsWith("me.lucko."))) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c == null && !name.startsWith("java.")) {
                    try { c = findClass(name); } catch (ClassNotFoundException notInMods) { return super.loadClass(name, resolve); }
                }
                if (c == null) return super.loadClass(name, resolve);
                if (resolve) resolveClass(c);
                return c;
            }
        }
    }
}
