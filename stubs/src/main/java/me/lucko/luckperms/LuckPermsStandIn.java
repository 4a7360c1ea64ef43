// Stand-in for the LuckPerms mod: permission nodes set on players while the server runs, the lp
// command that sets them, and LuckPerms's API (net.luckperms:api) as far as the mod asks it:
// getUserManager().getUser(...).getCachedData().getPermissionData().checkPermission(node). It
// registers that API with LuckPermsProvider, as LuckPerms does when it loads.
package me.lucko.luckperms;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class LuckPermsStandIn {
    private final MinecraftServer server;
    private final Map<UUID, Map<String, Boolean>> nodes = new HashMap<>();

    private LuckPermsStandIn(MinecraftServer server) { this.server = server; }

    /** Registers a new stand-in for this server with LuckPermsProvider, and its lp command. */
    public static void start(MinecraftServer server, CommandDispatcher<class_2168> d) throws ReflectiveOperationException {
        LuckPermsStandIn lp = new LuckPermsStandIn(server);
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, answer(LuckPerms.class, "getUserManager", a -> answer(UserManager.class, "getUser", u -> lp.user((UUID) u[0]))));
        d.register(class_2170.method_9247("lp").requires(s -> s.method_9259(4))
                .then(class_2170.method_9247("user").then(class_2170.method_9244("player", StringArgumentType.word())
                        .then(class_2170.method_9247("permission")
                                .then(class_2170.method_9247("set").then(class_2170.method_9244("node", StringArgumentType.word()).executes(ctx -> lp.set(ctx, true))
                                        .then(class_2170.method_9247("true").executes(ctx -> lp.set(ctx, true)))
                                        .then(class_2170.method_9247("false").executes(ctx -> lp.set(ctx, false)))))
                                .then(class_2170.method_9247("unset").then(class_2170.method_9244("node", StringArgumentType.word()).executes(ctx -> lp.set(ctx, null))))))));
    }

    /** An online player's user; null for anyone else. */
    private User user(UUID id) {
        class_3222 player = server.method_3760().known(id);
        if (player == null || server.method_3760().method_14566(player.method_7334().getName()) == null) return null;
        return answer(User.class, "getCachedData", a -> answer(CachedDataManager.class, "getPermissionData",
                b -> answer(CachedPermissionData.class, "checkPermission", c -> Tristate.of(nodes.getOrDefault(id, Map.of()).get((String) c[0])))));
    }

    private int set(CommandContext<class_2168> ctx, Boolean value) {
        String name = StringArgumentType.getString(ctx, "player"), node = StringArgumentType.getString(ctx, "node");
        Map<String, Boolean> set = nodes.computeIfAbsent(MinecraftServer.PlayerManager.offlineUuid(name), id -> new HashMap<>());
        if (value == null) set.remove(node);
        else set.put(node, value);
        ctx.getSource().method_9226(() -> class_2561.method_43470(value == null ? "Unset " + node + " for " + name : "Set " + node + " to " + value + " for " + name), true);
        return 1;
    }

    /** An implementation of the interface whose one method, in each of its forms, gives this answer; any other throws. */
    @SuppressWarnings("unchecked")
    private static <T> T answer(Class<T> type, String method, Function<Object[], Object> body) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            if (m.getName().equals(method)) return body.apply(args);
            if (m.getDeclaringClass() == Object.class) return switch (m.getName()) {
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                default -> type.getSimpleName() + " of the LuckPerms stand-in";
            };
            throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " is not in the LuckPerms stand-in");
        });
    }
}
