// Stand-in Paper server (stubs/, not part of the plugin): runs FeaberTeleport here.
package jp.caltetec.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.entity.Player;

/**
 * An online player. Each join makes a new one; the inventory carries over from the last session.
 */
public final class StandinPlayer extends StandinEntity implements Player {
    private final String name;
    private final boolean op;
    private final StandinInventory inventory;
    private final List<String> received = new ArrayList<>();
    private boolean online = true;
    private InventoryView openView;
    private String lastClick;

    StandinPlayer(StandinServer server, String name, UUID id, boolean op, Location location,
            StandinInventory inventory) {
        super(server, id, location);
        this.name = name;
        this.op = op;
        this.inventory = inventory == null
                ? new StandinInventory(StandinInventory.PLAYER_SLOTS, null, Component.text(name))
                : inventory;
    }

    /**
     * Renders chat as plain text. Each run of text that a click command covers (its own or one it
     * inherits) is followed by "<click: /command>".
     */
    static String plain(Component component, List<String> clicks) {
        List<String[]> runs = new ArrayList<>();
        collect(component, null, runs);
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < runs.size(); index++) {
            String click = runs.get(index)[1];
            StringBuilder run = new StringBuilder(runs.get(index)[0]);
            while (index + 1 < runs.size() && Objects.equals(runs.get(index + 1)[1], click)) {
                run.append(runs.get(++index)[0]);
            }
            if (click == null) {
                text.append(run);
            } else {
                String trimmed = run.toString().stripTrailing();
                text.append(trimmed).append(" <click: ").append(click).append(">")
                        .append(run.substring(trimmed.length()));
                clicks.add(click);
            }
        }
        return text.toString();
    }

    private static void collect(Component component, String inherited, List<String[]> runs) {
        ClickEvent click = component.clickEvent();
        String command = click != null && click.action() == ClickEvent.Action.RUN_COMMAND ? click.value() : inherited;
        if (component instanceof TextComponent textComponent) {
            runs.add(new String[] {textComponent.content(), command});
        } else if (component instanceof TranslatableComponent translatable) {
            runs.add(new String[] {translatable.key(), command});
        }
        for (Component child : component.children()) {
            collect(child, command, runs);
        }
    }

    /** Every chat line this player was sent, as plain text. */
    public List<String> received() {
        return received;
    }

    /** The command of the last clickable text this player was sent, or null. */
    public String lastClick() {
        return lastClick;
    }

    void goOffline() {
        // Dropping the view on quit fires no InventoryCloseEvent, though Bukkit fires one when a
        // player leaves with an inventory open.
        online = false;
        openView = null;
    }

    StandinInventory storage() {
        return inventory;
    }

    /** Fires PlayerMoveEvent, then moves unless a listener cancelled it. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        server.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        location = event.getTo().clone();
        return true;
    }

    /**
     * Fires InventoryClickEvent for a raw slot of the open view. Unless cancelled, the clicked stack
     * moves to the other inventory, as a shift-click does. False when cancelled or nothing is open.
     */
    public boolean click(int rawSlot) {
        if (openView == null) {
            server.print("* " + name + " has no inventory open");
            return false;
        }
        InventoryView view = openView;
        if (server.callEvent(new InventoryClickEvent(view, rawSlot)).isCancelled()) {
            server.print("* " + name + "'s click on slot " + rawSlot + " was cancelled");
            return false;
        }
        Inventory top = view.getTopInventory();
        boolean inTop = rawSlot < top.getSize();
        Inventory from = inTop ? top : view.getBottomInventory();
        ItemStack item = from.getItem(inTop ? rawSlot : rawSlot - top.getSize());
        if (item != null) {
            from.setItem(inTop ? rawSlot : rawSlot - top.getSize(), null);
            (inTop ? view.getBottomInventory() : top).addItem(item);
            server.print("* " + name + " moved " + item);
        }
        return true;
    }

    /** Fires InventoryDragEvent on the open view; false when cancelled or nothing is open. */
    public boolean drag() {
        return openView != null && !server.callEvent(new InventoryDragEvent(openView)).isCancelled();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public void sendMessage(Component message) {
        List<String> clicks = new ArrayList<>();
        String text = plain(message, clicks);
        received.add(text);
        if (!clicks.isEmpty()) {
            lastClick = clicks.getLast();
        }
        server.print("[" + name + "] " + text);
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Nothing is played to anyone here; the sound is only printed.
        server.print("* " + name + " hears " + sound);
    }

    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        server.callEvent(event);
        if (event.isCancelled()) {
            server.print("* " + name + "'s teleport was cancelled");
            return false;
        }
        location = event.getTo().clone();
        server.print("* " + name + " teleported to " + location);
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void openInventory(Inventory top) {
        // Opening replaces any open view without an InventoryCloseEvent and fires no
        // InventoryOpenEvent, whereas Bukkit fires both, and a listener can cancel the open there.
        openView = new InventoryView(top, inventory, this);
        String title = top instanceof StandinInventory standin ? plain(standin.title(), new ArrayList<>()) : "";
        server.print("* " + name + " opened \"" + title + "\": "
                + (top instanceof StandinInventory standin ? standin.describe() : ""));
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent fires here, unlike Bukkit, where closing an open inventory fires
        // one.
        if (openView != null) {
            openView = null;
            server.print("* " + name + " closed the inventory");
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
