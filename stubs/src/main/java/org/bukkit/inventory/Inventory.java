// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();

    /** Copies of the storage slots; empty slots are null. */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    /** Fills like stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
