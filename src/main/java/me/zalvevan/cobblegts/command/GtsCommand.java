/*
 * Defines the chat commands for trading and money: /gts (with reload, price and sellhand),
 * balance/bal, pay and baltop/balancetop. Each command tree is gated by Perms checks on the
 * command source, and the handlers read the shared CONFIG, ECONOMY and LISTINGS fields on
 * CobbleGTS. Money commands go through ECONOMY: on failure they tell the player and return 0, and
 * on success they return 1. The sellhand command instead moves the held stack into a new listing
 * and announces it to every player.
 */
package me.zalvevan.cobblegts.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import me.zalvevan.cobblegts.CobbleGTS;
import me.zalvevan.cobblegts.config.GtsConfig;
import me.zalvevan.cobblegts.economy.CobbleDollarsEconomy;
import me.zalvevan.cobblegts.gui.GtsMenus;
import me.zalvevan.cobblegts.listing.Listing;
import me.zalvevan.cobblegts.util.Perms;
import me.zalvevan.cobblegts.util.Texts;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

public class GtsCommand {
    public static void register(CommandDispatcher<class_2168> d) {
        // The root requires USE, so every /gts subcommand needs it as well. Reload adds RELOAD on
        // top of that, while price and sellhand need nothing more.
        d.register(class_2170.method_9247("gts")
                .requires(src -> Perms.source(src, Perms.USE))
                .executes(ctx -> { GtsMenus.main(ctx.getSource().method_9207()); return 1; })
                .then(class_2170.method_9247("reload")
                        .requires(src -> Perms.source(src, Perms.RELOAD))
                        .executes(ctx -> {
                            // CONFIG is replaced first because the new economy and bot settings
                            // are read from it. DB and LISTINGS are left as they were.
                            CobbleGTS.CONFIG = GtsConfig.load();
                            CobbleGTS.ECONOMY = new CobbleDollarsEconomy(CobbleGTS.CONFIG.economy);
                            if (CobbleGTS.DISCORD == null) CobbleGTS.DISCORD = new me.zalvevan.cobblegts.discord.DiscordBot(CobbleGTS.CONFIG.discord);
                            else CobbleGTS.DISCORD.reload(CobbleGTS.CONFIG.discord);
                            ctx.getSource().method_9226(() -> Texts.color("&aCobbleGTS config reloaded. Discord bot state refreshed."), false);
                            return 1;
                        }))
                .then(class_2170.method_9247("price").then(class_2170.method_9244("amount", LongArgumentType.longArg(1)).executes(ctx -> {
                    GtsMenus.applyTypedPokemonPrice(ctx.getSource().method_9207(), LongArgumentType.getLong(ctx, "amount"));
                    return 1;
                })))
                .then(class_2170.method_9247("sellhand").then(class_2170.method_9244("price", LongArgumentType.longArg(1)).executes(ctx -> {
                    return GtsCommand.sellHand(ctx.getSource().method_9207(), LongArgumentType.getLong(ctx, "price"));
                }))));

        registerBalanceAlias(d, "balance");
        registerBalanceAlias(d, "bal");

        // The target is a single word argument, and its suggestions come from method_9262 on the
        // source.
        d.register(class_2170.method_9247("pay")
                .requires(src -> Perms.source(src, Perms.PAY))
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .suggests((ctx, b) -> class_2172.method_9265(ctx.getSource().method_9262(), b))
                        .then(class_2170.method_9244("amount", LongArgumentType.longArg(1))
                                .executes(ctx -> {
                                    class_3222 sender = ctx.getSource().method_9207();
                                    return pay(sender, StringArgumentType.getString(ctx, "player"), LongArgumentType.getLong(ctx, "amount"));
                                }))));

