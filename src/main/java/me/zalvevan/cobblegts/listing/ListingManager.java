/*
 * Runs the market's lifecycle: creating item and Pokémon listings, buying, seller cancellation,
 * staff removal, expiry and claim redemption. Each state change is written through the Database,
 * logged, and mirrored with DISCORD.postOrUpdate. A purchase reserves the listing in the database
 * before any money moves. If a later step throws, it undoes each step already done. Goods that
 * leave the market without a sale go back to the seller as a Claim with amount 0, which claim()
 * later delivers and deletes.
 */
package me.zalvevan.cobblegts.listing;

import java.util.List;
import java.util.UUID;

import me.zalvevan.cobblegts.CobbleGTS;
import me.zalvevan.cobblegts.db.Database;
import me.zalvevan.cobblegts.pokemon.PokemonCodec;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class ListingManager {
    private final Database db; public ListingManager(Database db){this.db=db;}
    public Listing createItemListing(class_3222 seller, class_1799 stack, long price){
        // Expiry is hours times 3,600,000 ms. With expireAfterHours = 48, expiresAt = now +
        // 172,800,000. The long literal keeps the product in long arithmetic.
        long now=System.currentTimeMillis(); Listing l=new Listing(); l.seller=seller.method_5667(); l.sellerName=seller.method_5477().getString(); l.type=ListingType.ITEM; l.price=price; l.createdAt=now; l.expiresAt=now+CobbleGTS.CONFIG.listings.expireAfterHours*3600000L; l.status=ListingStatus.ACTIVE; l.displayName=stack.method_7964().getString()+" x"+stack.method_7947(); l.dataJson=ItemCodec.encode(stack);
        // l is replaced by the object insertListing returns, and that object is what gets logged,
        // posted to Discord and handed back.
        l=db.insertListing(l); db.log(seller.method_5667(),"LISTED",l.displayName+" for "+price); CobbleGTS.DISCORD.postOrUpdate(l,"ACTIVE"); return l;
    }

    /**
     * Same flow as createItemListing, except the display name and data JSON come ready-made from
     * the PokemonView instead of ItemCodec.
     */
    public Listing createPokemonListing(class_3222 seller, PokemonCodec.PokemonView pokemon, long price){
        long now=System.currentTimeMillis(); Listing l=new Listing(); l.seller=seller.method_5667(); l.sellerName=seller.method_5477().getString(); l.type=ListingType.POKEMON; l.price=price; l.createdAt=now; l.expiresAt=now+CobbleGTS.CONFIG.listings.expireAfterHours*3600000L; l.status=ListingStatus.ACTIVE; l.displayName=pokemon.display; l.dataJson=pokemon.dataJson;
        l=db.insertListing(l); db.log(seller.method_5667(),"LISTED",l.displayName+" for "+price); CobbleGTS.DISCORD.postOrUpdate(l,"ACTIVE"); return l;
    }

    /**
     * Fixed pages of 28. Page 0 reads rows 0–27, and page 2 starts at offset 56.
     */
    public List<Listing> active(int page){ return db.activeListings(page*28,28); }
    /**
     * Returns false without touching anything for a listing that isn't ACTIVE or belongs to the
     * buyer. After reserving, it either completes every step or rolls back.
     */
    public boolean buy(class_3222 buyer, Listing l){
        if(!l.active())return false;
        if(l.seller.equals(buyer.method_5667()))return false;
        // The reservation is the database-side guard. If it fails, someone else reserved or
        // finished this listing first, and the in-memory status may be stale.
        if(!db.reserveListingForPurchase(l.id)) {
            buyer.method_7353(class_2561.method_43470("This listing has already been bought or is no longer available."),false);
            return false;
        }
        // These flags record which money steps actually happened, so the catch block reverses only
        // those.
        l.status=ListingStatus.BUYING; boolean withdrawn=false, sellerPaid=false; Claim money=null;
        try {
            // On a failed balance check or withdrawal, the reservation is released and the status
            // restored to ACTIVE so others can still buy.
            if(!CobbleGTS.ECONOMY.has(buyer,l.price)) { db.releasePurchaseReservation(l.id); l.status=ListingStatus.ACTIVE; return false; }
            if(!CobbleGTS.ECONOMY.withdraw(buyer,l.price)) { db.releasePurchaseReservation(l.id); l.status=ListingStatus.ACTIVE; return false; }
            withdrawn=true;
            // Proceeds either become a MONEY claim for the seller or are deposited directly. A
            // failed direct deposit throws so the buyer's withdrawal is refunded below.
            if(CobbleGTS.CONFIG.listings.sellerMoneyGoesToClaimBox) {
                money=new Claim(); money.player=l.seller; money.type=ListingType.MONEY; money.displayName="Sold "+l.displayName; money.amount=l.price; money.dataJson="{}"; money.createdAt=System.currentTimeMillis(); db.addClaim(money);
            } else if(!(sellerPaid=CobbleGTS.ECONOMY.deposit(buyer.method_5682(), l.seller, l.sellerName, l.price))) throw new IllegalStateException("Could not pay "+l.price+" to seller "+l.sellerName);
            // Delivery runs before markListingSold, so an exception while handing over goods
            // triggers the rollback and the listing never reaches SOLD.
            deliver(buyer,l); l.status=ListingStatus.SOLD; db.markListingSold(l.id,l.discordMessageId); db.log(buyer.method_5667(),"PURCHASED",l.displayName+" for "+l.price); CobbleGTS.DISCORD.postOrUpdate(l,"SOLD by "+buyer.method_5477().getString()); return true;
        } catch(Exception e){ CobbleGTS.LOGGER.error("Purchase failed after reserving listing "+l.id,e);
            // Undo in reverse order: delete the seller's money claim, take back a direct seller
            // payment, then refund the buyer.
            if(money!=null) db.deleteClaim(money.id); if(sellerPaid) CobbleGTS.ECONOMY.withdraw(buyer.method_5682(), l.sellerName, l.price); if(withdrawn) CobbleGTS.ECONOMY.deposit(buyer.method_5682(), buyer.method_5667(), buyer.method_5477().getString(), l.price);
            db.releasePurchaseReservation(l.id); l.status=ListingStatus.ACTIVE; return false; }
    }
    /**
     * Allowed only when the config permits it, the listing is ACTIVE and the player is its seller.
     * The goods become a claim for the seller with amount 0.
     */
    public boolean cancelOwnListing(class_3222 player, Listing l){ if(!CobbleGTS.CONFIG.listings.allowSellerCancelListing)return false; if(!l.active())return false; if(!l.seller.equals(player.method_5667()))return false; l.status=ListingStatus.REMOVED; db.updateListing(l); Claim c=new Claim(); c.player=l.seller; c.type=l.type; c.displayName=l.displayName; c.dataJson=l.dataJson; c.amount=0; c.createdAt=System.currentTimeMillis(); db.addClaim(c); db.log(player.method_5667(),"CANCELLED",l.displayName); CobbleGTS.DISCORD.postOrUpdate(l,"REMOVED by seller"); return true; }
    /**
     * Staff variant with no ownership or config check. reason is written as the log action, and
     * the log text names the seller.
     */
    public boolean removeListingToClaim(class_3222 actor, Listing l, String reason){ if(!l.active())return false; l.status=ListingStatus.REMOVED; db.updateListing(l); Claim c=new Claim(); c.player=l.seller; c.type=l.type; c.displayName=l.displayName; c.dataJson=l.dataJson; c.amount=0; c.createdAt=System.currentTimeMillis(); db.addClaim(c); db.log(actor.method_5667(),reason,l.displayName+" from "+l.sellerName); CobbleGTS.DISCORD.postOrUpdate(l,"REMOVED"); return true; }
    /**
     * Only ITEM and POKEMON have anything to hand over. Any other type delivers nothing.
     */
    private void deliver(class_3222 buyer, Listing l){ if(l.type==ListingType.ITEM) buyer.method_31548().method_7398(ItemCodec.decode(l.dataJson)); else if(l.type==ListingType.POKEMON) PokemonCodec.give(buyer,l.dataJson); }
    /**
     * Each listing expiredDue returns becomes EXPIRED and its goods are queued as a claim for the
     * seller. All of them share the same now timestamp.
     */
    public void expireOldListings(MinecraftServer server){ long now=System.currentTimeMillis(); for(Listing l:db.expiredDue(now)){ l.status=ListingStatus.EXPIRED; db.updateListing(l); Claim c=new Claim(); c.player=l.seller; c.type=l.type; c.displayName=l.displayName; c.dataJson=l.dataJson; c.amount=0; c.createdAt=now; db.addClaim(c); db.log(l.seller,"EXPIRED",l.displayName); CobbleGTS.DISCORD.postOrUpdate(l,"EXPIRED"); } }
    /**
     * The claim row is deleted only after delivery reports success. Items always count as
     * delivered, while money and Pokémon depend on the deposit or give result. On failure the
     * claim stays, so it can be retried.
     */
    public void claim(class_3222 player, Claim c){ boolean claimed=false; if(c.type==ListingType.MONEY){ claimed=CobbleGTS.ECONOMY.deposit(player.method_5682(), player.method_5667(), player.method_5477().getString(), c.amount);} else if(c.type==ListingType.ITEM){ player.method_31548().method_7398(ItemCodec.decode(c.dataJson)); claimed=true;} else if(c.type==ListingType.POKEMON){ claimed=PokemonCodec.give(player,c.dataJson);} if(claimed){db.deleteClaim(c.id); db.log(player.method_5667(),"CLAIMED",c.displayName);} else player.method_7353(class_2561.method_43470("Could not claim this reward. Check the server console."),false); }
    public List<Claim> claims(UUID player){return db.claims(player);}
}
