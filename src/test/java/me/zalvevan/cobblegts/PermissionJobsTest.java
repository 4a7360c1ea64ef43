package me.zalvevan.cobblegts;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.zalvevan.cobblegts.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Permission nodes set through the LuckPerms stand-in, on a server started with --luckperms. */
class PermissionJobsTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    @Test
    void nodesDecideCommandsBeforeOpLevels() throws Exception {
        s = TestServer.start(dir, null, true);
        has(s.run(), "CobbleGTS detected LuckPerms. Permission nodes are available: cobblegts.use, cobblegts.admin.reload,");
        s.run("join helper", "join admin", "join seller", "op admin");
        has(s.run("helper: /gts reload"), "[helper] Incorrect argument for command");
        has(s.run("lp user helper permission set cobblegts.admin.reload true", "helper: /gts reload"), "Set cobblegts.admin.reload to true for helper", "[helper] CobbleGTS config reloaded.");
        has(s.run("lp user admin permission set cobblegts.admin.reload false", "admin: /gts reload"), "[admin] Incorrect argument for command");
        has(s.run("seller: /gts"), "[seller] screen: Global Trade System (3 rows)");
        has(s.run("lp user helper permission set cobblegts.admin", "helper: /bal seller"), "[helper] seller balance: $0");
        has(s.run("lp user helper permission unset cobblegts.admin", "helper: /bal seller"), "Unset cobblegts.admin for helper", "[helper] Incorrect argument for command");
    }

    @Test
    void adminNodeRemovesAnotherPlayersListingWhereAnOpWithoutItIsOfferedThePurchase() throws Exception {
        s = TestServer.start(dir, null, true);
        s.run("join helper", "join admin", "join seller", "op admin", "lp user helper permission set cobblegts.admin",
                "give seller minecraft:diamond 16", "seller: /gts sellhand 250");
        has(s.run("admin: /gts", "admin: click 13", "admin: shift-click 10"), "[admin] screen: Confirm Purchase (3 rows)");
        has(s.run("helper: /gts", "helper: click 13", "helper: shift-click 10"), "[helper] [GTS] Listing removed and returned to the seller's claim box.");
        assertEquals(List.of("REMOVED"), s.sql("SELECT status FROM listings"));
    }
}
