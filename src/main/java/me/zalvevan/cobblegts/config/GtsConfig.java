/*
 * Holds every mod setting as a public field with a default, grouped into nested sections, and
 * stores them as pretty-printed JSON in config.json under a cobblegts folder in the Fabric config
 * directory. The load method creates the folder and writes a default file when none exists.
 * Otherwise it reads the file and writes it straight back, so keys added to the classes show up in
 * older files. Any read, write or parse error is logged and yields a fresh default instance.
 */
package me.zalvevan.cobblegts.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import me.zalvevan.cobblegts.CobbleGTS;

import net.fabricmc.loader.api.FabricLoader;

public class GtsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("cobblegts");
    private static final Path PATH = CONFIG_DIR.resolve("config.json");

    public String prefix = "&8[&bGTS&8]&r ";
    public boolean debug = false;
    public Storage storage = new Storage();
    public Economy economy = new Economy();
    public Listings listings = new Listings();
    public Gui gui = new Gui();
    public Messages messages = new Messages();
    public Discord discord = new Discord();

    public static GtsConfig load() {
        try {
            Files.createDirectories(CONFIG_DIR);
            if (!Files.exists(PATH)) {
                GtsConfig cfg = new GtsConfig();
                Files.writeString(PATH, GSON.toJson(cfg));
                CobbleGTS.LOGGER.info("Created CobbleGTS config at {}", PATH.toAbsolutePath());
                return cfg;
            }
            // Gson builds GtsConfig through its no-argument constructor, so keys missing from the
            // file keep their initializer values, and the rewrite below then adds them to the
            // file. Example: a file without a listings section loads maxListingsPerPlayer as 10
            // and is saved back with the full section.
            GtsConfig cfg = GSON.fromJson(Files.readString(PATH), GtsConfig.class);
            // Gson returns null for an empty or whitespace-only file, which would otherwise leave
            // callers with no config at all.
            if (cfg == null) cfg = new GtsConfig();
            Files.writeString(PATH, GSON.toJson(cfg));
            CobbleGTS.LOGGER.info("Loaded CobbleGTS config from {}", PATH.toAbsolutePath());
            return cfg;
        } catch (IOException | JsonParseException e) {
            CobbleGTS.LOGGER.error("Failed to load config, using defaults", e);
            return new GtsConfig();
        }
    }

    /**
     * Writes the current field values to the same path as load. A failure is only logged.
     */
    public void save() {
        try { Files.writeString(PATH, GSON.toJson(this)); } catch (IOException e) { CobbleGTS.LOGGER.error("Failed to save config", e); }
    }

    public static class Storage {
        public String type = "sqlite";
        public String sqliteFile = "database.db";
        public String mysqlHost = "localhost";
        public int mysqlPort = 3306;
        public String mysqlDatabase = "cobblegts";
        public String mysqlUsername = "root";
        public String mysqlPassword = "";
    }

    public static class Economy {
        /**
         * The command templates carry {player} and {amount} placeholders.
         */
        public boolean useCommandFallback = true;
        public String balanceCommand = "cobbledollars query {player}";
        public String withdrawCommand = "cobbledollars remove {player} {amount}";
        public String depositCommand = "cobbledollars give {player} {amount}";
        public String baltopCommand = "cobbledollars leaderboard";
    }

    public static class Listings {
        /**
         * These are the listing limits. minPrice and maxPrice are inclusive bounds that sellHand
         * checks, and the expireAfterHours default of 72 equals three days.
         */
        public long expireAfterHours = 72;
        public int maxListingsPerPlayer = 10;
        public long minPrice = 1;
        public long maxPrice = 10_000_000;
        public int cooldownSeconds = 30;
        public boolean sellerMoneyGoesToClaimBox = true;
        public boolean dropClaimIfInventoryFull = false;
        public boolean allowSellerCancelListing = true;
    }

    public static class Gui {
        public String fillerItem = "minecraft:gray_stained_glass_pane";
        public boolean useBorderFillers = true;
        public String mainTitle = "&bGlobal Trade System";
        public String marketTitle = "&bGTS Market";
        public String claimTitle = "&bGTS Claim Box";
        public String adminTitle = "&cGTS Admin";
    }

    public static class Messages {
        /**
         * sellHand fills {prefix}, {player}, {listing} and {price} in itemListed. Other templates
         * use placeholders of their own, such as {buyer}.
         */
        public String pokemonListed = "{prefix}&e{player} listed &b{listing}&e for &a${price}&e!";
        public String itemListed = "{prefix}&e{player} listed &b{listing}&e for &a${price}&e!";
        public String purchased = "{prefix}&a{buyer} purchased {listing} for ${price}!";
        public String noMoney = "{prefix}&cYou do not have enough CobbleDollars.";
        public String listed = "{prefix}&aListing created.";
        public String expired = "{prefix}&eYour GTS listing expired and moved to your claim box.";
    }

    public static class Discord {
        public boolean enabled = false;
        public String token = "";
        public String channelId = "";
        public boolean showPokemonImages = true;
        public boolean showItemImages = true;
        public String pokemonImageMode = "thumbnail";
        public String itemImageMode = "thumbnail";
        public boolean showMoves = true;
        public boolean showIVs = true;
        public boolean showEVs = true;
        public boolean showOT = true;
        public boolean keepSoldEmbeds = true;
        public boolean keepExpiredEmbeds = true;
        public String fallbackPokemonImage = "https://raw.githubusercontent.com/cobblemon-assets/pokemon-assets/main/sprites/pokemon/0.png";
        public String fallbackItemImage = "https://minecraft.wiki/images/Chest_%28item%29_JE2_BE2.png";
        /**
         * The sprite URL templates use the {speciesNoNamespace} and {itemFile} placeholders.
         */
        public String pokemonSpriteUrl = "https://raw.githubusercontent.com/cobblemon-assets/pokemon-assets/main/sprites/pokemon/{speciesNoNamespace}.png";
        public String shinyPokemonSpriteUrl = "https://raw.githubusercontent.com/cobblemon-assets/pokemon-assets/main/sprites/pokemon/shiny/{speciesNoNamespace}.png";
        public String itemSpriteUrl = "https://mc.nerothe.com/img/1.21.1/{itemFile}.png";

        /**
         * These maps are keyed by id, and LinkedHashMap keeps the keys in insertion order.
         * itemImages starts with one entry, added by an instance initializer.
         */
        public Map<String, String> pokemonImages = new LinkedHashMap<>();
        public Map<String, String> itemImages = new LinkedHashMap<>() {{ put("cobblemon:master_ball", ""); }};
    }
}
