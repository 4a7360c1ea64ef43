/*
 * Reads and changes players' CobbleDollars balances by calling static methods on the CobbleDollars
 * player-extension class, found by reflection, and, where configured, by running server commands.
 * Balance lookups try an online player's live value, then the server-wide map keyed by name, then
 * a query command whose captured output is parsed for a number; -1 marks an unknown balance
 * throughout. Withdrawals check the balance and then either write the reduced value back or run
 * withdraw commands. Deposits add to an online balance, then try the offline UUID method, then a
 * deposit command. The reflective helpers catch every Throwable and log at debug level, so a
 * missing or changed CobbleDollars class only makes them report failure.
 */
package me.zalvevan.cobblegts.economy;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zalvevan.cobblegts.CobbleGTS;
import me.zalvevan.cobblegts.config.GtsConfig;

import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * CobbleDollars friendly economy adapter.
 *
 * This adapter first tries the CobbleDollars PlayerExtension balance APIs
 * reflectively. If those APIs are not present/adaptable, it falls back
 * to configurable commands and command output parsing.
 */
public class CobbleDollarsEconomy {
    /**
     * Matches an optional minus sign, digits with optional comma-grouped thousands and an optional
     * decimal part, such as "-1,234.5"; parseBalance keeps only the last match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(-?\\d+(?:,\\d{3})*(?:\\.\\d+)?)");
    /**
     * Every reflective helper loads this class by name and picks a static method by name and
     * parameter count; if loading throws, the helper returns its failure value.
     */
    private static final String PLAYER_EXTENSIONS = "fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt";

    /**
     * Economy settings read on each call: whether command fallbacks are allowed, and the balance,
     * withdraw, deposit and baltop command templates.
     */
    private final GtsConfig.Economy cfg;

    public CobbleDollarsEconomy(GtsConfig.Economy cfg) {
        this.cfg = cfg;
    }

    /**
     * An unknown balance is -1, so a player whose balance cannot be read fails any check for a
     * positive amount; a check for zero passes only when some balance was found.
     */
    public boolean has(class_3222 player, long amount) {
        long bal = balance(player);
        if (CobbleGTS.CONFIG.debug) {
            CobbleGTS.LOGGER.info("CobbleDollars balance check for {}: balance={}, needed={}", player.method_5477().getString(), bal, amount);
        }
        return bal >= amount;
    }

    /**
     * The three sources are tried in order and the first non-negative result wins;
     * queryBalanceCommand itself skips the command when command fallback is off.
     */
    public long balance(class_3222 player) {
        if (player == null) return -1L;
        long direct = getOnlineBalance(player);
        if (direct >= 0L) return direct;

        long stored = getStoredBalanceByName(player.method_5682(), player.method_7334().getName());
        if (stored >= 0L) return stored;

        long queried = queryBalanceCommand(player.method_5682(), player.method_7334().getName());
        if (queried >= 0L) return queried;

        return -1L;
    }

    /**
     * Looks the name up among online players first and checks useCommandFallback here, so an
     * offline player still gets the stored-map lookup.
     */
    public long balance(MinecraftServer server, String playerName) {
        if (server == null || playerName == null || playerName.isBlank()) return -1L;

        class_3222 online = server.method_3760().method_14566(playerName);
        if (online != null) {
            long direct = getOnlineBalance(online);
            if (direct >= 0L) return direct;
        }

        long stored = getStoredBalanceByName(server, playerName);
        if (stored >= 0L) return stored;

        if (cfg.useCommandFallback) return queryBalanceCommand(server, playerName);
        return -1L;
    }

