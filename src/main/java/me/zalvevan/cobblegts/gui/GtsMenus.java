/*
 * Builds the trading menus as chest screens and links them through button callbacks, where each
 * click handler opens the next screen by calling another static method here with the clicking
 * player. The main menu leads to selling, the market and the claim box. Selling runs from party
 * choice to a price screen to a listing confirmation, and a market click leads to a purchase
 * screen or, on shift-click, to removal. Two static maps keyed by player UUID carry state between
 * screens, and applyTypedPokemonPrice only works after beginTypedPokemonPrice has stored an entry
 * for that player.
 */
package me.zalvevan.cobblegts.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.zalvevan.cobblegts.CobbleGTS;
import me.zalvevan.cobblegts.listing.Claim;
import me.zalvevan.cobblegts.listing.ItemCodec;
import me.zalvevan.cobblegts.listing.Listing;
import me.zalvevan.cobblegts.listing.ListingType;
import me.zalvevan.cobblegts.pokemon.PokemonCodec;
import me.zalvevan.cobblegts.util.Perms;
import me.zalvevan.cobblegts.util.Texts;

import net.minecraft.class_1713;
import net.minecraft.class_3222;

public class GtsMenus {
    /**
     * Holds the clamped price last shown to each player; every reopen of the price screen
     * overwrites that player's entry.
     */
    private static final Map<UUID, Long> PRICE_DRAFTS = new HashMap<>();
    /**
     * Pokémon waiting for a typed price, one per player; a second call to beginTypedPokemonPrice
     * replaces the earlier entry, and applyTypedPokemonPrice removes it.
     */
    private static final Map<UUID, PokemonCodec.PokemonView> TYPING_PRICE_FOR = new HashMap<>();

    public static void main(class_3222 p) {
        // Three rows give 27 slots, and slots 10, 13 and 16 sit in the middle row, clear of the
        // filler border.
        ButtonGui gui = new ButtonGui(CobbleGTS.CONFIG.gui.mainTitle, 3);
        gui.filler(CobbleGTS.CONFIG.gui.fillerItem);
        gui.set(10, ButtonGui.icon("minecraft:emerald", "&aSell", List.of("&7Sell Pokémon from your party.", "&7Use /gts sellhand <price> for items.")), GtsMenus::sellPokemon);
        gui.set(13, ButtonGui.icon("minecraft:chest", "&bView Listings", List.of("&7Browse server listings.")), sp -> market(sp, 0));
        gui.set(16, ButtonGui.icon("minecraft:ender_chest", "&eClaim Box", List.of("&7Expired listings and sold money.")), GtsMenus::claims);
        gui.open(p);
    }

    public static void sellPokemon(class_3222 p) {
        ButtonGui gui = new ButtonGui("&aChoose Pokémon To Sell", 3);
        gui.filler(CobbleGTS.CONFIG.gui.fillerItem);

        List<PokemonCodec.PokemonView> party = PokemonCodec.party(p);
        // Slot 13 is left out because it holds the info book, so up to six party members fill
        // slots 10 to 12 and 14 to 16.
        int[] slots = {10, 11, 12, 14, 15, 16};

        gui.set(13, ButtonGui.icon("minecraft:book", "&bGTS Selling", List.of(
                "&7Choose a Pokémon from your party.",
                "&7Hover a sprite to view details.",
                "",
                "&eClick a Pokémon to set a price."
        )), null);

        if (party.isEmpty()) {
            // set overwrites slot 13, so for an empty party the barrier replaces the info book.
            gui.set(13, ButtonGui.icon("minecraft:barrier", "&cNo Pokémon Found", List.of(
                    "&7Your party could not be read.",
                    "&7Make sure Cobblemon is loaded.",
                    "&7If this stays empty, PokemonCodec needs",
                    "&7one exact API-name patch for your jar."
            )), null);
        } else {
            // Math.min stops at six buttons even if the party list is longer, and shows fewer for
            // a smaller party.
            for (int i = 0; i < Math.min(slots.length, party.size()); i++) {
                PokemonCodec.PokemonView view = party.get(i);
                // Each button keeps its own view and opens the price screen at the configured
                // minimum price.
                gui.set(slots[i], PokemonCodec.sprite(view),
                        sp -> pricePokemon(sp, view, CobbleGTS.CONFIG.listings.minPrice));
            }
        }

        gui.set(22, ButtonGui.icon("minecraft:barrier", "&cBack", List.of()), GtsMenus::main);
        gui.open(p);
    }

