/*
 * Event carrying the name of a selected navigation item, fixed at construction.
 */
package com.galmevex.ping4alerts.events;

public class NavItemSelectedEvent {
    private String itemName;

    public NavItemSelectedEvent(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }
}
