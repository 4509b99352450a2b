/*
 * Prices teleports and deliveries by distance and wraps the Vault economy for balance checks,
 * withdrawals, refunds and formatting. The constructor validates four config values and falls back
 * to fixed defaults with a warning when a value is not finite or is out of range. Every price is
 * max(minimum, ceil(distance / blocksPerUnit)). Amounts of zero or less count as free, and checks,
 * withdrawals and refunds on them succeed without calling the economy.
 */
package jp.caltetec.feaberteleport;

import java.text.DecimalFormat;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class EconomyManager {

    private final Economy economy;
    private final double minimumCost;
    private final double blocksPerCurrencyUnit;
    private final double deliveryMinimumCost;
    private final double deliveryBlocksPerCurrencyUnit;
    /**
     * Groups thousands and keeps at most two decimals, dropping trailing zeros: 1234.5 shows as
     * "1,234.5".
     */
    private final DecimalFormat amountFormat = new DecimalFormat("#,##0.##");

    public EconomyManager(FeaberTeleportPlugin plugin, Economy economy) {
        this.economy = economy;
        double configuredMinimum = plugin.getConfig().getDouble("teleport-minimum-cost", 100D);
        // NaN, infinity and negatives are rejected; a minimum of exactly zero is allowed.
        if (!Double.isFinite(configuredMinimum) || configuredMinimum < 0D) {
            plugin.getLogger().warning("teleport-minimum-cost が不正なため、最低料金を100にしました。");
            configuredMinimum = 100D;
        }

        double configuredBlocks = plugin.getConfig().getDouble("teleport-blocks-per-currency-unit", 100D);
        // Must be strictly positive because it is the divisor in calculateCostFromDistance.
        if (!Double.isFinite(configuredBlocks) || configuredBlocks <= 0D) {
            plugin.getLogger().warning("teleport-blocks-per-currency-unit が不正なため、100にしました。");
            configuredBlocks = 100D;
        }

        this.minimumCost = configuredMinimum;
        this.blocksPerCurrencyUnit = configuredBlocks;

        double configuredDeliveryMinimum = plugin.getConfig().getDouble("delivery-minimum-cost", 10D);
        if (!Double.isFinite(configuredDeliveryMinimum) || configuredDeliveryMinimum < 0D) {
            plugin.getLogger().warning("delivery-minimum-cost が不正なため、最低料金を10にしました。");
            configuredDeliveryMinimum = 10D;
        }

        double configuredDeliveryBlocks = plugin.getConfig().getDouble("delivery-blocks-per-currency-unit", 1000D);
        if (!Double.isFinite(configuredDeliveryBlocks) || configuredDeliveryBlocks <= 0D) {
            plugin.getLogger().warning("delivery-blocks-per-currency-unit が不正なため、1000にしました。");
            configuredDeliveryBlocks = 1000D;
        }

        this.deliveryMinimumCost = configuredDeliveryMinimum;
        this.deliveryBlocksPerCurrencyUnit = configuredDeliveryBlocks;
    }

    /**
     * Does not compare worlds, so a cross-world teleport is priced from raw coordinates as if both
     * points were in one world.
     */
    public double calculateCost(Location from, Location to) {
        return calculateDistanceCost(from, to, minimumCost, blocksPerCurrencyUnit);
    }

    public double calculateDeliveryCost(Location from, Location to) {
        // Uses straight-line distance when both points are in the same world or either world is
        // null.
        if (from.getWorld() == null || to.getWorld() == null
                || from.getWorld().getUID().equals(to.getWorld().getUID())) {
            return calculateDistanceCost(from, to, deliveryMinimumCost, deliveryBlocksPerCurrencyUnit);
        }

        // Across worlds, each point's distance from 0,0,0 is added: (300,0,400) to (0,0,1000)
        // gives 500 + 1000 = 1500 blocks, ceil(1500/1000) = 2, and the default minimum of 10 wins.
        double distance = distanceFromOrigin(from) + distanceFromOrigin(to);
        return calculateCostFromDistance(distance, deliveryMinimumCost, deliveryBlocksPerCurrencyUnit);
    }

    private double calculateDistanceCost(Location from, Location to, double minimum, double blocksPerUnit) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        return calculateCostFromDistance(distance, minimum, blocksPerUnit);
    }

    private double distanceFromOrigin(Location location) {
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        return Math.sqrt((x * x) + (y * y) + (z * z));
    }

    /**
     * With teleport defaults, 250 blocks gives ceil(2.5) = 3, so the minimum of 100 applies until
     * the distance passes 10,000 blocks.
     */
    private double calculateCostFromDistance(double distance, double minimum, double blocksPerUnit) {
        return Math.max(minimum, Math.ceil(distance / blocksPerUnit));
    }

    /**
     * A zero result happens only when the configured minimum is zero and the distance is zero.
     */
    public boolean isFree(double amount) {
        return amount <= 0D;
    }

    public boolean canAfford(Player player, double amount) {
        // Short-circuits, so free actions never query the economy provider.
        return isFree(amount) || economy.has(player, amount);
    }

    public PaymentResult withdraw(Player player, double amount) {
        if (isFree(amount)) {
            return new PaymentResult(true, "");
        }

        EconomyResponse response = economy.withdrawPlayer(player, amount);
        // A null errorMessage becomes an empty string, so callers can print it without a null
        // check.
        return new PaymentResult(response.transactionSuccess(), response.errorMessage == null ? "" : response.errorMessage);
    }

    public PaymentResult refund(Player player, double amount) {
        // The cast selects the OfflinePlayer overload; without it this method would call itself
        // forever.
        return refund((OfflinePlayer) player, amount);
    }

    public PaymentResult refund(OfflinePlayer player, double amount) {
        if (isFree(amount)) {
            return new PaymentResult(true, "");
        }

        EconomyResponse response = economy.depositPlayer(player, amount);
        return new PaymentResult(response.transactionSuccess(), response.errorMessage == null ? "" : response.errorMessage);
    }

    public String displayAmount(double amount) {
        return amountFormat.format(amount);
    }

    public String formattedBalance(Player player) {
        // Uses the economy provider's own currency format, unlike displayAmount's plain number
        // pattern.
        return economy.format(economy.getBalance(player));
    }

    /**
     * errorMessage is empty for free actions and when the provider gave no message.
     */
    public record PaymentResult(boolean successful, String errorMessage) {
    }
}