        registerBaltopAlias(d, "baltop");
        registerBaltopAlias(d, "balancetop");
    }

    private static void registerBalanceAlias(CommandDispatcher<class_2168> d, String name) {
        // Without an argument the viewer's own profile name is used. Naming another player needs
        // ADMIN as well as BALANCE.
        d.register(class_2170.method_9247(name)
                .requires(src -> Perms.source(src, Perms.BALANCE))
                .executes(ctx -> balance(ctx.getSource().method_9207(), ctx.getSource().method_9207().method_7334().getName()))
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .requires(src -> Perms.source(src, Perms.ADMIN))
                        .suggests((ctx, b) -> class_2172.method_9265(ctx.getSource().method_9262(), b))
                        .executes(ctx -> balance(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "player")))));
    }

    private static void registerBaltopAlias(CommandDispatcher<class_2168> d, String name) {
        d.register(class_2170.method_9247(name)
                .requires(src -> Perms.source(src, Perms.BALTOP))
                .executes(ctx -> baltop(ctx.getSource().method_9207())));
    }

    /**
     * A negative result from ECONOMY.balance marks a failed read, so a balance of 0 is still shown
     * as a real $0.
     */
    private static int balance(class_3222 viewer, String targetName) {
        long bal = CobbleGTS.ECONOMY.balance(viewer.method_5682(), targetName);
        if (bal < 0) {
            viewer.method_7353(Texts.color("&cCould not read CobbleDollars balance for &e" + targetName + "&c."), false);
            return 0;
        }
        viewer.method_7353(Texts.color("&a" + targetName + " balance: &e$" + bal), false);
        return 1;
    }

    private static int pay(class_3222 sender, String targetName, long amount) {
        String senderName = sender.method_7334().getName();
        // The names are compared ignoring case, so a sender named ABC paying abc is refused.
        if (senderName.equalsIgnoreCase(targetName)) {
            sender.method_7353(Texts.color("&cYou cannot pay yourself."), false);
            return 0;
        }
        // The balance is checked before anything is withdrawn. A failed read returns a negative
        // value, which is below any amount longArg(1) allows, so pay also stops here. Example:
        // with a balance of 50 and an amount of 80, the payment is refused and nothing is taken.
        long current = CobbleGTS.ECONOMY.balance(sender.method_5682(), senderName);
        if (current < amount) {
            sender.method_7353(Texts.color("&cYou do not have enough CobbleDollars."), false);
            return 0;
        }
        if (!CobbleGTS.ECONOMY.withdraw(sender.method_5682(), senderName, amount)) {
            sender.method_7353(Texts.color("&cPayment failed while taking your CobbleDollars."), false);
            return 0;
        }
        // The money has already left the sender at this point. So if the deposit fails, the same
        // amount is deposited back to the sender's own UUID and name before the error is shown.
        if (!CobbleGTS.ECONOMY.deposit(sender.method_5682(), UUID.randomUUID(), targetName, amount)) {
            CobbleGTS.ECONOMY.deposit(sender.method_5682(), sender.method_5667(), senderName, amount);
            sender.method_7353(Texts.color("&cPayment failed while giving CobbleDollars to that player. Your money was refunded."), false);
            return 0;
        }
        sender.method_7353(Texts.color("&aPaid &e$" + amount + " &ato &e" + targetName + "&a."), false);
        // The recipient is looked up by name and is told about the payment only if that lookup
        // returns a player.
        class_3222 target = sender.method_5682().method_3760().method_14566(targetName);
        if (target != null) {
            target.method_7353(Texts.color("&aYou received &e$" + amount + " &afrom &e" + senderName + "&a."), false);
        }
        return 1;
    }

    private static int baltop(class_3222 viewer) {
        if (!CobbleGTS.ECONOMY.showBaltop(viewer)) {
            viewer.method_7353(Texts.color("&cCould not load CobbleDollars baltop."), false);
            return 0;
        }
        return 1;
    }

    private static int sellHand(class_3222 p, long price) {
        // Both bounds are inclusive: with the defaults of 1 and 10,000,000, a price of 10,000,001
        // is refused. The price is checked before the hand is touched, so a bad price leaves the
        // stack in place.
        if (price < CobbleGTS.CONFIG.listings.minPrice || price > CobbleGTS.CONFIG.listings.maxPrice) {
            p.method_7353(Texts.color("&cInvalid price."), false);
            return 0;
        }
        class_1799 hand = p.method_6047();
        if (hand.method_7960()) {
            p.method_7353(Texts.color("&cHold the item stack you want to sell."), false);
            return 0;
        }
        int amount = hand.method_7947();
        // The copy takes the count read before the slot changes. Only after that is the slot set
        // to class_1799.field_8037 and method_7623 run on field_7498, all before
        // createItemListing, so the listing is built from the copy and not from the held stack.
        class_1799 copy = hand.method_7972();
        copy.method_7939(amount);
        p.method_6122(class_1268.field_5808, class_1799.field_8037);
        p.field_7498.method_7623();
        Listing listing = CobbleGTS.LISTINGS.createItemListing(p, copy, price);
        // Fills the four placeholders of the itemListed template from the config prefix, the
        // player's name, the listing's display name and the price. The result is then sent through
        // method_43514 on the server's method_3760 result.
        String msg = CobbleGTS.CONFIG.messages.itemListed
                .replace("{prefix}", CobbleGTS.CONFIG.prefix)
                .replace("{player}", p.method_5477().getString())
                .replace("{listing}", listing.displayName)
                .replace("{price}", String.valueOf(price));
        p.method_5682().method_3760().method_43514(Texts.color(msg), false);
        return 1;
    }
}