    public boolean withdraw(class_3222 player, long amount) {
        if (player == null || amount < 0) return false;
        long bal = balance(player);
        if (bal < amount) return false;

        // The difference is computed in BigInteger, e.g. balance 500 and amount 120 write 380; the
        // balance check above keeps the result non-negative.
        if (setOnlineBalance(player, BigInteger.valueOf(bal).subtract(BigInteger.valueOf(amount)))) {
            return true;
        }

        // Reached only when the reflective write fails: the configured withdraw command runs
        // first, then each built-in alternative that differs from it ignoring case, stopping at
        // the first that runs.
        if (cfg.useCommandFallback) {
            MinecraftServer server = player.method_5682();
            String playerName = player.method_7334().getName();
            // run reports success whenever executing does not throw, so the first command that
            // executes ends the search.
            if (run(server, cfg.withdrawCommand, playerName, amount)) return true;
            for (String fallback : new String[]{"cobbledollars remove {player} {amount}", "cobbledollars take {player} {amount}", "cobbledollars withdraw {player} {amount}"}) {
                if (!fallback.equalsIgnoreCase(cfg.withdrawCommand) && run(server, fallback, playerName, amount)) return true;
            }
        }
        return false;
    }

    public boolean withdraw(MinecraftServer server, String playerName, long amount) {
        if (server == null || playerName == null || amount < 0) return false;

        class_3222 online = server.method_3760().method_14566(playerName);
        if (online != null) {
            // Online players go through the player-based withdraw, which tries the reflective API first
            // and then the command fallbacks.
            return withdraw(online, amount);
        }

        // Offline players need a known balance of at least the amount; -1 from an unknown balance
        // blocks any positive withdrawal.
        if (balance(server, playerName) < amount) return false;

        if (cfg.useCommandFallback) {
            if (run(server, cfg.withdrawCommand, playerName, amount)) return true;
            for (String fallback : new String[]{"cobbledollars remove {player} {amount}", "cobbledollars take {player} {amount}", "cobbledollars withdraw {player} {amount}"}) {
                if (!fallback.equalsIgnoreCase(cfg.withdrawCommand) && run(server, fallback, playerName, amount)) return true;
            }
        }
        return false;
    }

    /**
     * Returns on the first success among adding to an online player's live balance, the offline
     * UUID method, then the configured deposit command; unlike withdraw, it has no built-in
     * alternative commands.
     */
    public boolean deposit(MinecraftServer server, UUID uuid, String playerName, long amount) {
        if (server == null || amount < 0) return false;

        if (playerName != null && !playerName.isBlank()) {
            class_3222 online = server.method_3760().method_14566(playerName);
            if (online != null) {
                long bal = balance(online);
                // The online path needs a readable balance; on -1 it falls through to the UUID
                // path rather than writing the amount alone.
                if (bal >= 0 && setOnlineBalance(online, BigInteger.valueOf(bal).add(BigInteger.valueOf(amount)))) {
                    return true;
                }
            }
        }

        if (uuid != null && addOfflineCobbleDollars(server, uuid, amount)) return true;

        if (cfg.useCommandFallback && playerName != null && !playerName.isBlank()) {
            if (run(server, cfg.depositCommand, playerName, amount)) return true;
        }
        return false;
    }

    private long getOnlineBalance(class_3222 player) {
        try {
            Class<?> ext = Class.forName(PLAYER_EXTENSIONS);
            for (Method m : ext.getMethods()) {
                // Uses the first public one-argument method with this name and converts its result
                // through bigToLong.
                if (m.getName().equals("getCobbleDollars") && m.getParameterCount() == 1) {
                    Object v = m.invoke(null, player);
                    return bigToLong(v);
                }
            }
        } catch (Throwable t) {
            CobbleGTS.LOGGER.debug("CobbleDollars direct online balance lookup failed", t);
        }
        return -1L;
    }

    private boolean setOnlineBalance(class_3222 player, BigInteger amount) {
        try {
            Class<?> ext = Class.forName(PLAYER_EXTENSIONS);
            for (Method m : ext.getMethods()) {
                if (m.getName().equals("setCobbleDollars") && m.getParameterCount() == 2) {
                    // The balance is clamped at zero before it is passed in; success means only
                    // that the invoke did not throw.
                    m.invoke(null, player, amount.max(BigInteger.ZERO));
                    return true;
                }
            }
        } catch (Throwable t) {
            CobbleGTS.LOGGER.debug("CobbleDollars direct online balance set failed", t);
        }
        return false;
    }

