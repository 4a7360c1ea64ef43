// Stand-in for Minecraft's ServerCommandSource: who runs a command, at what permission level, and
// where its feedback goes.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final class_2165 output;
    private final int level;
    private final class_3222 player;
    private final MinecraftServer server;

    public class_2168(class_2165 output, int level, class_3222 player, MinecraftServer server) {
        this.output = output;
        this.level = level;
        this.player = player;
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public class_3222 method_44023() { return player; }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) { if (output.method_9200()) output.method_43496(feedback.get()); }
    public void sendError(String message) { output.method_43496(class_2561.method_43470("§c" + message)); }
    public Collection<String> method_9262() { return server.method_3760().names(); }
    public boolean method_9259(int level) { return this.level >= level; }
    public class_2168 method_36321(class_2165 output) { return new class_2168(output, level, player, server); }
}
