// Stand-in for Minecraft's dedicated server: players, game time, commands and the console. It
// loads the mods, fires Fabric API's events, and prints what players see.
package net.minecraft.server;

import com.cobblemon.mod.common.Cobblemon;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import me.lucko.luckperms.LuckPermsStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements class_2165 {
    static {
        // The log goes to the console's output, beside everything else the server prints.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.+)");

    private final Path gameDir;
    private final boolean luckPerms;
    private final World overworld = new World();
    private final PlayerManager playerManager = new PlayerManager(this);
    private final class_2170 commandManager = new class_2170();
    private final class_2168 console = new class_2168(this, 4, null, this);

    public MinecraftServer(Path gameDir) { this(gameDir, false); }
    /** With luckPerms, the LuckPerms and fabric-permissions-api stand-ins are there too. */
    public MinecraftServer(Path gameDir, boolean luckPerms) {
        this.gameDir = gameDir;
        this.luckPerms = luckPerms;
    }

    public World method_30002() { return overworld; }
    public PlayerManager method_3760() { return playerManager; }
    public class_2170 method_3734() { return commandManager; }
    public class_2168 method_3739() { return console; }

    /** Loads the mods, then registers the host's commands and the mods' own. */
    public void start(List<Path> mods) throws Exception {
        CommandRegistrationCallback.EVENT.clear();
        ServerLifecycleEvents.SERVER_STOPPING.clear();
        ServerTickEvents.END_SERVER_TICK.clear();
        FabricLoader.getInstance().load(gameDir, mods, luckPerms);
        CommandDispatcher<class_2168> d = commandManager.method_9235();
        d.register(class_2170.method_9247("op").requires(s -> s.method_9259(3))
                .then(class_2170.method_9244("player", StringArgumentType.word()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "player");
                    playerManager.ops.add(PlayerManager.offlineUuid(name));
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Made " + name + " a server operator"), true);
                    return 1;
                })));
        d.register(class_2170.method_9247("give").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .then(class_2170.method_9244("item", StringArgumentType.word()).executes(ctx -> give(ctx, 1))
                                .then(class_2170.method_9244("count", LongArgumentType.longArg(1)).executes(ctx -> give(ctx, (int) LongArgumentType.getLong(ctx, "count")))))));
        Cobblemon.register(d);
        PlayerExtensionKt.register(d);
        if (luckPerms) LuckPermsStandIn.start(this, d);
        CommandRegistrationCallback.EVENT.invoker().register(d, null, null);
        LOGGER.info("Done! {} mod(s) loaded from {}", mods.size(), gameDir);
    }

    private int give(CommandContext<class_2168> ctx, int count) throws CommandSyntaxException {
        class_3222 player = playerManager.method_14566(StringArgumentType.getString(ctx, "player"));
        if (player == null) throw new CommandSyntaxException("No player was found");
        class_1792 item;
        try {
            item = class_7923.field_41178.method_10223(class_2960.method_60654(StringArgumentType.getString(ctx, "item")));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Unknown item '" + StringArgumentType.getString(ctx, "item") + "'");
        }
        player.method_31548().method_7398(new class_1799(item, count));
        ctx.getSource().method_9226(() -> class_2561.method_43470("Gave " + count + " [" + item.getName() + "] to " + player.method_7334().getName()), true);
        return 1;
    }

    /** One line typed at the console. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        Matcher playerLine = PLAYER_LINE.matcher(line.trim());
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> playerManager.join(words[1]);
                case "leave" -> playerManager.leave(words[1]);
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "inv" -> printInventory(words[1]);
                default -> {
                    if (playerLine.matches()) playerAction(playerLine.group(1), playerLine.group(2));
                    else commandManager.method_44252(console, line.trim());
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Could not read: " + line);
        }
    }

    private void playerAction(String name, String action) {
        class_3222 player = playerManager.method_14566(name);
        String[] words = action.split("\\s+");
        if (player == null) print("No player " + name + " is online");
        else if (action.startsWith("/")) commandManager.method_44252(player.getCommandSource(), action);
        else if (action.startsWith("tab /")) print("[" + name + "] suggestions: " + String.join(", ", commandManager.method_9235().getCompletionSuggestions(action.substring(5), player.getCommandSource())));
        else if (words.length == 2 && words[0].equals("click")) player.click(Integer.parseInt(words[1]), class_1713.field_7790);
        else if (words.length == 2 && words[0].equals("shift-click")) player.click(Integer.parseInt(words[1]), class_1713.field_7794);
        else print("Could not read: " + name + ": " + action);
    }

    private void printInventory(String name) {
        class_3222 player = playerManager.known(name);
        if (player == null) { print("No player " + name + " has joined"); return; }
        print("[" + player.method_7334().getName() + "] inventory:");
        for (int slot = 0; slot < player.method_31548().size(); slot++) {
            class_1799 stack = player.method_31548().getStack(slot);
            if (!stack.method_7960()) print("  " + slot + ": " + stack.method_7964().getString() + " x" + stack.method_7947());
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            overworld.time++;
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        }
    }

    public void stop() {
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** Prints a line to the console, without § formatting codes. */
    public void print(String text) { System.out.println(text.replaceAll("§.", "")); }

    @Override public void method_43496(class_2561 message) { print(message.getString()); }
    @Override public boolean method_9200() { return true; }
    @Override public boolean method_9202() { return true; }
    @Override public boolean method_9201() { return false; }

    /** The overworld, for its game time in ticks. */
    public static final class World {
        private long time;

        public long method_8510() { return time; }
    }

    /** Online players by name, every player that has joined, and the ops. */
    public static final class PlayerManager {
        private final MinecraftServer server;
        private final Map<UUID, class_3222> known = new LinkedHashMap<>();
        private final Set<UUID> online = new HashSet<>();
        private final Set<UUID> ops = new HashSet<>();

        PlayerManager(MinecraftServer server) { this.server = server; }

        /** The UUID that an offline-mode server gives this name. */
        public static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

        public class_3222 method_14566(String name) {
            class_3222 player = known(name);
            return player != null && online.contains(player.method_5667()) ? player : null;
        }

        public void method_43514(class_2561 message, boolean overlay) { server.print("[broadcast] " + message.getString()); }

        public Collection<String> names() { return known.values().stream().filter(p -> online.contains(p.method_5667())).map(p -> p.method_7334().getName()).toList(); }
        public class_3222 known(UUID id) { return known.get(id); }
        public class_3222 known(String name) { return known.values().stream().filter(p -> p.method_7334().getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
        public int level(UUID id) { return ops.contains(id) ? 4 : 0; }

        void join(String name) {
            class_3222 player = known.computeIfAbsent(offlineUuid(name), id -> new class_3222(server, new GameProfile(id, name)));
            server.print(online.add(player.method_5667()) ? name + " joined the game" : name + " is already online");
        }

        void leave(String name) {
            class_3222 player = method_14566(name);
            if (player == null) { server.print("No player " + name + " is online"); return; }
            online.remove(player.method_5667());
            server.print(name + " left the game");
        }
    }
}
