/*
 * Mirrors market listings into one Discord text channel as embeds, using a JDA client. start
 * connects and waits until the client is ready, shutdown drops the client, and reload changes the
 * config by shutting down and starting again. postOrUpdate decodes the listing data through
 * PokemonCodec or ItemCodec and builds an embed from it. It then edits the message whose id the
 * listing holds, or sends a new message and saves its id through CobbleGTS.DB. start, reload and
 * shutdown are synchronized, while postOrUpdate reads jda and cfg without locking.
 */
package me.zalvevan.cobblegts.discord;

import java.awt.Color;
import java.time.Instant;
import java.util.Locale;

import me.zalvevan.cobblegts.CobbleGTS;
import me.zalvevan.cobblegts.config.GtsConfig;
import me.zalvevan.cobblegts.listing.ItemCodec;
import me.zalvevan.cobblegts.listing.Listing;
import me.zalvevan.cobblegts.listing.ListingStatus;
import me.zalvevan.cobblegts.listing.ListingType;
import me.zalvevan.cobblegts.pokemon.PokemonCodec;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public class DiscordBot {
    /**
     * Left non-final because reload swaps in a new config.
     */
    private GtsConfig.Discord cfg;
    /**
     * Null while the bot is disabled, misconfigured, failed or shut down; postOrUpdate does
     * nothing while it is null.
     */
    private JDA jda;

    public DiscordBot(GtsConfig.Discord cfg) { this.cfg = cfg; }

    public synchronized void start() {
        if (!cfg.enabled) {
            CobbleGTS.LOGGER.info("CobbleGTS Discord bot is disabled in config.");
            return;
        }
        if (cfg.token == null || cfg.token.isBlank() || cfg.channelId == null || cfg.channelId.isBlank()) {
            CobbleGTS.LOGGER.warn("CobbleGTS Discord bot is enabled, but token/channelId is missing.");
            return;
        }
        // Calling start while already connected does nothing; reload calls shutdown first so that
        // a new client gets built.
        if (jda != null) return;

        try {
            jda = JDABuilder.createDefault(cfg.token).build();
            // Blocks the calling thread until the client is ready.
            jda.awaitReady();
            TextChannel channel = jda.getTextChannelById(cfg.channelId);
            // A channel that cannot be found only causes a warning: the client stays connected,
            // and postOrUpdate returns early for as long as the channel is missing.
            if (channel == null) {
                CobbleGTS.LOGGER.warn("CobbleGTS Discord bot connected, but channelId {} was not found.", cfg.channelId);
            } else {
                CobbleGTS.LOGGER.info("CobbleGTS Discord bot connected. Using channel: #{}", channel.getName());
            }
        } catch (Exception e) {
            // Clearing jda after a failure stops postOrUpdate from using a client that failed to
            // start, and lets a later start try again.
            jda = null;
            CobbleGTS.LOGGER.error("Failed to start CobbleGTS Discord bot", e);
        }
    }

    public synchronized void reload(GtsConfig.Discord newCfg) {
        // The order matters: shutdown closes the old client before cfg changes, and start then
        // reads the new token and channel.
        shutdown();
        cfg = newCfg;
        start();
    }

    public synchronized void shutdown() {
        if (jda != null) {
            jda.shutdownNow();
            jda = null;
        }
    }

    /**
     * status is free text that colorFor and prettyStatus search for sold, expired or removed,
     * falling back to listing.status; failures are logged only at debug level and are never
     * thrown.
     */
    public void postOrUpdate(Listing listing, String status) {
        if (jda == null || cfg.channelId == null || cfg.channelId.isBlank()) return;
        try {
            TextChannel channel = jda.getTextChannelById(cfg.channelId);
            if (channel == null) return;

            EmbedBuilder embed = listing.type == ListingType.POKEMON
                    ? pokemonEmbed(listing, status)
                    : itemEmbed(listing, status);

            if (listing.discordMessageId != null && !listing.discordMessageId.isBlank()) {
                // queue runs the edit asynchronously, so the catch below never sees its outcome.
                channel.editMessageEmbedsById(listing.discordMessageId, embed.build()).queue();
            } else {
                // Remember the new message id so later updates edit it in place
                channel.sendMessageEmbeds(embed.build()).queue(message -> {
                    // Runs later in the send callback; storing the id both in the listing and in
                    // the database makes later calls edit this message instead of posting a new
                    // one.
                    listing.discordMessageId = message.getId();
                    CobbleGTS.DB.updateDiscordMessageId(listing);
                });
            }
        } catch (Exception e) {
            CobbleGTS.LOGGER.debug("Discord update failed", e);
        }
    }

    private EmbedBuilder baseEmbed(Listing listing, String status) {
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("📈 GTS Listing")
                .setColor(colorFor(status, listing.status))
                .setTimestamp(Instant.now())
                .setFooter("CobbleGTS • Use /gts in-game");

        embed.addField("Seller", safe(listing.sellerName), true);
        // Formats with US digit grouping, so a price of 1500000 shows as $1,500,000.
        embed.addField("Price", "$" + String.format(Locale.US, "%,d", listing.price), true);
        embed.addField("Status", prettyStatus(status, listing.status), true);
        embed.addField("Expires", humanRemaining(listing.expiresAt), true);
        return embed;
    }

    private EmbedBuilder pokemonEmbed(Listing listing, String status) {
        PokemonCodec.DiscordInfo p = PokemonCodec.discordInfo(listing.dataJson);
        EmbedBuilder embed = baseEmbed(listing, status);

        embed.addField("Pokémon", (p.shiny ? "★ " : "") + safe(p.display), true);
        embed.addField("Level", safe(p.level), true);
        embed.addField("Gender", safe(p.gender), true);
        embed.addField("Nature", safe(p.nature), true);
        embed.addField("Ability", safe(p.ability), true);
        embed.addField("Form", safe(p.form) + (p.shiny ? " • Shiny" : ""), true);
        embed.addField("Held Item", safe(p.heldItem), true);

        // The OT, IV, EV and move fields are each switched by config, and IVs and EVs are also
        // left out when blank.
        if (cfg.showOT) embed.addField("Original Trainer", safe(p.ot), true);
        if (cfg.showIVs && p.ivs != null && !p.ivs.isBlank()) embed.addField("IVs", p.ivs, false);
        if (cfg.showEVs && p.evs != null && !p.evs.isBlank()) embed.addField("EVs", p.evs, false);
        // Moves are shown as bullet lines, so [Tackle, Growl] becomes "• Tackle" and "• Growl" on
        // separate lines.
        if (cfg.showMoves) embed.addField("Moves", p.moves.isEmpty() ? "None" : "• " + String.join("\n• ", p.moves), false);

        // An image mode of "none", in any letter case, turns off images even when
        // showPokemonImages is on.
        if (cfg.showPokemonImages && !"none".equalsIgnoreCase(cfg.pokemonImageMode)) {
            setImage(embed, resolvePokemonImage(p), cfg.pokemonImageMode);
        }

        return embed;
    }

    private EmbedBuilder itemEmbed(Listing listing, String status) {
        ItemCodec.DiscordInfo item = ItemCodec.discordInfo(listing.dataJson);
        EmbedBuilder embed = baseEmbed(listing, status);

        embed.addField("Item", safe(item.name), true);
        embed.addField("Item ID", safe(item.itemId), true);
        embed.addField("Amount", String.valueOf(item.count), true);

        if (cfg.showItemImages && !"none".equalsIgnoreCase(cfg.itemImageMode)) {
            setImage(embed, resolveItemImage(item), cfg.itemImageMode);
        }

        return embed;
    }

    private String resolvePokemonImage(PokemonCodec.DiscordInfo p) {
        // Keys are lowercased, and a missing species falls back to cobblemon:unknown.
        String species = p.species == null ? "cobblemon:unknown" : p.species.toLowerCase(Locale.ROOT);
        String bare = p.speciesNoNamespace == null ? species.replace("cobblemon:", "") : p.speciesNoNamespace.toLowerCase(Locale.ROOT);
        String key = p.shiny ? bare + "_shiny" : bare;
        String namespacedKey = p.shiny ? species + "_shiny" : species;

        // Lookup runs from the namespaced key to the bare key, then to the URL template, then to
        // the fallback. For example, a shiny cobblemon:pikachu tries "cobblemon:pikachu_shiny"
        // first, then "pikachu_shiny".
        String override = cfg.pokemonImages.get(namespacedKey);
        if (blank(override)) override = cfg.pokemonImages.get(key);
        if (!blank(override)) return override;

        String template = p.shiny ? cfg.shinyPokemonSpriteUrl : cfg.pokemonSpriteUrl;
        String url = template == null ? "" : template
                .replace("{species}", species)
                .replace("{speciesNoNamespace}", bare);

        return blank(url) ? cfg.fallbackPokemonImage : url;
    }

    private String resolveItemImage(ItemCodec.DiscordInfo item) {
        String itemId = item.itemId == null ? "minecraft:air" : item.itemId.toLowerCase(Locale.ROOT);
        String override = cfg.itemImages.get(itemId);
        if (!blank(override)) return override;

        // For example, "cobblemon:poke_ball" gives namespace cobblemon, path poke_ball and file
        // cobblemon_poke_ball, while an id with no colon takes the minecraft namespace.
        String namespace = itemId.contains(":") ? itemId.substring(0, itemId.indexOf(':')) : "minecraft";
        String path = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
        String file = namespace + "_" + path;

        String url = cfg.itemSpriteUrl == null ? "" : cfg.itemSpriteUrl
                .replace("{item}", itemId)
                .replace("{itemFile}", file)
                .replace("{namespace}", namespace)
                .replace("{path}", path);

        return blank(url) ? cfg.fallbackItemImage : url;
    }

    private void setImage(EmbedBuilder embed, String url, String mode) {
        if (blank(url)) return;
        // The "large" mode shows the full-size image, and any other mode shows a thumbnail.
        if ("large".equalsIgnoreCase(mode)) embed.setImage(url);
        else embed.setThumbnail(url);
    }

    private Color colorFor(String status, ListingStatus listingStatus) {
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        // Checks run in order, so a listing matching sold by either its text or its enum gets the
        // sold colour before expired or removed are considered.
        if (s.contains("sold") || listingStatus == ListingStatus.SOLD) return new Color(67, 181, 129);
        if (s.contains("expired") || listingStatus == ListingStatus.EXPIRED) return new Color(250, 166, 26);
        if (s.contains("removed") || listingStatus == ListingStatus.REMOVED) return new Color(240, 71, 71);
        return new Color(88, 166, 255);
    }

    private String prettyStatus(String status, ListingStatus listingStatus) {
        // A blank status text falls back to the enum name, and anything unmatched, BUYING
        // included, is shown as ACTIVE.
        String s = status != null && !status.isBlank() ? status : listingStatus.name();
        s = s.toLowerCase(Locale.ROOT);
        if (s.contains("sold")) return "✅ SOLD";
        if (s.contains("expired")) return "⌛ EXPIRED";
        if (s.contains("removed")) return "❌ REMOVED";
        return "🟢 ACTIVE";
    }

    private String humanRemaining(long expiresAt) {
        // A past expiry is clamped to zero and shows "0m"; 90,061 seconds shows "1d 1h 1m".
        long seconds = Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000L);
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    private boolean blank(String s) { return s == null || s.isBlank(); }
    private String safe(String s) { return blank(s) ? "Unknown" : s; }
}
