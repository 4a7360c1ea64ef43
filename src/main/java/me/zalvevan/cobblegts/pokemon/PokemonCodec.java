/*
 * Reads a player's Cobblemon party through reflection, turns each Pokémon into a PokemonView with
 * display lore and a JSON record, and later uses that JSON to rebuild, return, remove or draw
 * Pokémon. Every Cobblemon access goes through name-based lookups such as call, getPartyStore and
 * the parse, create and loadFromNBT searches. These swallow failures and try the next candidate,
 * so missing or renamed members end in null, "Unknown" or a fallback rather than an exception. The
 * JSON written by toView is the shared contract: pokemonFromData, listingSprite,
 * prettyLoreFromJson and discordInfo read the same keys. A key renamed in one place must be
 * changed in all of them. Item icons come from PokemonItem when possible and otherwise from a
 * pokemon_model stack.
 */
package me.zalvevan.cobblegts.pokemon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.zalvevan.cobblegts.CobbleGTS;
import me.zalvevan.cobblegts.gui.ButtonGui;
import me.zalvevan.cobblegts.util.Texts;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Only static helpers and no fields, so nothing is cached and each call repeats its reflective
 * lookups.
 */
public class PokemonCodec {

    /**
     * Builds one view per non-null party member whose conversion succeeds, in the party's own
     * iteration order. A missing party store or an unrecognised party shape yields an empty list,
     * not null.
     */
    public static List<PokemonView> party(class_3222 player) {
        List<PokemonView> views = new ArrayList<>();
        Object party = getPartyStore(player);
        if (party == null) return views;

        Iterable<?> iterable = toIterable(party);
        if (iterable == null) return views;

        for (Object pokemon : iterable) {
            if (pokemon == null) continue;
            // toView returns null on any failure, so one unreadable Pokémon is skipped without
            // losing the rest.
            PokemonView v = toView(pokemon);
            if (v != null) views.add(v);
        }
        return views;
    }

    /**
     * Finds the member whose id string matches pokemonId ignoring case, then tries removal methods
     * by name. Returns true on the first invocation that does not throw. Views whose id was
     * randomly generated in toView match no member, so this returns false for them.
     */
    public static boolean removeFromParty(class_3222 player, String pokemonId) {
        Object party = getPartyStore(player);
        Iterable<?> iterable = toIterable(party);
        // toIterable returns null for a null party, so both cases end here with false.
        if (party == null || iterable == null) return false;

        Object target = null;
        for (Object pokemon : iterable) {
            // Uses the same getter chain as toView, so the compared string equals the view's id
            // whenever the Pokémon exposes one.
            String id = stringCall(pokemon, "getUuid", "getUUID", "getUuidString");
            if (id != null && id.equalsIgnoreCase(pokemonId)) {
                target = pokemon;
                break;
            }
        }
        if (target == null) return false;

        // Name order matters. For each name, every public overload is scanned, and the first
        // one-argument signature that accepts the Pokémon object, a UUID or a String is used.
        for (String name : List.of("remove", "removePokemon", "delete", "removeAt")) {
            for (Method m : party.getClass().getMethods()) {
                if (!m.getName().equals(name)) continue;
                try {
                    Class<?>[] types = m.getParameterTypes();
                    if (types.length == 1 && types[0].isAssignableFrom(target.getClass())) {
                        m.invoke(party, target);
                        return true;
                    } else if (types.length == 1 && types[0] == UUID.class) {
                        // UUID.fromString throws for an id that is not in UUID form; the catch
                        // below then moves on to the next candidate method.
                        m.invoke(party, UUID.fromString(pokemonId));
                        return true;
                    } else if (types.length == 1 && types[0] == String.class) {
                        m.invoke(party, pokemonId);
                        return true;
                    }
                } catch (Throwable ignored) {
                    // Fall through to the next reflected signature.
                }
            }
        }
        return false;
    }

    /**
     * Returns a stored Pokémon to the player. It first rebuilds the Pokémon from its JSON and adds
     * it to the party; if that fails, it issues a pokegive command with only species, shininess
     * and level, so other stats are lost on that path. Returns true once the command is
     * dispatched, without checking its outcome. Any exception, including malformed JSON, is logged
     * and yields false.
     */
    public static boolean give(class_3222 player, String dataJson) {
        try {
            Object pokemon = pokemonFromData(dataJson);
            // A rebuilt Pokémon that the party does not accept still falls through to the command
            // path below.
            if (pokemon != null && addPokemonToParty(player, pokemon)) return true;

            // The JSON is parsed again here because pokemonFromData keeps its parsed object local.
            JsonObject obj = JsonParser.parseString(dataJson).getAsJsonObject();
            String species = obj.has("species") ? speciesIdNoNamespace(obj.get("species").getAsString()) : "";
            if (species.isBlank()) return false;

            // Unlike pokemonFromData, the command form gives the species bare. For example,
            // species "cobblemon:eevee", shiny true and level 25 give "pokegive <player> eevee
            // shiny=true level=25".
            String props = species;
            if (obj.has("shiny") && obj.get("shiny").getAsBoolean()) props += " shiny=true";
            if (obj.has("level")) props += " level=" + obj.get("level").getAsInt();

            String cmd = "pokegive " + player.method_5477().getString() + " " + props;
            player.method_5682().method_3734().method_44252(player.method_5682().method_3739(), cmd);
            return true;
        } catch (Throwable t) {
            // The logging call is itself wrapped, so a failure there cannot escape and the method
            // still returns false.
            try { CobbleGTS.LOGGER.warn("Failed to return claimed Pokémon", t); } catch (Throwable ignored) {}
            return false;
        }
    }

