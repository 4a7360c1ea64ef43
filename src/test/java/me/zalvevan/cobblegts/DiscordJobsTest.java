package me.zalvevan.cobblegts;

import com.discord.DiscordServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.zalvevan.cobblegts.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Listing posts of the mod's Discord bot, through JDA to the Discord stand-in, which runs in this
 * JVM with the hosts file and key store that surefire's argLine names.
 */
class DiscordJobsTest {
    static DiscordServer discord;

    @TempDir Path dir;
    TestServer s;

    @BeforeAll
    static void startDiscord() throws Exception {
        discord = new DiscordServer(DiscordServer.TOKEN, DiscordServer.CHANNEL_ID, DiscordServer.CHANNEL_NAME);
        discord.start();
    }

    @AfterAll static void stopDiscord() throws Exception { discord.stop(); }
    @AfterEach void stop() { if (s != null) s.stop(); }

    private static String config(String token, String channelId, int expireAfterHours) {
        return "{\"discord\":{\"enabled\":true,\"token\":\"" + token + "\",\"channelId\":\"" + channelId + "\"},\"listings\":{\"expireAfterHours\":" + expireAfterHours + "}}";
    }

    /** Lists 16 diamonds for $250, checks their post, and returns its message id once the listing keeps it. */
    private String sellDiamonds() throws Exception {
        String out = s.await("thumbnail", "give seller minecraft:diamond 16", "seller: /gts sellhand 250");
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String id = s.sql("SELECT discord_message_id FROM listings ORDER BY id DESC LIMIT 1").get(0);
            if (id.equals("null")) continue;
            has(out, "[discord] #gts " + id + " posted: 📈 GTS Listing | Seller: seller | Price: $250 | Status: 🟢 ACTIVE | Expires: ",
                    "| Item: Diamond | Item ID: minecraft:diamond | Amount: 16 | colour #58A6FF | thumbnail https://mc.nerothe.com/img/1.21.1/minecraft_diamond.png");
            return id;
        }
        throw new AssertionError("the listing kept no Discord message id");
    }

    @Test
    void aListingIsPostedThenEditedWhenSoldAndTheBotLeavesWithTheServer() throws Exception {
        s = TestServer.start(dir, config(DiscordServer.TOKEN, DiscordServer.CHANNEL_ID, 72));
        has(s.run("join seller", "join buyer", "cobbledollars give buyer 1000"), "CobbleGTS Discord bot connected. Using channel: #gts");
        String id = sellDiamonds();
        has(s.await("edited", "buyer: /gts", "buyer: click 13", "buyer: click 10", "buyer: click 11"), "[discord] #gts " + id + " edited: 📈 GTS Listing | Seller: seller | Price: $250 | Status: ✅ SOLD |", "colour #43B581");
        s.server().stop();
        has(s.await("gateway closed"), "[discord] gateway closed (");
    }

    @Test
    void removalsAndExpiryEditThePost() throws Exception {
        s = TestServer.start(dir, config(DiscordServer.TOKEN, DiscordServer.CHANNEL_ID, 0));
        s.run("join seller", "join admin", "op admin");
        String cancelled = sellDiamonds();
        has(s.await("edited", "seller: /gts", "seller: click 13", "seller: shift-click 10"), "[discord] #gts " + cancelled + " edited: 📈 GTS Listing | Seller: seller | Price: $250 | Status: ❌ REMOVED |", "colour #F04747");
        String removed = sellDiamonds();
        has(s.await("edited", "admin: /gts", "admin: click 13", "admin: shift-click 10"), "[discord] #gts " + removed + " edited: 📈 GTS Listing | Seller: seller | Price: $250 | Status: ❌ REMOVED |");
        String expired = sellDiamonds();
        has(s.await("edited", "tick 1200"), "[discord] #gts " + expired + " edited: 📈 GTS Listing | Seller: seller | Price: $250 | Status: ⌛ EXPIRED |", "colour #FAA61A");
    }

    @Test
    void aShinyPokemonIsPostedWithItsFieldsAndShinySprite() throws Exception {
        s = TestServer.start(dir, config(DiscordServer.TOKEN, DiscordServer.CHANNEL_ID, 72));
        has(s.await("thumbnail", "join seller", "pokegive seller pikachu level=12 shiny=true", "seller: /gts", "seller: click 10", "seller: click 10", "seller: click 22"), "| Pokémon: ★ Pikachu | Level: 12 | Gender: ", " | Nature: ", " | Ability: ", " | Form: Normal • Shiny | Held Item: ", " | Original Trainer: ", " | Moves: ",
                "thumbnail https://raw.githubusercontent.com/cobblemon-assets/pokemon-assets/main/sprites/pokemon/shiny/pikachu.png");
    }

    @Test
    void anUnknownChannelPostsNothingUntilReloadedAndAWrongTokenLeavesTheServerRunning() throws Exception {
        s = TestServer.start(dir, config(DiscordServer.TOKEN, "999", 72));
        has(s.run("join seller", "op seller"), "CobbleGTS Discord bot connected, but channelId 999 was not found.");
        assertFalse(s.run("give seller minecraft:diamond 16", "seller: /gts sellhand 250").contains("[discord] #gts"));
        assertEquals(List.of("null"), s.sql("SELECT discord_message_id FROM listings"));
        Path config = dir.resolve("config/cobblegts/config.json");
        Files.writeString(config, Files.readString(config).replace("\"999\"", "\"" + DiscordServer.CHANNEL_ID + "\""));
        has(s.run("seller: /gts reload"), "CobbleGTS Discord bot connected. Using channel: #gts", "[seller] CobbleGTS config reloaded.");
        sellDiamonds();
        s.stop();
        s = TestServer.start(dir, config("wrong-token", DiscordServer.CHANNEL_ID, 72));
        has(s.run("join seller"), "Failed to start CobbleGTS Discord bot", "CobbleGTS loaded.", "seller joined the game");
    }
}
