package me.zalvevan.cobblegts;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.zalvevan.cobblegts.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Balances, payments and buying with the CobbleDollars stand-in. */
class EconomyJobsTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /** seller lists 16 diamonds for $250; buyer has $1000 and opens View Listings. */
    private void market(String config) throws Exception {
        s = TestServer.start(dir, config);
        s.run("join seller", "join buyer", "give seller minecraft:diamond 16", "seller: /gts sellhand 250", "cobbledollars give buyer 1000");
        s.run("buyer: /gts", "buyer: click 13");
    }

    @Test
    void balanceShowsOwnBalanceAndOthersToOpsOnly() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller", "join buyer", "join admin", "op admin", "cobbledollars give buyer 1000", "cobbledollars give seller 40");
        has(s.run("buyer: /balance", "buyer: /bal"), "[buyer] buyer balance: $1000\n[buyer] buyer balance: $1000");
        has(s.run("admin: /bal seller"), "[admin] seller balance: $40");
        has(s.run("buyer: /bal seller"), "[buyer] Incorrect argument for command");
    }

    @Test
    void payMovesMoneyOnlineAndOffline() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller", "join buyer", "cobbledollars give buyer 1000");
        has(s.run("buyer: /pay seller 300"), "[buyer] Paid $300 to seller.", "[seller] You received $300 from buyer.");
        s.run("leave seller");
        has(s.run("buyer: /pay seller 200"), "[buyer] Paid $200 to seller.");
        has(s.run("join seller", "seller: /bal", "buyer: /bal"), "[seller] seller balance: $500", "[buyer] buyer balance: $500");
    }

    @Test
    void payRefusesYourselfMoreThanYouHaveAndAPlayerNeverSeen() throws Exception {
        s = TestServer.start(dir, null);
        s.run("join seller", "join buyer", "cobbledollars give buyer 1000");
        has(s.run("buyer: /pay buyer 10"), "[buyer] You cannot pay yourself.");
        has(s.run("buyer: /pay seller 1001"), "[buyer] You do not have enough CobbleDollars.");
        has(s.run("buyer: /pay nobody 300"), "[buyer] Payment failed while giving CobbleDollars to that player. Your money was refunded.");
        has(s.run("buyer: /bal", "seller: /bal"), "[buyer] buyer balance: $1000", "[seller] seller balance: $0");
    }

    @Test
    void baltopListsTheTenHighestBalances() throws Exception {
        s = TestServer.start(dir, null);
        for (int i = 1; i <= 11; i++) s.run("join p" + i, "cobbledollars give p" + i + " " + i * 100);
        String top = s.run("p1: /baltop");
        has(top, "[p1] Top CobbleDollars Balances\n[p1] p11: $1100\n[p1] p10: $1000\n[p1] p9: $900");
        has(top, "[p1] p2: $200\n");
        assertFalse(top.contains("p1: $100"));
        assertEquals(top, s.run("p1: /balancetop"));
    }

    @Test
    void buyingTakesTheMoneyGivesTheStackAndPaysTheClaimBox() throws Exception {
        market(null);
        has(s.run("buyer: click 10", "buyer: click 11"), "[buyer] Purchased.");
        has(s.run("buyer: /bal", "inv buyer"), "[buyer] buyer balance: $750", "0: Diamond x16");
        assertEquals(List.of("SOLD"), s.sql("SELECT status FROM listings"));
        assertFalse(s.run("buyer: /gts", "buyer: click 13").contains("Diamond"));
        has(s.run("seller: /gts", "seller: click 16"), "10: $250 | Sold Diamond x16");
    }

    @Test
    void buyingPaysTheSellerDirectlyWithoutTheClaimBox() throws Exception {
        market("{\"listings\":{\"sellerMoneyGoesToClaimBox\":false}}");
        s.run("leave seller");
        has(s.run("buyer: click 10", "buyer: click 11"), "[buyer] Purchased.");
        has(s.run("join seller", "seller: /bal"), "[seller] seller balance: $250");
        assertEquals(List.of(), s.sql("SELECT id FROM claims"));
    }

    @Test
    void buyingIsUndoneAndRefundedWhenTheSellerCannotBePaid() throws Exception {
        market("{\"listings\":{\"sellerMoneyGoesToClaimBox\":false}}");
        s.stop();
        // After a restart the seller has not joined again, so CobbleDollars has no account to pay.
        s = TestServer.start(dir, null);
        s.run("join buyer", "cobbledollars give buyer 1000", "buyer: /gts", "buyer: click 13");
        assertFalse(s.run("buyer: click 10", "buyer: click 11").contains("Purchased."));
        has(s.run("buyer: /bal"), "[buyer] buyer balance: $1000");
        assertFalse(s.run("inv buyer").contains("Diamond"));
        assertEquals(List.of("ACTIVE"), s.sql("SELECT status FROM listings"));
    }

    @Test
    void buyingIsRefusedWithoutMoneyOnYourOwnListingAndWhenAlreadySold() throws Exception {
        market(null);
        s.run("join rival", "rival: /gts", "rival: click 13", "rival: click 10");
        has(s.run("cobbledollars remove buyer 900", "buyer: click 10", "buyer: click 11"), "[buyer] [GTS] You do not have enough CobbleDollars.");
        assertEquals(List.of("ACTIVE"), s.sql("SELECT status FROM listings"));
        has(s.run("buyer: /bal"), "$100");
        has(s.run("seller: /gts", "seller: click 13", "seller: click 10", "seller: click 11"), "[seller] [GTS] You cannot buy your own listing.");
        s.run("cobbledollars give rival 500", "cobbledollars give buyer 900", "buyer: /gts", "buyer: click 13", "buyer: click 10", "buyer: click 11");
        has(s.run("rival: click 11"), "[rival] This listing has already been bought or is no longer available.");
        has(s.run("rival: /bal"), "rival balance: $500");
    }

    @Test
    void claimingMoneyAddsItToTheBalance() throws Exception {
        market(null);
        s.run("buyer: click 10", "buyer: click 11");
        has(s.run("seller: /gts", "seller: click 16"), "10: $250");
        assertFalse(s.run("seller: click 10").contains("10: $250"));
        has(s.run("seller: /bal"), "[seller] seller balance: $250");
        assertEquals(List.of(), s.sql("SELECT id FROM claims"));
    }
}
