// Stand-in Paper server (stubs/, not part of the plugin): runs FeaberTeleport here.
package jp.caltetec.standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/**
 * The in-memory economy plugin: a balance per player, 0 at first.
 */
public final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public void setBalance(UUID playerId, double amount) {
        balances.put(playerId, amount);
    }

    public double balance(UUID playerId) {
        return balances.getOrDefault(playerId, 0D);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId());
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double current = balance(player.getUniqueId());
        if (amount < 0D) {
            return new EconomyResponse(0D, current, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (current < amount) {
            return new EconomyResponse(0D, current, ResponseType.FAILURE, "Insufficient funds");
        }
        setBalance(player.getUniqueId(), current - amount);
        return new EconomyResponse(amount, current - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double current = balance(player.getUniqueId());
        if (amount < 0D) {
            return new EconomyResponse(0D, current, ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        setBalance(player.getUniqueId(), current + amount);
        return new EconomyResponse(amount, current + amount, ResponseType.SUCCESS, null);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "%,.2f", amount);
    }
}
