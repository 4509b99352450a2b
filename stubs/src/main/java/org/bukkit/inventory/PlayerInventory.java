// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Never null: an empty hand gives an AIR stack. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
