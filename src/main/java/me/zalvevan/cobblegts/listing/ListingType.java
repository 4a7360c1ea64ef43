/*
 * Declares three listing kinds; declaration order sets each constant's ordinal value.
 */
package me.zalvevan.cobblegts.listing;

public enum ListingType{POKEMON,ITEM,MONEY;}
