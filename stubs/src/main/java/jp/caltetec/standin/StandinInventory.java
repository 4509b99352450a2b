// Stand-in Paper server (stubs/, not part of the plugin): runs FeaberTeleport here.
package jp.caltetec.standin;

import java.util.HashMap;
import java.util.StringJoiner;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A chest-like inventory, or a player's 36 storage slots with slot 0 as the main hand.
 */
public final class StandinInventory implements PlayerInventory {
    /**
     * A player inventory here holds only the 36 storage slots, so getSize gives 36, while Bukkit's
     * player inventory also counts the armor and off-hand slots and reports 41.
     */
    static final int PLAYER_SLOTS = 36;

    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;

    StandinInventory(int size, InventoryHolder holder, Component title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int index = 0; index < slots.length; index++) {
            copy[index] = slots[index] == null ? null : slots[index].clone();
        }
        return copy;
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("too many items: " + items.length);
        }
        for (int index = 0; index < slots.length; index++) {
            setItem(index, index < items.length ? items[index] : null);
        }
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int argument = 0; argument < items.length; argument++) {
            ItemStack item = items[argument];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                if (slots[index] != null && slots[index].isSimilar(item) && slots[index].getAmount() < max) {
                    int moved = Math.min(remaining, max - slots[index].getAmount());
                    slots[index].setAmount(slots[index].getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                if (slots[index] == null) {
                    int moved = Math.min(remaining, max);
                    slots[index] = item.clone();
                    slots[index].setAmount(moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(argument, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // The main hand is always slot 0 here, while in Bukkit it is the selected hotbar slot,
        // which may be any of 0 to 8.
        return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0].clone();
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    /** The filled slots, as "slot=ITEM xN". */
    String describe() {
        StringJoiner joiner = new StringJoiner(", ");
        for (int index = 0; index < slots.length; index++) {
            if (slots[index] != null) {
                joiner.add(index + "=" + slots[index]);
            }
        }
        return joiner.length() == 0 ? "(empty)" : joiner.toString();
    }
}
