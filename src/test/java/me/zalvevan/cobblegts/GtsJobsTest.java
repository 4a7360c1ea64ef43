package me.zalvevan.cobblegts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.zalvevan.cobblegts.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The trade station's commands and menus, typed at the stand-in server's console. */
class GtsJobsTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    private String sellDiamonds(String player, int count, long price) {
        return s.run("give " + player + " minecraft:diamond " + count, player + ": /gts sellhand " + price);
    }

    @Test
    void startLoadsTheModWithConfigTablesAndCommands() throws Exception {
        s = TestServer.start(dir, null);
        has(s.run(), "CobbleGTS loaded.");
        String config = Files.readString(dir.resolve("config/cobblegts/config.json"));
        has(config, "\"expireAfterHours\": 72", "\"type\": \"sqlite\"", "bGlobal Trade System\"");
        assertEquals(List.of("claims", "listings", "tx_logs"), s.sql("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name"));
        has(s.run("join seller", "seller: tab /"), "[seller] suggestions: gts, balance, bal, pay, baltop, balancetop");
    }

    @Test
    void gtsOpensTheMainMenu() throws Exception {
        s = TestServer.start(dir, null);
        has(s.run("join seller", "seller: /gts"), "[seller] screen: Global Trade System (3 rows)", "10: Sell |", "13: View Listings |", "16: Claim Box |");
    }

    @Test
    void sellHandListsTheStackInHand() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller");
        has(sellDiamonds("seller", 16, 250), "[broadcast] [GTS] seller listed Diamond x16 for $250!");
        assertFalse(s.run("inv seller").contains("Diamond"));
        assertEquals(List.of("seller|ITEM|250|ACTIVE|Diamond x16"), s.sql("SELECT seller_name, listing_type, price, status, display_name FROM listings"));
    }

    @Test
    void sellHandRefusesAnEmptyHandAndAPriceOutsideTheRange() throws Exception {
        s = TestServer.start(dir, "{\"listings\":{\"minPrice\":100,\"maxPrice\":1000}}");
        s.run("join seller");
        has(s.run("seller: /gts sellhand 500"), "[seller] Hold the item stack you want to sell.");
        has(sellDiamonds("seller", 1, 99), "[seller] Invalid price.");
        has(s.run("seller: /gts sellhand 1001"), "[seller] Invalid price.");
        has(s.run("seller: /gts sellhand 0"), "[seller] Long must not be less than 1, found 0");
        assertEquals(List.of(), s.sql("SELECT id FROM listings"));
        has(s.run("inv seller"), "0: Diamond x1");
    }

    @Test
    void viewListingsPagesThroughTheMarket() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller");
        for (int i = 0; i < 29; i++) {
            sellDiamonds("seller", 16, 250);
            Thread.sleep(2); // listing ids are the time in ms with a random suffix; keep them apart
        }
        String page1 = s.run("seller: /gts", "seller: click 13");
        has(page1, "[seller] screen: GTS Market (6 rows)", "10: Diamond x16 | -------------------- | Seller: seller | Amount: 16 | Price: $250 |", "53: Next");
        assertEquals(28, page1.split("Seller: seller").length - 1);
        assertFalse(page1.contains("45: Previous"));
        String page2 = s.run("seller: click 53");
        assertEquals(1, page2.split("Seller: seller").length - 1);
        has(page2, "45: Previous");
        assertEquals(28, s.run("seller: click 45").split("Seller: seller").length - 1);
        has(s.run("seller: click 49"), "[seller] screen: Global Trade System (3 rows)");
    }

    @Test
    void shiftClickRemovesForSellerAndOpAndPlainClickOpensPurchase() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller", "join admin", "join other", "op admin");
        sellDiamonds("seller", 16, 250);
        has(s.run("other: /gts", "other: click 13", "other: shift-click 10"), "[other] screen: Confirm Purchase (3 rows)", "11: Buy | Diamond x16 | Price: $250");
        has(s.run("other: click 15"), "[other] screen: GTS Market (6 rows)", "10: Diamond x16");
        has(s.run("seller: /gts", "seller: click 13", "seller: shift-click 10"), "[seller] [GTS] Listing removed and moved to your claim box.");
        sellDiamonds("seller", 8, 300);
        has(s.run("admin: /gts", "admin: click 13", "admin: shift-click 10"), "[admin] [GTS] Listing removed and returned to the seller's claim box.");
        assertEquals(List.of("REMOVED", "REMOVED"), s.sql("SELECT status FROM listings"));
        assertEquals(List.of("Diamond x16", "Diamond x8"), s.sql("SELECT c.display_name FROM claims c JOIN listings l ON l.seller_uuid = c.player_uuid WHERE l.seller_name = 'seller' GROUP BY c.id ORDER BY c.created_at"));
    }

    @Test
    void sellerCannotCancelWhenTheConfigForbidsIt() throws Exception {
        s = TestServer.start(dir, "{\"listings\":{\"allowSellerCancelListing\":false}}");
        s.run("join seller");
        sellDiamonds("seller", 16, 250);
        has(s.run("seller: /gts", "seller: click 13", "seller: shift-click 10"), "[seller] [GTS] Could not remove that listing.", "10: Diamond x16");
        assertEquals(List.of("ACTIVE"), s.sql("SELECT status FROM listings"));
    }

    @Test
    void claimBoxReturnsARemovedStack() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller");
        sellDiamonds("seller", 16, 250);
        s.run("seller: /gts", "seller: click 13", "seller: shift-click 10");
        has(s.run("seller: click 49", "seller: click 16"), "[seller] screen: GTS Claim Box (6 rows)", "10: Diamond x16 | Amount: 16 |  | Click to claim");
        assertFalse(s.run("seller: click 10").contains("10: Diamond"));
        has(s.run("inv seller"), "0: Diamond x16");
        assertEquals(List.of(), s.sql("SELECT id FROM claims"));
    }

    @Test
    void listingsExpireIntoTheClaimBox() throws Exception {
        s = TestServer.start(dir, "{\"listings\":{\"expireAfterHours\":0}}");
        has(Files.readString(dir.resolve("config/cobblegts/config.json")), "\"expireAfterHours\": 0", "\"maxPrice\": 10000000");
        s.run("join seller");
        sellDiamonds("seller", 16, 250);
        s.run("tick 1199");
        assertEquals(List.of("ACTIVE"), s.sql("SELECT status FROM listings"));
        s.run("tick 1");
        assertEquals(List.of("EXPIRED"), s.sql("SELECT status FROM listings"));
        has(s.run("seller: /gts", "seller: click 16"), "10: Diamond x16 | Amount: 16");
    }

    @Test
    void reloadReadsTheConfigForOpsOnly() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller", "join admin", "op admin");
        Path config = dir.resolve("config/cobblegts/config.json");
        Files.writeString(config, Files.readString(config).replace("Global Trade System", "Trade Hub"));
        has(s.run("seller: /gts reload"), "[seller] Incorrect argument for command");
        has(s.run("seller: /gts"), "screen: Global Trade System");
        has(s.run("admin: /gts reload"), "[admin] CobbleGTS config reloaded.");
        String menu = s.run("seller: /gts");
        has(menu, "[seller] screen: Trade Hub (3 rows)");
        assertTrue(menu.contains("13: View Listings"));
    }
}
