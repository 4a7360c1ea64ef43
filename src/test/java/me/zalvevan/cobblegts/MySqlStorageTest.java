package me.zalvevan.cobblegts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.zalvevan.cobblegts.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * MySQL storage, against a server on localhost:3306 with the database cobblegts and the user
 * cobblegts, password cobblegts, as .ci/run sets up. Skipped without one, except in CI.
 */
class MySqlStorageTest {
    static final String URL = "jdbc:mysql://localhost:3306/cobblegts?useSSL=false&allowPublicKeyRetrieval=true";
    static final String CONFIG = "{\"storage\":{\"type\":\"mysql\",\"mysqlHost\":\"localhost\",\"mysqlUsername\":\"cobblegts\",\"mysqlPassword\":\"cobblegts\"}}";

    @TempDir Path dir;
    TestServer s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    @Test
    void listingsAreStoredInMySqlAndSurviveARestart() throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL, "cobblegts", "cobblegts"); Statement st = c.createStatement()) {
            for (String table : List.of("listings", "claims", "tx_logs")) st.executeUpdate("DROP TABLE IF EXISTS " + table);
        } catch (SQLException e) {
            assumeTrue(System.getenv("CI") != null, "no MySQL server: " + e.getMessage());
            throw e;
        }
        s = TestServer.start(dir, CONFIG);
        s.run("join seller", "give seller minecraft:diamond 16", "seller: /gts sellhand 250");
        has(s.run("seller: /gts", "seller: click 13"), "10: Diamond x16 | -------------------- | Seller: seller | Amount: 16 | Price: $250");
        s.stop();
        s = TestServer.start(dir, null);
        has(s.run("join seller", "seller: /gts", "seller: click 13"), "10: Diamond x16 | -------------------- | Seller: seller | Amount: 16 | Price: $250");
        try (Connection c = DriverManager.getConnection(URL, "cobblegts", "cobblegts"); Statement st = c.createStatement();
             ResultSet r = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'cobblegts' ORDER BY table_name")) {
            while (r.next()) tables.add(r.getString(1));
        }
        assertEquals(List.of("claims", "listings", "tx_logs"), tables);
        assertFalse(Files.exists(dir.resolve("config/cobblegts/database.db")));
    }
}