    public static void pricePokemon(class_3222 p, PokemonCodec.PokemonView view, long price) {
        // Clamps into the configured range; with a minimum of 100 and a maximum of 10000, a price
        // of -500 becomes max(100, min(10000, -500)) = 100.
        long clamped = Math.max(CobbleGTS.CONFIG.listings.minPrice, Math.min(CobbleGTS.CONFIG.listings.maxPrice, price));
        PRICE_DRAFTS.put(p.method_5667(), clamped);
        ButtonGui gui = new ButtonGui("&aSet Price", 3);
        gui.filler(CobbleGTS.CONFIG.gui.fillerItem);
        // Each step button rebuilds the whole screen with the new price, and that call clamps
        // again, so repeated clicks stay inside the range.
        gui.set(10, ButtonGui.icon("minecraft:red_wool", "&c-100", List.of()), sp -> pricePokemon(sp, view, clamped - 100));
        gui.set(11, ButtonGui.icon("minecraft:red_wool", "&c-1,000", List.of()), sp -> pricePokemon(sp, view, clamped - 1000));
        gui.set(13, ButtonGui.icon("minecraft:emerald", "&a$" + clamped, List.of(
                "&7Listing price for:",
                "&f" + view.display,
                "",
                "&eUse the buttons or click paper",
                "&eto type a price with a command."
        )), null);
        gui.set(15, ButtonGui.icon("minecraft:lime_wool", "&a+1,000", List.of()), sp -> pricePokemon(sp, view, clamped + 1000));
        gui.set(16, ButtonGui.icon("minecraft:lime_wool", "&a+100", List.of()), sp -> pricePokemon(sp, view, clamped + 100));
        gui.set(18, ButtonGui.icon("minecraft:barrier", "&cBack", List.of()), GtsMenus::sellPokemon);
        gui.set(20, ButtonGui.icon("minecraft:paper", "&eType Price", List.of(
                "&7Click, then type:",
                "&f/gts price <amount>",
                "",
                "&7Example: &f/gts price 25000"
        )), sp -> beginTypedPokemonPrice(sp, view));
        // Confirm lists at the clamped value shown on the emerald, not the raw value passed in.
        gui.set(22, ButtonGui.icon("minecraft:nether_star", "&aConfirm Listing", List.of(
                "&7Pokemon: &f" + view.display,
                "&7Price: &a$" + clamped,
                "",
                "&eClick to list"
        )), sp -> confirmPokemonListing(sp, view, clamped));
        gui.open(p);
    }

    public static void beginTypedPokemonPrice(class_3222 p, PokemonCodec.PokemonView view) {
        TYPING_PRICE_FOR.put(p.method_5667(), view);
        // Closes the open screen so the player can type the command in chat.
        p.method_7346();
        p.method_7353(Texts.color(CobbleGTS.CONFIG.prefix + "&eType &f/gts price <amount> &eto set the listing price."), false);
        p.method_7353(Texts.color("&7Example: &f/gts price 25000"), false);
    }

    public static boolean applyTypedPokemonPrice(class_3222 p, long price) {
        // The entry is removed before the range check, so a rejected price also consumes it and
        // another typed price needs the paper button again.
        PokemonCodec.PokemonView view = TYPING_PRICE_FOR.remove(p.method_5667());
        if (view == null) {
            p.method_7353(Texts.color(CobbleGTS.CONFIG.prefix + "&cNo GTS price input is waiting. Open /gts and choose a Pokémon first."), false);
            return false;
        }
        if (price < CobbleGTS.CONFIG.listings.minPrice || price > CobbleGTS.CONFIG.listings.maxPrice) {
            p.method_7353(Texts.color(CobbleGTS.CONFIG.prefix + "&cPrice must be between $" + CobbleGTS.CONFIG.listings.minPrice + " and $" + CobbleGTS.CONFIG.listings.maxPrice + "."), false);
            // An out-of-range price reopens the price screen at the clamped value, so 50 with a
            // minimum of 100 shows 100.
            pricePokemon(p, view, Math.max(CobbleGTS.CONFIG.listings.minPrice, Math.min(CobbleGTS.CONFIG.listings.maxPrice, price)));
            return false;
        }
        pricePokemon(p, view, price);
        return true;
    }

