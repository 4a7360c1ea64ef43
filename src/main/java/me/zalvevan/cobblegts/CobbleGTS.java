/*
 * Wires up the mod at Fabric startup. It registers permissions and loads the config, then builds
 * the database, economy, listing manager and Discord bot in that order, since each constructor
 * takes a value made earlier. Those objects are exposed as static fields that commands and other
 * code read. It also hooks command registration, shuts down the bot and then closes the database
 * when the server stops, and runs the listing-expiry check from the end-of-tick callback.
 */
package me.zalvevan.cobblegts;

import me.zalvevan.cobblegts.command.GtsCommand;
import me.zalvevan.cobblegts.config.GtsConfig;
import me.zalvevan.cobblegts.db.Database;
import me.zalvevan.cobblegts.discord.DiscordBot;
import me.zalvevan.cobblegts.economy.CobbleDollarsEconomy;
import me.zalvevan.cobblegts.listing.ListingManager;
import me.zalvevan.cobblegts.util.Perms;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CobbleGTS implements ModInitializer {
    public static final String MOD_ID = "cobblegts";
    public static final Logger LOGGER = LoggerFactory.getLogger("CobbleGTS");

    public static GtsConfig CONFIG;
    public static Database DB;
    public static ListingManager LISTINGS;
    public static CobbleDollarsEconomy ECONOMY;
    public static DiscordBot DISCORD;

    /**
     * Time value of the last expiry pass. It starts at 0, so the first pass runs on the first tick
     * whose time reads at least 1200, which is 20 ticks times 60 seconds.
     */
    private long lastExpireCheck = 0L;

    @Override
    public void onInitialize() {
        Perms.register();
        CONFIG = GtsConfig.load();
        DB = new Database(CONFIG.storage);
        DB.init();
        ECONOMY = new CobbleDollarsEconomy(CONFIG.economy);
        LISTINGS = new ListingManager(DB);
        DISCORD = new DiscordBot(CONFIG.discord);
        DISCORD.start();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> GtsCommand.register(dispatcher));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            DISCORD.shutdown();
            DB.close();
        });
        ServerTickEvents.END_SERVER_TICK.register(this::tick);

        LOGGER.info("CobbleGTS loaded.");
    }

    private void tick(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        // Check for expired listings once per minute of game time
        if (now - lastExpireCheck < 20L * 60L) return;
        lastExpireCheck = now;
        LISTINGS.expireOldListings(server);
    }
}
