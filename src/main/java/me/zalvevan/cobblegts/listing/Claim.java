/*
 * Mutable record of money, an item or a Pokémon held for a player to collect.
 */
package me.zalvevan.cobblegts.listing;

import java.util.UUID;

public class Claim {
    public long id; public UUID player; public ListingType type; public String displayName; public String dataJson; public long amount; public long createdAt;
}
