// Stand-in for Cobblemon's Pokemon: a uuid, a species, a level and shiny, saved to NBT and
// loaded back the same.
package com.cobblemon.mod.common.pokemon;

import java.util.UUID;

import net.minecraft.class_2487;

public class Pokemon {
    public static final Companion Companion = new Companion();

    private UUID uuid = UUID.randomUUID();
    private final Species species;
    private final int level;
    private final boolean shiny;

    public Pokemon(Species species, int level, boolean shiny) {
        this.species = species;
        this.level = level;
        this.shiny = shiny;
    }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public int getLevel() { return level; }
    public boolean getShiny() { return shiny; }

    public class_2487 saveToNBT(class_2487 nbt) {
        nbt.method_10582("UUID", uuid.toString());
        nbt.method_10582("Species", species.getName());
        nbt.method_10582("Level", String.valueOf(level));
        nbt.method_10582("Shiny", String.valueOf(shiny));
        return nbt;
    }

    public static final class Companion {
        public Pokemon loadFromNBT(class_2487 nbt) {
            Pokemon pokemon = new Pokemon(new Species(nbt.getString("Species")), Integer.parseInt(nbt.getString("Level")), Boolean.parseBoolean(nbt.getString("Shiny")));
            pokemon.uuid = UUID.fromString(nbt.getString("UUID"));
            return pokemon;
        }
    }

    public static final class Species {
        private final String name;

        public Species(String name) { this.name = name; }

        public String getName() { return name; }
    }
}
