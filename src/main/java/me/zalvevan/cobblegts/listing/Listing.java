/*
 * Mutable record of one market listing: seller, price, timing, status and the serialized goods
 * being sold.
 */
package me.zalvevan.cobblegts.listing;

import java.util.UUID;

public class Listing {
    public long id; public UUID seller; public String sellerName; public ListingType type; public long price; public long createdAt; public long expiresAt; public ListingStatus status; public String displayName; public String dataJson; public String discordMessageId;
    /**
     * True only for ACTIVE, so a listing being bought, sold, expired or removed is unavailable.
     */
    public boolean active(){return status==ListingStatus.ACTIVE;}
}