    /**
     * Rebuilds a Pokémon object from a stored record, preferring the full NBT snapshot under
     * "pokemonNbt". It falls back to a properties string when that key is absent or blank, or when
     * every load attempt fails. Returns null when neither path produces an object or no species is
     * present; a parse error in dataJson itself propagates to the caller.
     */
    private static Object pokemonFromData(String dataJson) {
        JsonObject obj = JsonParser.parseString(dataJson).getAsJsonObject();

        if (obj.has("pokemonNbt") && !obj.get("pokemonNbt").getAsString().isBlank()) {
            try {
                // The stored text is the string form written by serializedPokemonNbt, parsed back
                // into a compound here.
                class_2487 nbt = class_2522.method_10718(obj.get("pokemonNbt").getAsString());
                Class<?> pokemonClass = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
                // loadFromNBT may be reachable through a Kotlin companion or singleton field, so
                // each field is tried; any one-argument overload whose result is non-null wins.
                for (String fieldName : List.of("Companion", "INSTANCE")) {
                    try {
                        Object target = pokemonClass.getField(fieldName).get(null);
                        for (Method m : target.getClass().getMethods()) {
                            if (!m.getName().equals("loadFromNBT") && !m.getName().equals("loadFromNbt")) continue;
                            if (m.getParameterCount() == 1) {
                                Object made = m.invoke(target, nbt);
                                if (made != null) return made;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                // Last resort on the NBT path: a static one-argument loadFromNBT on the class
                // itself.
                for (Method m : pokemonClass.getMethods()) {
                    if (!m.getName().equals("loadFromNBT") && !m.getName().equals("loadFromNbt")) continue;
                    if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1) {
                        Object made = m.invoke(null, nbt);
                        if (made != null) return made;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // A fallback record such as species "cobblemon:eevee", shiny true and level 25 becomes
        // "species=eevee shiny=true level=25". Nature, moves, IVs and the other fields are not
        // carried over.
        String species = obj.has("species") ? speciesIdNoNamespace(obj.get("species").getAsString()) : "";
        if (species.isBlank()) return null;
        String props = "species=" + species;
        if (obj.has("shiny") && obj.get("shiny").getAsBoolean()) props += " shiny=true";
        if (obj.has("level")) props += " level=" + obj.get("level").getAsInt();
        return pokemonFromProperties(props);
    }

    /**
     * Parses a Cobblemon properties string and creates a Pokémon from it, returning null on any
     * failure rather than throwing. parse is looked up first on the companion or singleton object
     * and then as a static method. The parsed object is then asked for a Pokémon through the first
     * no-argument create, createPokemon or build method that returns non-null.
     */
    private static Object pokemonFromProperties(String props) {
        try {
            Class<?> propertiesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
            Object properties = null;
            for (String fieldName : List.of("Companion", "INSTANCE")) {
                try {
                    Object target = propertiesClass.getField(fieldName).get(null);
                    for (Method m : target.getClass().getMethods()) {
                        if (m.getName().equals("parse") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                            properties = m.invoke(target, props);
                            break;
                        }
                    }
                } catch (Throwable ignored) {}
                // Stops at the first holder field whose parse produced a value, so INSTANCE is
                // consulted only if Companion is missing or yields nothing.
                if (properties != null) break;
            }
            if (properties == null) {
                for (Method m : propertiesClass.getMethods()) {
                    if (m.getName().equals("parse") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                        properties = m.invoke(null, props);
                        break;
                    }
                }
            }
            if (properties == null) return null;

            for (String creator : List.of("create", "createPokemon", "build")) {
                try {
                    // getMethod finds only public no-argument methods, so creators that need
                    // parameters are skipped.
                    Object pokemon = properties.getClass().getMethod(creator).invoke(properties);
                    if (pokemon != null) return pokemon;
                } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adds an already built Pokémon through the first add-like method whose single parameter
     * accepts it. A Boolean result is taken as the outcome; any other result, including a void
     * return, counts as success. Returns false when there is no party or no compatible method, or
     * when every candidate throws.
     */
    private static boolean addPokemonToParty(class_3222 player, Object pokemon) {
        Object party = getPartyStore(player);
        if (party == null || pokemon == null) return false;
        for (String name : List.of("add", "addPokemon", "addPokemonToParty", "store", "insert")) {
            for (Method m : party.getClass().getMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
                try {
                    Class<?> type = m.getParameterTypes()[0];
                    if (type.isAssignableFrom(pokemon.getClass())) {
                        Object result = m.invoke(party, pokemon);
                        // A method returning Boolean.FALSE gives false, while one returning null
                        // or nothing gives true.
                        return !(result instanceof Boolean b) || b;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }


    /**
     * Builds the party-browser icon from a view's already computed lore, including the "Click to
     * list" footer written by prettyLore.
     */
    public static class_1799 sprite(PokemonView view) {
        return sprite(view.species, view.shiny, view.display, view.loreStrings);
    }

    /**
     * Builds a market icon from a stored record: the JSON lore from prettyLoreFromJson, followed
     * by seller, price and a purchase prompt. If anything throws, a generic pokemon_model icon is
     * returned with the unformatted price.
     */
    public static class_1799 listingSprite(String dataJson, String sellerName, long price) {
        try {
            JsonObject obj = JsonParser.parseString(dataJson).getAsJsonObject();
            String species = str(obj, "species", "cobblemon:unknown");
            boolean shiny = obj.has("shiny") && obj.get("shiny").getAsBoolean();
            String display = str(obj, "display", prettySpecies(species));
            List<String> lore = prettyLoreFromJson(obj);
            lore.add("");
            lore.add("&8&m--------------------");
            lore.add("&7Seller: &f" + sellerName);
            // Locale.US fixes the grouping separator, so 1234567 prints as "$1,234,567" whatever
            // the server's default locale is.
            lore.add("&7Price: &a$" + String.format(Locale.US, "%,d", price));
            lore.add("");
            lore.add("&eClick to purchase");
            return sprite(species, shiny, display, lore);
        } catch (Throwable ignored) {
            return ButtonGui.icon("cobblemon:pokemon_model", "&bPokémon", List.of("&7Price: &a$" + price, "&eClick to purchase"));
        }
    }

    /**
     * Tries the real Pokémon item first and uses the model stack when that gives null or an empty
     * stack. It then applies the name and lore through ButtonGui.named. Shiny names get a yellow
     * star prefix, e.g. "&e★ &bEevee".
     */
    private static class_1799 sprite(String species, boolean shiny, String display, List<String> lore) {
        class_1799 stack = pokemonItemFromProperties(species, shiny);
        if (stack == null || stack.method_7960()) stack = pokemonModelFallback(species, shiny);

        return ButtonGui.named(
                stack,
                (shiny ? "&e★ &b" : "&b") + display,
                lore
        );
    }

    /**
     * Creates a throwaway Pokémon from species and shininess only and asks PokemonItem.from for
     * its stack. Returns null at any failing step so sprite can fall back. Overloads of from with
     * extra parameters receive nulls after the Pokémon, and the first one that returns a stack is
     * used.
     */
    private static class_1799 pokemonItemFromProperties(String species, boolean shiny) {
        try {
            // The properties parser gets a bare species, so "cobblemon:eevee" is passed as
            // "species=eevee".
            String cleanSpecies = speciesIdNoNamespace(species);
            String props = "species=" + cleanSpecies + (shiny ? " shiny=true" : "");
            Class<?> propertiesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
            Object properties = null;
            // Repeats the parse lookup of pokemonFromProperties, so a change to one lookup has to
            // be mirrored in the other.
            for (String fieldName : List.of("Companion", "INSTANCE")) {
                try {
                    Object target = propertiesClass.getField(fieldName).get(null);
                    for (Method m : target.getClass().getMethods()) {
                        if (m.getName().equals("parse") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                            properties = m.invoke(target, props);
                            break;
                        }
                    }
                } catch (Throwable ignored) {}
                if (properties != null) break;
            }
            if (properties == null) {
                for (Method m : propertiesClass.getMethods()) {
                    if (m.getName().equals("parse") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                        properties = m.invoke(null, props);
                        break;
                    }
                }
            }
            if (properties == null) return null;

            Object pokemon = null;
            for (String creator : List.of("create", "createPokemon", "build")) {
                try { pokemon = properties.getClass().getMethod(creator).invoke(properties); } catch (Throwable ignored) {}
                if (pokemon != null) break;
            }
            if (pokemon == null) return null;

            Class<?> itemClass = Class.forName("com.cobblemon.mod.common.item.PokemonItem");
            for (Method m : itemClass.getMethods()) {
                if (m.getName().equals("from") && m.getParameterCount() >= 1) {
                    try {
                        Object result;
                        if (m.getParameterCount() == 1) {
                            result = m.invoke(null, pokemon);
                        } else {
                            // Extra arguments stay null. An overload that rejects null throws, is
                            // caught, and the loop moves on to the next from.
                            Object[] args = new Object[m.getParameterCount()];
                            args[0] = pokemon;
                            for (int i = 1; i < args.length; i++) args[i] = null;
                            result = m.invoke(null, args);
                        }
                        if (result instanceof class_1799 stack) return stack;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {
            // The caller falls back to pokemon_model.
        }
        return null;
    }

    /**
     * Builds a pokemon_model item from the registry and attaches a compound holding the bare
     * species and an aspects list. The list contains "shiny" only for shiny Pokémon. If attaching
     * the compound fails, the plain model stack is still returned.
     */
    private static class_1799 pokemonModelFallback(String species, boolean shiny) {
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654("cobblemon:pokemon_model")));
        class_2487 nbt = new class_2487();
        nbt.method_10582("species", speciesIdNoNamespace(species));
        class_2499 aspects = new class_2499();
        // An empty aspects list is still written for non-shiny Pokémon.
        if (shiny) aspects.add(class_2519.method_23256("shiny"));
        nbt.method_10566("aspects", aspects);
        try { stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt)); } catch (Throwable ignored) {}
        return stack;
    }

    /**
     * Reads every displayed attribute through the reflective getters, each with its own default,
     * and builds both raw and coloured lore. It then packs the attributes and the NBT snapshot
     * into dataJson. Any exception makes the whole view null, which party then skips.
     */
    private static PokemonView toView(Object pokemon) {
        try {
            PokemonView v = new PokemonView();
            v.id = stringCall(pokemon, "getUuid", "getUUID", "getUuidString");
            // A random id keeps the view usable when no uuid getter answers. It is not tied to the
            // Pokémon, though, so removeFromParty cannot find the Pokémon by it.
            if (v.id == null || v.id.isBlank()) v.id = UUID.randomUUID().toString();

            Object speciesObj = call(pokemon, "getSpecies");
            // The raw identifier, e.g. "cobblemon:eevee", is kept so normalizeSpecies and
            // prettySpecies both work from it. With no species object, the literal "unknown" is
            // used.
            String speciesName = speciesObj != null ? firstString(speciesObj, "getResourceIdentifier", "getIdentifier", "getName") : "unknown";
            v.species = normalizeSpecies(speciesName);
            // Display order is the cleaned nickname, then the display name text, then the
            // prettified species; for example, "cobblemon:mr_mime" gives "Mr Mime".
            v.display = firstNonBlank(cleanNickname(stringCall(pokemon, "getNickname")), textString(call(pokemon, "getDisplayName")), prettySpecies(speciesName));
            // Level falls back to 1 and shininess to false when no getter answers.
            v.level = intCall(pokemon, 1, "getLevel");
            v.shiny = boolCall(pokemon, false, "getShiny", "isShiny");
            v.gender = prettyValue(firstNonBlank(stringCall(pokemon, "getGender"), "Unknown"));
            // For nature, ability and form, call first returns the object and its name-like getter
            // is read next. A null object makes stringCall return null, so the default is used.
            v.nature = prettyValue(firstNonBlank(stringCall(call(pokemon, "getNature"), "getName", "getIdentifier", "toString"), "Unknown"));
            v.ability = prettyValue(firstNonBlank(stringCall(call(pokemon, "getAbility"), "getName", "getIdentifier", "toString"), "Unknown"));
            v.form = prettyValue(firstNonBlank(stringCall(call(pokemon, "getForm"), "getName", "getIdentifier", "toString"), "Normal"));
            v.heldItem = heldItemName(pokemon);
            v.moves = moveNames(pokemon);
            v.ivs = statLine(call(pokemon, "getIvs", "getIVs"));
            v.evs = statLine(call(pokemon, "getEvs", "getEVs"));
            v.ot = prettyValue(firstNonBlank(stringCall(pokemon, "getOriginalTrainerName", "getOriginalTrainer", "getOwnerName"), "Unknown"));

            // loreStrings keeps the raw "&" codes for reuse, while lore holds the coloured text
            // that Texts.color produces from the same strings in the same order.
            v.loreStrings = prettyLore(v);
            for (String s : v.loreStrings) v.lore.add(Texts.color(s));

            JsonObject data = new JsonObject();
            data.addProperty("uuid", v.id);
            // The NBT snapshot is optional. Without it, pokemonFromData can rebuild only species,
            // shininess and level.
            String serializedNbt = serializedPokemonNbt(pokemon);
            if (!serializedNbt.isBlank()) data.addProperty("pokemonNbt", serializedNbt);
            // These keys are read back by pokemonFromData, prettyLoreFromJson, listingSprite and
            // discordInfo. "level" and "shiny" are stored as a JSON number and boolean so that
            // getAsInt and getAsBoolean work on them later.
            data.addProperty("species", v.species);
            data.addProperty("display", v.display);
            data.addProperty("level", v.level);
            data.addProperty("shiny", v.shiny);
            data.addProperty("gender", v.gender);
            data.addProperty("nature", v.nature);
            data.addProperty("ability", v.ability);
            data.addProperty("form", v.form);
            data.addProperty("heldItem", v.heldItem);
            data.addProperty("ivs", v.ivs);
            data.addProperty("evs", v.evs);
            data.addProperty("ot", v.ot);
            JsonArray moves = new JsonArray();
            for (String move : v.moves) moves.add(move);
            data.add("moves", moves);
            v.dataJson = data.toString();
            return v;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries saveToNBT-style methods by name, in order. A no-argument form must return a compound;
     * a one-argument form is given a fresh compound, and either the returned compound or the
     * filled argument is used. Returns the text form of the first usable result, or else the empty
     * string, which toView treats as no snapshot.
     */
    private static String serializedPokemonNbt(Object pokemon) {
        if (pokemon == null) return "";
        try {
            for (String method : List.of("saveToNBT", "saveToNbt", "saveToNbtCompound")) {
                for (Method m : pokemon.getClass().getMethods()) {
                    if (!m.getName().equals(method)) continue;
                    try {
                        if (m.getParameterCount() == 0) {
                            Object result = m.invoke(pokemon);
                            if (result instanceof class_2487 nbt && !nbt.method_33133()) return nbt.toString();
                        } else if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(class_2487.class)) {
                            class_2487 nbt = new class_2487();
                            Object result = m.invoke(pokemon, nbt);
                            if (result instanceof class_2487 returned && !returned.method_33133()) return returned.toString();
                            if (!nbt.method_33133()) return nbt.toString();
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }


    /**
     * Lore for a live party view. IV and EV lines appear only when statLine produced text, and an
     * empty move list shows a single "None" entry.
     */
    private static List<String> prettyLore(PokemonView v) {
        List<String> lore = new ArrayList<>();
        lore.add("&8&m--------------------");
        lore.add("&7Level: &f" + v.level);
        lore.add("&7Gender: &f" + v.gender);
        lore.add("&7Nature: &f" + v.nature);
        lore.add("&7Ability: &f" + v.ability);
        lore.add("&7Form: &f" + v.form + (v.shiny ? " &e★ Shiny" : ""));
        lore.add("&7Held Item: &f" + v.heldItem);
        lore.add("&7OT: &f" + v.ot);
        if (!v.ivs.isBlank()) lore.add("&7IVs: &f" + v.ivs);
        if (!v.evs.isBlank()) lore.add("&7EVs: &f" + v.evs);
        lore.add("");
        lore.add("&bMoves");
        if (v.moves.isEmpty()) lore.add("&7- &fNone");
        else for (String move : v.moves) lore.add("&7- &f" + move);
        lore.add("&8&m--------------------");
        lore.add("&eClick to list this Pokémon");
        return lore;
    }

    /**
     * Same layout as prettyLore, but read from stored JSON with string defaults for absent keys
     * and with no trailing prompt, since listingSprite appends its own footer. Numbers come
     * through str as text, so level 25 prints as "25".
     */
    private static List<String> prettyLoreFromJson(JsonObject obj) {
        List<String> lore = new ArrayList<>();
        lore.add("&8&m--------------------");
        lore.add("&7Level: &f" + str(obj, "level", "?"));
        lore.add("&7Gender: &f" + str(obj, "gender", "Unknown"));
        lore.add("&7Nature: &f" + str(obj, "nature", "Unknown"));
        lore.add("&7Ability: &f" + str(obj, "ability", "Unknown"));
        lore.add("&7Form: &f" + str(obj, "form", "Normal") + (obj.has("shiny") && obj.get("shiny").getAsBoolean() ? " &e★ Shiny" : ""));
        lore.add("&7Held Item: &f" + str(obj, "heldItem", "None"));
        lore.add("&7OT: &f" + str(obj, "ot", "Unknown"));
        String ivs = str(obj, "ivs", "");
        String evs = str(obj, "evs", "");
        if (!ivs.isBlank()) lore.add("&7IVs: &f" + ivs);
        if (!evs.isBlank()) lore.add("&7EVs: &f" + evs);
        lore.add("");
        lore.add("&bMoves");
        // A "moves" value that is missing, is not an array or is empty leads to the "None" line.
        if (obj.has("moves") && obj.get("moves").isJsonArray() && obj.getAsJsonArray("moves").size() > 0) {
            for (JsonElement e : obj.getAsJsonArray("moves")) lore.add("&7- &f" + e.getAsString());
        } else {
            lore.add("&7- &fNone");
        }
        return lore;
    }

    /**
     * Plain fields read from a stored record by discordInfo. Level stays a string so a missing
     * value can be shown as "?".
     */
    public static class DiscordInfo {
        public String species;
        public String speciesNoNamespace;
        public String display;
        public String level;
        public boolean shiny;
        public String gender;
        public String nature;
        public String ability;
        public String form;
        public String heldItem;
        public String ot;
        public String ivs;
        public String evs;
        public List<String> moves = new ArrayList<>();
    }

    /**
     * Fills a DiscordInfo from stored JSON with the same defaults as prettyLoreFromJson. If
     * parsing fails, only species, the bare species and display are reset to placeholders. Fields
     * set before the failure keep their values, later ones stay null, and moves stays an empty
     * list.
     */
    public static DiscordInfo discordInfo(String dataJson) {
        DiscordInfo info = new DiscordInfo();
        try {
            JsonObject obj = JsonParser.parseString(dataJson).getAsJsonObject();
            info.species = str(obj, "species", "cobblemon:unknown");
            info.speciesNoNamespace = speciesIdNoNamespace(info.species);
            // prettySpecies strips the namespace, so "cobblemon:eevee" displays as "Eevee".
            info.display = str(obj, "display", prettySpecies(info.species));
            info.level = str(obj, "level", "?");
            info.shiny = obj.has("shiny") && obj.get("shiny").getAsBoolean();
            info.gender = str(obj, "gender", "Unknown");
            info.nature = str(obj, "nature", "Unknown");
            info.ability = str(obj, "ability", "Unknown");
            info.form = str(obj, "form", "Normal");
            info.heldItem = str(obj, "heldItem", "None");
            info.ot = str(obj, "ot", "Unknown");
            info.ivs = str(obj, "ivs", "");
            info.evs = str(obj, "evs", "");
            if (obj.has("moves") && obj.get("moves").isJsonArray()) {
                for (JsonElement e : obj.getAsJsonArray("moves")) info.moves.add(e.getAsString());
            }
        } catch (Throwable ignored) {
            // Fall back to placeholder values.
            info.species = "cobblemon:unknown";
            info.speciesNoNamespace = "unknown";
            info.display = "Unknown Pokémon";
        }
        return info;
    }

    // ----- Cobblemon reflection helpers -----

    private static Object getPartyStore(class_3222 player) {
        // Reaches the party through Cobblemon.INSTANCE.getStorage() and then any one-argument
        // getParty overload that accepts the player object, a UUID or a String. Overloads are
        // taken in the order getMethods lists them. Any failure gives null, which callers treat as
        // having no party.
        try {
            Class<?> c = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Object instance = c.getField("INSTANCE").get(null);
            Object storage = call(instance, "getStorage");
            if (storage == null) return null;

            for (Method m : storage.getClass().getMethods()) {
                if (!m.getName().equals("getParty")) continue;
                Class<?>[] p = m.getParameterTypes();
                try {
                    if (p.length == 1 && p[0].isAssignableFrom(class_3222.class)) return m.invoke(storage, player);
                    if (p.length == 1 && p[0] == UUID.class) return m.invoke(storage, player.method_5667());
                    if (p.length == 1 && p[0] == String.class) return m.invoke(storage, player.method_5667().toString());
                } catch (Throwable ignored) {
                    // Try the next supported getParty overload.
                }
            }
        } catch (Throwable ignored) {
            // Cobblemon storage is not present or changed.
        }
        return null;
    }

    /**
     * Accepts a party or move set that is itself Iterable, or one that exposes an Iterable or an
     * array through a collection getter. Anything else, including null, gives null.
     */
    private static Iterable<?> toIterable(Object party) {
        if (party instanceof Iterable<?> items) return items;
        Object pokemon = call(party, "getPokemon", "getAll", "toList", "asList");
        if (pokemon instanceof Iterable<?> itemList) return itemList;
        if (pokemon instanceof Object[] array) return Arrays.asList(array);
        return null;
    }

    /**
     * Each move's name comes from the first non-blank source in the listed order and is then
     * prettified. Moves that end up "Unknown", which is firstNonBlank's result when every source
     * is blank, are dropped rather than listed.
     */
    private static List<String> moveNames(Object pokemon) {
        Object moveSet = call(pokemon, "getMoveSet", "getMoveset", "getMoves");
        Iterable<?> moves = toIterable(moveSet);
        List<String> out = new ArrayList<>();
        if (moves == null) return out;
        for (Object move : moves) {
            if (move == null) continue;
            Object template = call(move, "getTemplate", "getMoveTemplate");
            String name = firstNonBlank(
                    textString(call(move, "getDisplayName")),
                    textString(call(template, "getDisplayName")),
                    stringCall(template, "getName", "getIdentifier", "getResourceIdentifier"),
                    stringCall(move, "getName", "getIdentifier", "getResourceIdentifier", "toString")
            );
            name = prettyValue(name);
            if (!name.equalsIgnoreCase("Unknown")) out.add(name);
        }
        return out;
    }

    /**
     * A held stack gives its name text, or "None" when the stack is empty. Any other object is
     * read from its toString, where "empty" or "air" also mean "None".
     */
    private static String heldItemName(Object pokemon) {
        Object held = call(pokemon, "getHeldItem", "heldItem");
        if (held instanceof class_1799 stack) {
            return stack.method_7960() ? "None" : stack.method_7964().getString();
        }
        String s = held == null ? "None" : held.toString();
        if (s.equalsIgnoreCase("empty") || s.equalsIgnoreCase("air")) return "None";
        return prettyValue(s);
    }

    /**
     * Formats IVs or EVs as "HP: 31 / Atk: 20 / ..." by trying three ways in turn: lookup by
     * Cobblemon stat objects, named getters, and a cleaned toString. Returns "" when none yields
     * readable text, which hides the IV and EV lines in the lore.
     */
    private static String statLine(Object stats) {
        if (stats == null) return "";

        // Both spellings of the defence keys are listed because only keys present in
        // cobblemonStatObjects are looked up; insertion order fixes the output order.
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        names.put("HP", "HP");
        names.put("ATTACK", "Atk");
        names.put("DEFENCE", "Def");
        names.put("DEFENSE", "Def");
        names.put("SPECIAL_ATTACK", "SpA");
        names.put("SPECIAL_DEFENCE", "SpD");
        names.put("SPECIAL_DEFENSE", "SpD");
        names.put("SPEED", "Spe");

        List<String> parts = new ArrayList<>();

        // IV/EV values may be stored as maps keyed by Cobblemon stat objects; read them by key
        // instead of printing the map object itself.
        Map<String, Object> statObjects = cobblemonStatObjects();
        for (Map.Entry<String, String> e : names.entrySet()) {
            // Keys with no matching stat constant are skipped silently.
            Object stat = statObjects.get(e.getKey());
            if (stat == null) continue;
            Integer value = statValue(stats, stat);
            if (value != null) parts.add(e.getValue() + ": " + value);
        }
        if (!parts.isEmpty()) return String.join(" / ", parts);

        // Some data may expose explicit getters.
        LinkedHashMap<String, List<String>> getters = new LinkedHashMap<>();
        getters.put("HP", List.of("getHp", "getHP"));
        getters.put("Atk", List.of("getAttack"));
        getters.put("Def", List.of("getDefence", "getDefense"));
        getters.put("SpA", List.of("getSpecialAttack"));
        getters.put("SpD", List.of("getSpecialDefence", "getSpecialDefense"));
        getters.put("Spe", List.of("getSpeed"));

        // For each label, the first getter that returns a Number is used and the rest are skipped.
        for (Map.Entry<String, List<String>> e : getters.entrySet()) {
            for (String getter : e.getValue()) {
                Object val = call(stats, getter);
                if (val instanceof Number n) {
                    parts.add(e.getKey() + ": " + n.intValue());
                    break;
                }
            }
        }
        if (!parts.isEmpty()) return String.join(" / ", parts);

        String raw = stats.toString();
        // The literal text "null" is treated like a blank.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("null")) return "";

        // toString() output like "com.cobblemon...Stats@13c23f29" is useless to humans.
        if (raw.matches(".*@[0-9a-fA-F]+.*") && raw.contains("com.cobblemon")) return "";

        // SPECIAL_ATTACK and both special defence spellings are replaced before ATTACK and
        // DEFENCE; otherwise they would become "SPECIAL_Atk" and "SPECIAL_Def". For example,
        // "{HP=31, SPECIAL_ATTACK=20}" becomes "HP: 31, SpA: 20".
        String cleaned = raw
                .replace("cobblemon:", "")
                .replace("minecraft:", "")
                .replace("SPECIAL_ATTACK", "SpA")
                .replace("SPECIAL_DEFENCE", "SpD")
                .replace("SPECIAL_DEFENSE", "SpD")
                .replace("ATTACK", "Atk")
                .replace("DEFENCE", "Def")
                .replace("DEFENSE", "Def")
                .replace("SPEED", "Spe")
                .replace("HP", "HP")
                .replace("=", ": ")
                .replace("{", "")
                .replace("}", "")
                .trim();
        // Text with no colon after cleaning is treated as unreadable and hidden.
        return cleaned.contains(":") ? cleaned : "";
    }

    /**
     * Collects stat constants by name from whichever of the two candidate classes loads: enum
     * constants under their enum name, plus every public static field. A later entry with the same
     * name replaces the earlier one. Classes that fail to load add nothing, which can leave the
     * map empty and send statLine on to its getter and toString attempts.
     */
    private static Map<String, Object> cobblemonStatObjects() {
        Map<String, Object> out = new HashMap<>();
        for (String cn : List.of(
                "com.cobblemon.mod.common.api.pokemon.stats.Stats",
                "com.cobblemon.mod.common.api.pokemon.stats.Stat"
        )) {
            try {
                Class<?> c = Class.forName(cn);
                if (c.isEnum()) {
                    for (Object constant : c.getEnumConstants()) {
                        out.put(((Enum<?>) constant).name(), constant);
                    }
                }
                for (Field f : c.getFields()) {
                    try {
                        Object v = Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
                        if (v != null) out.put(f.getName(), v);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Looks the stat up with a map-like method on the stats object, passing 0 as the default to
     * two-argument forms. The first Number result wins, and null means the stat was not found.
     */
    private static Integer statValue(Object stats, Object stat) {
        for (String method : List.of("get", "getStat", "getOrDefault", "getOrElse")) {
            for (Method m : stats.getClass().getMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() < 1) continue;
                try {
                    Object result;
                    if (m.getParameterCount() == 1) result = m.invoke(stats, stat);
                    else if (m.getParameterCount() == 2) result = m.invoke(stats, stat, 0);
                    else continue;
                    if (result instanceof Number n) return n.intValue();
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Invokes the first public no-argument method among the names that exists and runs without
     * throwing. It returns that result even when it is null, so later names are not tried once one
     * succeeds. A null receiver gives null, which lets calls chain through missing objects.
     */
    private static Object call(Object o, String... names) {
        if (o == null) return null;
        for (String name : names) {
            try { return o.getClass().getMethod(name).invoke(o); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Gives null when the call gives null, so callers can hand the result straight to
     * firstNonBlank.
     */
    private static String stringCall(Object o, String... names) {
        Object r = call(o, names);
        return r == null ? null : r.toString();
    }

    /**
     * Like stringCall, but returns "" instead of null.
     */
    private static String firstString(Object o, String... names) {
        String s = stringCall(o, names);
        return s == null ? "" : s;
    }

    /**
     * Numbers are truncated with intValue; other results are parsed from their text, and a null
     * result or a parse failure gives fallback.
     */
    private static int intCall(Object o, int fallback, String... names) {
        Object r = call(o, names);
        if (r instanceof Number n) return n.intValue();
        try { return r == null ? fallback : Integer.parseInt(r.toString()); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * A non-Boolean result counts as true only when its text is "true", ignoring case; null gives
     * fallback.
     */
    private static boolean boolCall(Object o, boolean fallback, String... names) {
        Object r = call(o, names);
        if (r instanceof Boolean b) return b;
        return r == null ? fallback : Boolean.parseBoolean(r.toString());
    }

    /**
     * Text objects give their plain string, other objects their toString, and null gives "".
     */
    private static String textString(Object o) {
        if (o instanceof class_2561 t) return t.getString();
        return o == null ? "" : o.toString();
    }

    /**
     * Values equal to "null" in any case are skipped as blank; "Unknown" is returned when every
     * value is skipped.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) if (v != null && !v.isBlank() && !v.equalsIgnoreCase("null")) return v;
        return "Unknown";
    }

    /**
     * For example, "Mr Mime" becomes "cobblemon:mr_mime" and then "mr_mime"; any other namespace
     * is stripped the same way.
     */
    private static String speciesIdNoNamespace(String raw) {
        String s = normalizeSpecies(raw);
        return s.contains(":") ? s.substring(s.indexOf(':') + 1) : s;
    }

    /**
     * Lowercases the value and turns spaces into underscores, adding the cobblemon namespace only
     * when none is present: "Eevee" gives "cobblemon:eevee", while "mymod:eevee" is kept.
     */
    private static String normalizeSpecies(String raw) {
        if (raw == null || raw.isBlank()) return "cobblemon:unknown";
        String s = raw.toLowerCase(Locale.ROOT).replace(" ", "_");
        if (s.contains(":")) return s;
        return "cobblemon:" + s;
    }

    private static String prettySpecies(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown";
        return prettyValue(raw);
    }

    /**
     * Drops everything up to the first colon, then everything up to the last dot, splits on
     * underscores, hyphens and spaces, and capitalises each word. For example,
     * "cobblemon:item.sitrus_berry" becomes "item.sitrus_berry", then "sitrus_berry", then "Sitrus
     * Berry". A value that ends up blank gives "Unknown".
     */
    private static String prettyValue(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown";
        String s = raw;
        if (s.contains(":")) s = s.substring(s.indexOf(':') + 1);
        if (s.contains(".")) s = s.substring(s.lastIndexOf('.') + 1);
        s = s.replace("_", " ").replace("-", " ").trim();
        if (s.isBlank()) return "Unknown";
        StringBuilder out = new StringBuilder();
        for (String part : s.split(" ")) {
            if (part.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) out.append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /**
     * Removes the "literal{" wrapper that a text's toString form can carry, so "literal{Sparky}"
     * gives "Sparky". Every closing brace is removed, not only the wrapper's.
     */
    private static String cleanNickname(String raw) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("null")) return "";
        return raw.replace("literal{", "").replace("}", "").trim();
    }

    /**
     * Any non-null JSON value goes through getAsString, so numbers and booleans come back as their
     * text; values that cannot be read as a string throw and give fallback.
     */
    private static String str(JsonObject obj, String key, String fallback) {
        try { return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : fallback; } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Snapshot of one party member for display, filled by toView: readable fields, the JSON record
     * in dataJson, and the lore in raw and coloured forms.
     */
    public static class PokemonView {
        public String id;
        public String species;
        public String display;
        public int level;
        public boolean shiny;
        public String gender;
        public String nature;
        public String ability;
        public String form;
        public String heldItem;
        public String ivs;
        public String evs;
        public String ot;
        public List<String> moves = new ArrayList<>();
        /**
         * The record that give, listingSprite and discordInfo later read; its keys are written in
         * toView.
         */
        public String dataJson;
        public List<class_2561> lore = new ArrayList<>();
        public List<String> loreStrings = new ArrayList<>();
    }

}
