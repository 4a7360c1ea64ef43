// Stand-in for the Cobblemon mod: each player's party, kept per server while it runs, and the
// pokegive command.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final Storage storage = new Storage();

    public Storage getStorage() { return storage; }

    /** pokegive NAME PROPERTIES: a new Pokémon into that player's party. */
    public static void register(CommandDispatcher<class_2168> d) {
        d.register(class_2170.method_9247("pokegive").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .then(class_2170.method_9244("properties", StringArgumentType.greedyString()).executes(ctx -> {
                            class_3222 player = ctx.getSource().getServer().method_3760().method_14566(StringArgumentType.getString(ctx, "player"));
                            if (player == null) throw new CommandSyntaxException("No player was found");
                            Pokemon pokemon;
                            try {
                                pokemon = PokemonProperties.Companion.parse(StringArgumentType.getString(ctx, "properties")).create();
                            } catch (IllegalArgumentException e) {
                                throw new CommandSyntaxException("Invalid Pokémon properties: " + e.getMessage());
                            }
                            INSTANCE.storage.getParty(player).add(pokemon);
                            ctx.getSource().method_9226(() -> class_2561.method_43470("Gave " + player.method_7334().getName() + " a " + pokemon.getSpecies().getName()), true);
                            return 1;
                        }))));
    }

    public static final class Storage {
        private final Map<MinecraftServer, Map<UUID, Party>> parties = new WeakHashMap<>();

        public synchronized Party getParty(class_3222 player) {
            return parties.computeIfAbsent(player.method_5682(), s -> new HashMap<>()).computeIfAbsent(player.method_5667(), id -> new Party());
        }
    }

    public static final class Party implements Iterable<Pokemon> {
        private final List<Pokemon> pokemon = new ArrayList<>();

        public boolean add(Pokemon p) { return pokemon.add(p); }
        public boolean remove(Pokemon p) { return pokemon.remove(p); }
        @Override public Iterator<Pokemon> iterator() { return pokemon.iterator(); }
    }
}
