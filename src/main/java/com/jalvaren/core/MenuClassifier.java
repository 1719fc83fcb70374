/*
 * Tells menus apart by their title, given without formatting codes.
 */
package com.jalvaren.core;

/** Classifies container menus by title. */
public final class MenuClassifier {

    private MenuClassifier() {
    }

    /** True for the auction-creation menus, "Create Auction" and "Create BIN Auction". */
    public static boolean isCreateAuction(String title) {
        return "Create Auction".equals(title) || "Create BIN Auction".equals(title);
    }
}