    private static void confirmPokemonListing(class_3222 p, PokemonCodec.PokemonView view, long price) {
        // The Pokémon must leave the party before the listing is created; on failure no listing is
        // made and the party screen reopens.
        if (!PokemonCodec.removeFromParty(p, view.id)) {
            p.method_7353(Texts.color("&cCould not remove that Pokémon from your party. Reopen /gts and try again."), false);
            sellPokemon(p);
            return;
        }
        Listing l = CobbleGTS.LISTINGS.createPokemonListing(p, view, price);
        // Fills the {prefix}, {player}, {listing} and {price} placeholders in the configured
        // message, which goes out through the server's player list.
        String msg = CobbleGTS.CONFIG.messages.pokemonListed.replace("{prefix}", CobbleGTS.CONFIG.prefix).replace("{player}", p.method_5477().getString()).replace("{listing}", l.displayName).replace("{price}", String.valueOf(price));
        p.method_5682().method_3760().method_43514(Texts.color(msg), false);
        main(p);
    }

    public static void market(class_3222 p, int page) {
        ButtonGui gui = new ButtonGui(CobbleGTS.CONFIG.gui.marketTitle, 6);
        gui.filler(CobbleGTS.CONFIG.gui.fillerItem);
        // The 28 slots are columns 1 to 7 of rows 1 to 4 in the six-row grid, so listings never
        // land on the border.
        int[] marketSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // Only the first 28 entries of the returned page are shown.
        List<Listing> listings = CobbleGTS.LISTINGS.active(page);
        for (int i = 0; i < Math.min(marketSlots.length, listings.size()); i++) {
            Listing l = listings.get(i);
            int slot = marketSlots[i];
            // Pokémon listings get a sprite and every other type gets an item icon.
            if (l.type == ListingType.POKEMON) {
                // Both listing kinds pass the action type on, so listingClick can tell a shift-click
                // apart from other clicks.
                gui.setAction(slot, PokemonCodec.listingSprite(l.dataJson, l.sellerName, l.price), (sp, action, btn) -> listingClick(sp, l, action));
            } else {
                gui.setAction(slot, ItemCodec.marketIcon(l.dataJson, l.sellerName, l.price), (sp, action, btn) -> listingClick(sp, l, action));
            }
        }

        // Slots 45, 49 and 53 are the first, middle and last columns of the bottom row. Previous
        // appears only after page 0, while Next appears on every page.
        if (page > 0) gui.set(45, ButtonGui.icon("minecraft:arrow", "&ePrevious", List.of()), sp -> market(sp, page - 1));
        gui.set(49, ButtonGui.icon("minecraft:barrier", "&cBack", List.of()), GtsMenus::main);
        gui.set(53, ButtonGui.icon("minecraft:arrow", "&eNext", List.of()), sp -> market(sp, page + 1));
        gui.open(p);
    }

    private static void listingClick(class_3222 sp, Listing l, class_1713 action) {
        // Shift-click removes the listing for its seller or an admin; any other click opens the purchase screen
        if (action == class_1713.field_7794) {
            // Ownership is checked first, so an admin shift-clicking their own listing takes the
            // cancelOwnListing path. A shift-click from someone who is neither owner nor
            // admin falls through to confirmBuy.
            boolean ownListing = l.seller.equals(sp.method_5667());
            // Admin status is read here but only used when the listing belongs to someone else.
            boolean adminRemoval = Perms.has(sp, Perms.ADMIN);
            if (ownListing) {
                boolean ok = CobbleGTS.LISTINGS.cancelOwnListing(sp, l);
                sp.method_7353(Texts.color(ok
                        ? CobbleGTS.CONFIG.prefix + "&aListing removed and moved to your claim box."
                        : CobbleGTS.CONFIG.prefix + "&cCould not remove that listing."), false);
                // After a removal the market reopens at page 0, whatever page the click came from.
                market(sp, 0);
                return;
            }

            if (adminRemoval) {
                // The "ADMIN_REMOVED" tag goes to removeListingToClaim with the listing, and the
                // message says the listing returns to the seller's claim box.
                boolean ok = CobbleGTS.LISTINGS.removeListingToClaim(sp, l, "ADMIN_REMOVED");
                sp.method_7353(Texts.color(ok
                        ? CobbleGTS.CONFIG.prefix + "&aListing removed and returned to the seller's claim box."
                        : CobbleGTS.CONFIG.prefix + "&cCould not remove that listing."), false);
                market(sp, 0);
                return;
            }
        }
        // Plain clicks, and shift-clicks by players who are neither seller nor admin, reach the
        // purchase screen.
        confirmBuy(sp, l);
    }

