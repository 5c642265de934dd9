/*
 * Checked error for a requested item amount outside the range 1 to a maximum, keeping the item id,
 * requested amount and maximum for callers.
 */
package dev.rentavan.customworkstations.provider;

public final class ProviderItemAmountException extends ProviderItemException {

    private static final long serialVersionUID = 1L;

    private final String itemId;
    private final int requestedAmount;
    private final int maximumAmount;

    public ProviderItemAmountException(String itemId, int requestedAmount, int maximumAmount) {
        // For id "gem", amount 70 and maximum 64 the message reads: Amount 70 is outside the valid
        // stack range 1-64 for 'gem'.
        super(
                "Amount " + requestedAmount + " is outside the valid stack range 1-"
                        + maximumAmount + " for '" + itemId + "'"
        );
        this.itemId = itemId;
        this.requestedAmount = requestedAmount;
        this.maximumAmount = maximumAmount;
    }

    public String itemId() {
        return itemId;
    }

    public int requestedAmount() {
        return requestedAmount;
    }

    public int maximumAmount() {
        return maximumAmount;
    }
}
