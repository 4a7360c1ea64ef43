/*
 * Declares five fixed listing states; declaration order sets each constant's ordinal.
 */
package me.zalvevan.cobblegts.listing;

public enum ListingStatus{ACTIVE,BUYING,SOLD,EXPIRED,REMOVED;}
