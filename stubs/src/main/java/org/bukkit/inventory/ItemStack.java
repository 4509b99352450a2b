// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final String FORMAT = "standin-item-1";
    private static final LegacyComponentSerializer NAMES = LegacyComponentSerializer.legacySection();

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy; changes reach the stack only through setItemMeta. */
    public ItemMeta getItemMeta() {
        // An AIR stack also gets a fresh meta here, where Paper returns null for AIR.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        // Meta without a custom name is stored as null, and the call always returns true. Paper
        // keeps all meta and returns false when the meta cannot be applied.
        meta = newMeta == null || !newMeta.hasCustomName() ? null : newMeta.clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && getItemMeta().equals(other.getItemMeta());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Only deserializeBytes below can read this layout. Paper writes NBT data that carries
            // a data version.
            out.writeUTF(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(meta == null ? "" : NAMES.serialize(meta.customName()));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("no item data");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (!FORMAT.equals(in.readUTF())) {
                throw new IllegalArgumentException("unknown item data format");
            }
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            String name = in.readUTF();
            if (!name.isEmpty()) {
                ItemMeta itemMeta = new ItemMeta();
                itemMeta.customName(NAMES.deserialize(name));
                item.setItemMeta(itemMeta);
            }
            return item;
        } catch (IOException exception) {
            throw new IllegalArgumentException("unreadable item data", exception);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(meta.customName()) + "\"");
    }
}
