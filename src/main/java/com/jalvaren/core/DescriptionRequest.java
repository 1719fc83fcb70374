/*
 * A request for tooltip descriptions: the item ids of a screen's slots, in slot order, and the
 * screen's title.
 */
package com.jalvaren.core;

/** Items and title of the screen that descriptions were asked for. */
public record DescriptionRequest(String[] itemIds, String title) {
}
