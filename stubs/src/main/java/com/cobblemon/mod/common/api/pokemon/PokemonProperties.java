// Stand-in for Cobblemon's PokemonProperties: "species=pikachu level=12 shiny=true", where a bare
// first word is the species, made into a new Pokémon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Locale;

public class PokemonProperties {
    public static final Companion Companion = new Companion();

    private String species;
    private int level = 1;
    private boolean shiny;

    public Pokemon create() {
        if (species == null) throw new IllegalArgumentException("no species");
        return new Pokemon(new Pokemon.Species(species), level, shiny);
    }

    public static final class Companion {
        public PokemonProperties parse(String text) {
            PokemonProperties properties = new PokemonProperties();
            String[] words = text.trim().split("\\s+");
            for (int i = 0; i < words.length; i++) {
                String[] pair = words[i].toLowerCase(Locale.ROOT).split("=", 2);
                if (pair.length == 1 && i == 0) properties.species = pair[0];
                else if (pair.length == 1) continue;
                else if (pair[0].equals("species")) properties.species = pair[1];
                else if (pair[0].equals("level")) properties.level = Integer.parseInt(pair[1]);
                else if (pair[0].equals("shiny")) properties.shiny = Boolean.parseBoolean(pair[1]);
            }
            return properties;
        }
    }
}