    public static void confirmBuy(class_3222 p, Listing l) {
        ButtonGui gui = new ButtonGui("&aConfirm Purchase", 3);
        gui.filler(CobbleGTS.CONFIG.gui.fillerItem);
        gui.set(11, ButtonGui.icon("minecraft:lime_wool", "&aBuy", List.of("&7" + l.displayName, "&7Price: &a$" + l.price)), sp -> {
            // Ownership is checked again when Buy is clicked, so a seller who reaches this screen
            // through a plain click still cannot buy their own listing.
            if (l.seller.equals(sp.method_5667())) {
                sp.method_7353(Texts.color(CobbleGTS.CONFIG.prefix + "&cYou cannot buy your own listing."), false);
                market(sp, 0);
                return;
            }
            boolean ok = CobbleGTS.LISTINGS.buy(sp, l);
            // Any failed buy shows the configured noMoney message, whatever made buy return false.
            sp.method_7353(Texts.color(ok ? "&aPurchased." : CobbleGTS.CONFIG.messages.noMoney.replace("{prefix}", CobbleGTS.CONFIG.prefix)), false);
            // After a buy attempt the player goes to the main menu, not back to the market.
            main(sp);
        });
        gui.set(15, ButtonGui.icon("minecraft:red_wool", "&cCancel", List.of()), sp -> market(sp, 0));
        gui.open(p);
    }

    public static void claims(class_3222 p) {
        ButtonGui gui = new ButtonGui(CobbleGTS.CONFIG.gui.claimTitle, 6);
        gui.filler(CobbleGTS.CONFIG.gui.fillerItem);
        int[] claimSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // Only the first 28 claims fit in the grid.
        List<Claim> claims = CobbleGTS.LISTINGS.claims(p.method_5667());
        for (int i = 0; i < Math.min(claimSlots.length, claims.size()); i++) {
            Claim c = claims.get(i);
            // Money and item claims have their own icons, and any other type is drawn as a Pokémon
            // sprite.
            if (c.type == ListingType.MONEY) {
                gui.set(claimSlots[i], ButtonGui.icon("minecraft:emerald", "&a$" + c.amount, List.of("&7" + c.displayName, "", "&eClick to claim")), sp -> {
                    // After each claim the box is rebuilt by calling claims again, which reads the
                    // player's claim list anew.
                    CobbleGTS.LISTINGS.claim(sp, c);
                    claims(sp);
                });
            } else if (c.type == ListingType.ITEM) {
                gui.set(claimSlots[i], ItemCodec.claimIcon(c.dataJson, c.displayName), sp -> {
                    CobbleGTS.LISTINGS.claim(sp, c);
                    claims(sp);
                });
            } else {
                // Pokémon claims reuse the listing sprite with the viewing player's name as seller
                // and a price of 0.
                gui.set(claimSlots[i], PokemonCodec.listingSprite(c.dataJson, p.method_5477().getString(), 0L), sp -> {
                    CobbleGTS.LISTINGS.claim(sp, c);
                    claims(sp);
                });
            }
        }
        // Slot 49 is the middle of the bottom row, the same place as the market's Back button.
        gui.set(49, ButtonGui.icon("minecraft:barrier", "&cBack", List.of()), GtsMenus::main);
        gui.open(p);
    }
}
