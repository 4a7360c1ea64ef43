// Stand-in for Discord's servers, as far as the mod's JDA bot reaches them: the REST API at
// discord.com/api/v10 and the gateway at gateway.discord.gg, both over TLS on port 443 of the
// addresses that stubs/discord/hosts gives those names, with the certificate of
// stubs/discord/keystore.p12 (the JDK's javax.net.ssl.keyStore settings). It serves one bot token,
// one guild that the bot owns and one text channel, keeps the messages posted there, and prints
// each post and edit. Run on its own: DiscordServer [TOKEN [CHANNEL_ID [CHANNEL_NAME]]].
package com.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class DiscordServer {
    public static final String TOKEN = "stand-in-bot-token", CHANNEL_ID = "100000000000000003", CHANNEL_NAME = "gts";
    private static final String BOT_ID = "100000000000000001", GUILD_ID = "100000000000000002", API = "/api/v10/";
    private static final long DISCORD_EPOCH = 1420070400000L;

    private final String token, channelId, channelName;
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final AtomicInteger increment = new AtomicInteger();
    private HttpsServer rest;
    private WebSocketServer gateway;

    public DiscordServer(String token, String channelId, String channelName) {
        this.token = token;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public static void main(String[] args) throws Exception {
        new DiscordServer(args.length > 0 ? args[0] : TOKEN, args.length > 1 ? args[1] : CHANNEL_ID, args.length > 2 ? args[2] : CHANNEL_NAME).start();
    }

    /** Opens the REST API and the gateway, and prints what it serves. */
    public void start() throws Exception {
        SSLContext tls = SSLContext.getDefault();
        rest = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("discord.com"), 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(tls));
        rest.createContext(API, this::request);
        rest.start();
        CountDownLatch listening = new CountDownLatch(1);
        // Java-WebSocket's TLS channel asserts a handshake state that a client's TLS close can leave; with
        // assertions on (as in surefire) the failed assert would end the gateway's selector thread for good.
        WebSocketServer.class.getClassLoader().setPackageAssertionStatus("org.java_websocket", false);
        gateway = new Gateway(new InetSocketAddress(InetAddress.getByName("gateway.discord.gg"), 443), listening);
        gateway.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        gateway.setReuseAddr(true);
        gateway.start();
        if (!listening.await(10, TimeUnit.SECONDS)) throw new IOException("The gateway did not start");
        print("Discord stand-in: bot token " + token + ", guild " + GUILD_ID + ", channel #" + channelName + " (" + channelId + ")");
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        gateway.stop(1000);
    }

    private void request(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
            String method = exchange.getRequestMethod();
            if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) reply(exchange, 401, error("401: Unauthorized", 0));
            else if (method.equals("GET") && String.join("/", path).equals("users/@me")) reply(exchange, 200, bot());
            else if (path.length < 3 || path.length > 4 || !path[0].equals("channels") || !path[2].equals("messages")) reply(exchange, 404, error("404: Not Found", 0));
            else if (!path[1].equals(channelId)) reply(exchange, 404, error("Unknown Channel", 10003));
            else if (method.equals("POST") && path.length == 3) reply(exchange, 200, post(body(exchange)));
            else if (method.equals("PATCH") && path.length == 4 && messages.containsKey(path[3])) reply(exchange, 200, edit(messages.get(path[3]), body(exchange), false));
            else if (method.equals("PATCH") && path.length == 4) reply(exchange, 404, error("Unknown Message", 10008));
            else reply(exchange, 405, error("405: Method Not Allowed", 0));
        }
    }

    /** A new message in the channel, with the request's embeds. */
    private JsonObject post(JsonObject body) {
        String id = String.valueOf((System.currentTimeMillis() - DISCORD_EPOCH) << 22 | (increment.getAndIncrement() & 0xFFF));
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("type", 0);
        message.addProperty("channel_id", channelId);
        message.add("author", bot());
        message.addProperty("content", body.has("content") ? body.get("content").getAsString() : "");
        message.addProperty("timestamp", Instant.now().toString());
        message.add("edited_timestamp", null);
        message.addProperty("tts", false);
        message.addProperty("mention_everyone", false);
        for (String none : List.of("mentions", "mention_roles", "attachments", "embeds")) message.add(none, new JsonArray());
        message.addProperty("pinned", false);
        message.addProperty("flags", 0);
        messages.put(id, message);
        return edit(message, body, true);
    }

    /** Replaces the message's embeds with the request's, and prints them. */
    private synchronized JsonObject edit(JsonObject message, JsonObject body, boolean posted) {
        if (!posted) message.addProperty("edited_timestamp", Instant.now().toString());
        if (body.has("embeds")) {
            JsonArray embeds = body.getAsJsonArray("embeds");
            for (JsonElement embed : embeds) embed.getAsJsonObject().addProperty("type", "rich");
            message.add("embeds", embeds);
        }
        for (JsonElement e : message.getAsJsonArray("embeds")) {
            JsonObject embed = e.getAsJsonObject();
            List<String> parts = new ArrayList<>(List.of(text(embed, "title")));
            if (embed.has("fields")) for (JsonElement f : embed.getAsJsonArray("fields")) parts.add(text(f.getAsJsonObject(), "name") + ": " + text(f.getAsJsonObject(), "value").replace("\n", " "));
            if (embed.has("color")) parts.add(String.format("colour #%06X", embed.get("color").getAsInt()));
            for (String image : List.of("thumbnail", "image")) if (embed.has(image)) parts.add(image + " " + text(embed.getAsJsonObject(image), "url"));
            print("#" + channelName + " " + message.get("id").getAsString() + (posted ? " posted: " : " edited: ") + String.join(" | ", parts));
        }
        return message;
    }

    private JsonObject bot() {
        JsonObject user = new JsonObject();
        user.addProperty("id", BOT_ID);
        user.addProperty("username", "CobbleGTS");
        user.addProperty("discriminator", "0");
        user.addProperty("bot", true);
        return user;
    }

    /** GUILD_CREATE's guild: the bot owns it and is its one member; one text channel. */
    private JsonObject guild() {
        JsonObject guild = JsonParser.parseString("{\"name\":\"CobbleGTS\",\"unavailable\":false,\"afk_timeout\":300,\"member_count\":1,\"members\":[{\"roles\":[]}],"
                + "\"roles\":[{\"name\":\"@everyone\",\"color\":0,\"position\":0,\"permissions\":\"0\"}],\"channels\":[{\"type\":0,\"position\":0,\"permission_overwrites\":[]}],"
                + "\"threads\":[],\"guild_scheduled_events\":[],\"emojis\":[],\"voice_states\":[]}").getAsJsonObject();
        guild.addProperty("id", GUILD_ID);
        guild.addProperty("owner_id", BOT_ID);
        guild.getAsJsonArray("members").get(0).getAsJsonObject().add("user", bot());
        guild.getAsJsonArray("roles").get(0).getAsJsonObject().addProperty("id", GUILD_ID);
        JsonObject channel = guild.getAsJsonArray("channels").get(0).getAsJsonObject();
        channel.addProperty("id", channelId);
        channel.addProperty("name", channelName);
        return guild;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        return error;
    }

    private static String text(JsonObject json, String key) { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : ""; }

    private static void print(String line) { System.out.println("[discord] " + line); }

    /** The gateway: HELLO, then READY and GUILD_CREATE for the bot's token, and a heartbeat ACK for each heartbeat. */
    private final class Gateway extends WebSocketServer {
        private final CountDownLatch listening;

        Gateway(InetSocketAddress address, CountDownLatch listening) {
            super(address);
            this.listening = listening;
        }

        @Override public void onStart() { listening.countDown(); }
        @Override public void onOpen(WebSocket ws, ClientHandshake handshake) { ws.send(payload(10, null, 0, JsonParser.parseString("{\"heartbeat_interval\":41250}"))); }
        @Override public void onError(WebSocket ws, Exception e) { print("gateway error: " + e); }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            int op = message.get("op").getAsInt();
            if (op == 1) ws.send(payload(11, null, 0, null));
            if (op != 2) return;
            if (!token.equals(text(message.getAsJsonObject("d"), "token"))) {
                ws.close(4004, "Authentication failed.");
                return;
            }
            JsonObject ready = JsonParser.parseString("{\"v\":10,\"session_id\":\"stand-in-session\",\"private_channels\":[],\"guilds\":[{\"unavailable\":true}]}").getAsJsonObject();
            ready.add("user", bot());
            ready.getAsJsonArray("guilds").get(0).getAsJsonObject().addProperty("id", GUILD_ID);
            ws.send(payload(0, "READY", 1, ready));
            ws.send(payload(0, "GUILD_CREATE", 2, guild()));
            print("gateway: the bot is connected");
        }

        @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) { print("gateway closed (" + code + (reason.isEmpty() ? "" : " " + reason) + ")"); }

        private String payload(int op, String type, int sequence, JsonElement data) {
            JsonObject payload = new JsonObject();
            payload.addProperty("op", op);
            payload.addProperty("t", type);
            payload.addProperty("s", sequence == 0 ? null : sequence);
            payload.add("d", data);
            return payload.toString();
        }
    }
}
