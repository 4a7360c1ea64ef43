package me.zalvevan.cobblegts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stand-in server in a game directory, with the mod loaded from the build's classes and
 * fabric.mod.json, as it loads a jar from mods/. Keeps what the console prints.
 */
final class TestServer {
    final Path dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private MinecraftServer server;
    private int mark;

    private TestServer(Path dir) { this.dir = dir; }

    /** Starts with config.json holding these settings, if any; the mod fills in the rest. */
    static TestServer start(Path dir, String configJson) throws Exception { return start(dir, configJson, false); }

    /** The same, with the LuckPerms stand-ins as `--luckperms` gives them, or without. */
    static TestServer start(Path dir, String configJson, boolean luckPerms) throws Exception {
        if (configJson != null) {
            Files.createDirectories(dir.resolve("config/cobblegts"));
            Files.writeString(dir.resolve("config/cobblegts/config.json"), configJson);
        }
        TestServer s = new TestServer(dir);
        System.setOut(new PrintStream(s.printed, true, StandardCharsets.UTF_8));
        s.server = new MinecraftServer(dir, luckPerms);
        s.server.start(List.of(Path.of(CobbleGTS.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        return s;
    }

    MinecraftServer server() { return server; }

    /** Types these console lines and returns what they printed. */
    String run(String... lines) {
        for (String line : lines) server.console(line);
        String all = printed.toString(StandardCharsets.UTF_8);
        String out = all.substring(mark);
        mark = all.length();
        console.print(out);
        return out;
    }

    /** Types these lines, then returns what is printed until this text shows (from any thread), or for ten seconds at most. */
    String await(String text, String... lines) throws InterruptedException {
        StringBuilder out = new StringBuilder(run(lines));
        for (long end = System.currentTimeMillis() + 10_000; out.indexOf(text) < 0 && System.currentTimeMillis() < end; Thread.sleep(50)) out.append(run());
        return out.toString();
    }

    /** Fails unless each text shows in the output. */
    static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
    }

    /** Rows of a query on the SQLite database, columns joined by |. */
    List<String> sql(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("config/cobblegts/database.db"));
             Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
            while (r.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) cols.add(r.getString(i));
                rows.add(String.join("|", cols));
            }
        }
        return rows;
    }

    void stop() {
        server.stop();
        System.setOut(console);
    }
}