    private long getStoredBalanceByName(MinecraftServer server, String playerName) {
        try {
            Class<?> ext = Class.forName(PLAYER_EXTENSIONS);
            for (Method m : ext.getMethods()) {
                // Matches map keys by their string form, ignoring case; the first matching entry
                // is converted, and a name that is absent gives -1.
                if (m.getName().equals("getAllPlayerCobbleDollars") && m.getParameterCount() == 1) {
                    Object result = m.invoke(null, server);
                    if (result instanceof Map<?, ?> map) {
                        for (Map.Entry<?, ?> e : map.entrySet()) {
                            if (e.getKey() != null && e.getKey().toString().equalsIgnoreCase(playerName)) return bigToLong(e.getValue());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            CobbleGTS.LOGGER.debug("CobbleDollars stored balance lookup failed", t);
        }
        return -1L;
    }

    private boolean addOfflineCobbleDollars(MinecraftServer server, UUID uuid, long amount) {
        try {
            Class<?> ext = Class.forName(PLAYER_EXTENSIONS);
            for (Method m : ext.getMethods()) {
                if (m.getName().equals("addOfflineCobbleDollars") && m.getParameterCount() == 3) {
                    Object result = m.invoke(null, uuid, server, BigInteger.valueOf(amount));
                    // A Boolean result is returned as it is; any other result, including null from
                    // a void method, counts as success.
                    return !(result instanceof Boolean b) || b;
                }
            }
        } catch (Throwable t) {
            CobbleGTS.LOGGER.debug("CobbleDollars offline deposit failed", t);
        }
        return false;
    }

    private long queryBalanceCommand(MinecraftServer server, String playerName) {
        // Returns -1 without running anything when command fallback is off or the name is missing.
        if (!cfg.useCommandFallback || server == null || playerName == null || playerName.isBlank()) return -1L;
        String template = (cfg.balanceCommand != null && !cfg.balanceCommand.isBlank()) ? cfg.balanceCommand : "cobbledollars query {player}";
        String cmd = template.replace("{player}", playerName);
        CapturingOutput output = new CapturingOutput();
        try {
            // The source is built around the capturing output, so the text the command sends is
            // collected and parsed after the command runs.
            class_2168 source = server.method_3739().method_36321(output);
            server.method_3734().method_44252(source, cmd);
            long parsed = parseBalance(output.joined());
            // Negative parsed values are folded into -1 so callers never treat a negative number
            // in the output as a balance.
            return parsed < 0L ? -1L : parsed;
        } catch (Throwable t) {
            CobbleGTS.LOGGER.debug("Failed to run CobbleDollars balance query command: /{}", cmd, t);
            return -1L;
        }
    }

    /**
     * Shows the ten highest entries from the reflective balance map with § colour codes; only when
     * that map is null or empty does it run the baltop command and relay its captured text as one
     * message.
     */
    public boolean showBaltop(class_3222 viewer) {
        MinecraftServer server = viewer.method_5682();
        if (server == null) return false;

        Map<String, BigInteger> all = getAllBalances(server);
        if (all != null && !all.isEmpty()) {
            viewer.method_7353(class_2561.method_43470("§6Top CobbleDollars Balances"), false);
            // The comparator compares BigInteger values in reverse, so larger balances come first,
            // e.g. 900, 450, 20.
            all.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .limit(10)
                .forEachOrdered(e -> viewer.method_7353(class_2561.method_43470("§e" + e.getKey() + "§7: §a$" + e.getValue()), false));
            return true;
        }

        String template = (cfg.baltopCommand != null && !cfg.baltopCommand.isBlank()) ? cfg.baltopCommand : "cobbledollars leaderboard";
        try {
            CapturingOutput output = new CapturingOutput();
            class_2168 source = server.method_3739().method_36321(output);
            server.method_3734().method_44252(source, template);
            String text = output.joined();
            if (text != null && !text.isBlank()) viewer.method_7353(class_2561.method_43470(text), false);
            else viewer.method_7353(class_2561.method_43470("No balance top data was returned."), false);
            return true;
        } catch (Throwable t) {
            CobbleGTS.LOGGER.warn("Failed to run CobbleDollars baltop command: /{}", template, t);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, BigInteger> getAllBalances(MinecraftServer server) {
        try {
            // Returns null when the class, method or call fails or the result is not a Map, which
            // sends showBaltop to its command fallback.
            Class<?> ext = Class.forName(PLAYER_EXTENSIONS);
            for (Method m : ext.getMethods()) {
                if (m.getName().equals("getAllPlayerCobbleDollars") && m.getParameterCount() == 1) {
                    Object result = m.invoke(null, server);
                    if (result instanceof Map<?, ?> map) return (Map<String, BigInteger>) map;
                }
            }
        } catch (Throwable t) {
            CobbleGTS.LOGGER.debug("CobbleDollars baltop direct lookup failed", t);
        }
        return null;
    }

    // Takes the last number found in the command output as the balance.
    private long parseBalance(String text) {
        // Example: "Balance: $1,234.56" loses its "$", the last match is "1,234.56", the commas
        // are stripped, and the double 1234.56 is truncated to 1234.
        if (text == null || text.isBlank()) return -1L;
        Matcher matcher = NUMBER_PATTERN.matcher(text.replace("$", ""));
        String last = null;
        while (matcher.find()) last = matcher.group(1);
        if (last == null) return -1L;
        try {
            return (long) Double.parseDouble(last.replace(",", ""));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * BigInteger values above Long.MAX_VALUE are capped at it and negative ones become -1; other
     * Number types use longValue, anything else is parsed from its text with commas removed, and
     * null or unparsable input gives -1.
     */
    private long bigToLong(Object value) {
        if (value == null) return -1L;
        if (value instanceof BigInteger big) {
            if (big.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) return Long.MAX_VALUE;
            if (big.compareTo(BigInteger.ZERO) < 0) return -1L;
            return big.longValue();
        }
        if (value instanceof Number number) return number.longValue();
        try {
            return Long.parseLong(value.toString().replace(",", ""));
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    private boolean run(MinecraftServer server, String template, String player, long amount) {
        if (server == null || template == null || template.isBlank()) return false;
        // Placeholders are replaced literally, e.g. "cobbledollars remove {player} {amount}" with
        // PlayerOne and 50 becomes "cobbledollars remove PlayerOne 50".
        String cmd = template.replace("{player}", player).replace("{amount}", String.valueOf(amount));
        try {
            // The output of this command is not captured, and its return value is not checked.
            server.method_3734().method_9235().execute(cmd, server.method_3739());
            return true;
        } catch (Throwable t) {
            CobbleGTS.LOGGER.debug("Economy command failed: {}", cmd, t);
            return false;
        }
    }

    /**
     * Collects the string form of each message sent to it, so balance and baltop commands can be
     * read back as text.
     */
    private static class CapturingOutput implements class_2165 {
        private final List<String> lines = new ArrayList<>();

        @Override
        public void method_43496(class_2561 message) {
            lines.add(message.getString());
        }

        @Override
        public boolean method_9200() {
            return true;
        }

        @Override
        public boolean method_9202() {
            return true;
        }

        @Override
        public boolean method_9201() {
            return false;
        }

        /**
         * Joins the messages with single spaces, so output spread over several lines becomes one
         * string for parsing or display.
         */
        public String joined() {
            return String.join(" ", lines);
        }
    }
}
