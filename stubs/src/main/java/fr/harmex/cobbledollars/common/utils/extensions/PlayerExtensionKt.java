// Stand-in for the CobbleDollars mod: balances per player UUID, online or offline, kept while the
// server runs; the static functions that the economy looks up; and the cobbledollars command.
package fr.harmex.cobbledollars.common.utils.extensions;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerExtensionKt {
    private static final Map<MinecraftServer, Map<UUID, BigInteger>> BANKS = new WeakHashMap<>();

    private static synchronized Map<UUID, BigInteger> bank(MinecraftServer server) { return BANKS.computeIfAbsent(server, s -> new LinkedHashMap<>()); }

    public static BigInteger getCobbleDollars(class_3222 player) { return bank(player.method_5682()).getOrDefault(player.method_5667(), BigInteger.ZERO); }
    public static void setCobbleDollars(class_3222 player, BigInteger amount) { bank(player.method_5682()).put(player.method_5667(), amount); }

    /** Every balance, by player name. */
    public static Map<String, BigInteger> getAllPlayerCobbleDollars(MinecraftServer server) {
        Map<String, BigInteger> all = new LinkedHashMap<>();
        bank(server).forEach((id, amount) -> all.put(server.method_3760().known(id).method_7334().getName(), amount));
        return all;
    }

    /** False for a UUID that has never joined. */
    public static Boolean addOfflineCobbleDollars(UUID id, MinecraftServer server, BigInteger amount) {
        class_3222 player = server.method_3760().known(id);
        if (player == null) return false;
        setCobbleDollars(player, getCobbleDollars(player).add(amount));
        return true;
    }

    /** cobbledollars give|remove NAME AMOUNT, cobbledollars query NAME, cobbledollars leaderboard. */
    public static void register(CommandDispatcher<class_2168> d) {
        d.register(class_2170.method_9247("cobbledollars").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("give").then(class_2170.method_9244("player", StringArgumentType.word())
                        .then(class_2170.method_9244("amount", LongArgumentType.longArg(1)).executes(ctx -> change(ctx, BigInteger.ONE)))))
                .then(class_2170.method_9247("remove").then(class_2170.method_9244("player", StringArgumentType.word())
                        .then(class_2170.method_9244("amount", LongArgumentType.longArg(1)).executes(ctx -> change(ctx, BigInteger.ONE.negate())))))
                .then(class_2170.method_9247("query").then(class_2170.method_9244("player", StringArgumentType.word()).executes(ctx -> {
                    class_3222 player = player(ctx);
                    ctx.getSource().method_9226(() -> class_2561.method_43470(player.method_7334().getName() + " has " + getCobbleDollars(player) + " CobbleDollars"), false);
                    return 1;
                })))
                .then(class_2170.method_9247("leaderboard").executes(ctx -> {
                    StringBuilder board = new StringBuilder("CobbleDollars leaderboard:");
                    int[] rank = {0};
                    getAllPlayerCobbleDollars(ctx.getSource().getServer()).entrySet().stream()
                            .sorted(Map.Entry.<String, BigInteger>comparingByValue().reversed()).limit(10)
                            .forEachOrdered(e -> board.append(' ').append(++rank[0]).append(". ").append(e.getKey()).append(": ").append(e.getValue()));
                    ctx.getSource().method_9226(() -> class_2561.method_43470(board.toString()), false);
                    return 1;
                })));
    }

    private static class_3222 player(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "player");
        class_3222 player = ctx.getSource().getServer().method_3760().known(name);
        if (player == null) throw new CommandSyntaxException("Unknown player " + name);
        return player;
    }

    private static int change(CommandContext<class_2168> ctx, BigInteger sign) throws CommandSyntaxException {
        class_3222 player = player(ctx);
        BigInteger next = getCobbleDollars(player).add(sign.multiply(BigInteger.valueOf(LongArgumentType.getLong(ctx, "amount"))));
        if (next.signum() < 0) throw new CommandSyntaxException(player.method_7334().getName() + " does not have enough CobbleDollars");
        setCobbleDollars(player, next);
        ctx.getSource().method_9226(() -> class_2561.method_43470(player.method_7334().getName() + " now has " + next + " CobbleDollars"), true);
        return 1;
    }
}
