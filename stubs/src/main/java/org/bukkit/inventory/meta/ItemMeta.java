// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.inventory.meta;

import java.util.Objects;

import net.kyori.adventure.text.Component;

public class ItemMeta implements Cloneable {
    /**
     * The custom name is the only meta held here, while Paper's item meta holds far more.
     */
    private Component customName;

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(customName, meta.customName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(customName);
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
