package dev.rentavan.customworkstations.menu;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Result of moving part or all of one item stack into another item stack.
 *
 * @param source  replacement source stack, or {@code null} when fully emptied
 * @param target  replacement target stack
 * @param amount  number of items moved; always positive
 */
public record StackMove(ItemStack source, ItemStack target, int amount) {

    public StackMove {
        source = copy(source);
        target = copy(target);
        if (amount < 1) {
            throw new IllegalArgumentException("amount must be positive");
        }
    }

    /**
     * Move items into a possibly empty target slot.
     */
    public static Optional<StackMove> into(ItemStack source, ItemStack target) {
        if (empty(source)) {
            return Optional.empty();
        }

        boolean targetEmpty = empty(target);
        int targetAmount = targetEmpty ? 0 : target.getAmount();
        int targetMax = targetEmpty ? source.getMaxStackSize() : target.getMaxStackSize();
        boolean compatible = targetEmpty || target.isSimilar(source);

        Optional<TransferPlan> plan = TransferPlan.into(
                source.getAmount(),
                targetAmount,
                targetMax,
                compatible);
        if (plan.isEmpty()) {
            return Optional.empty();
        }

        TransferPlan moved = plan.orElseThrow();
        ItemStack sourceAfter = null;
        if (moved.sourceAmount() > 0) {
            sourceAfter = source.clone();
            sourceAfter.setAmount(moved.sourceAmount());
        }

        ItemStack targetAfter = targetEmpty ? source.clone() : target.clone();
        targetAfter.setAmount(moved.targetAmount());
        return Optional.of(new StackMove(sourceAfter, targetAfter, moved.movedAmount()));
    }

    @Override
    public ItemStack source() {
        return copy(source);
    }

    @Override
    public ItemStack target() {
        return copy(target);
    }

    private static ItemStack copy(ItemStack item) {
        return item == null ? null : item.clone();
    }

    private static boolean empty(ItemStack item) {
        if (item == null || item.getAmount() <= 0) {
            return true;
        }
        Material type = item.getType();
        return type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR;
    }
}
