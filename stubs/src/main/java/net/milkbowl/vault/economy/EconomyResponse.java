// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: only what LandWard calls.
package net.milkbowl.vault.economy;

/** The outcome of one economy transaction. */
public class EconomyResponse {
    /** Whether a transaction went through. */
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
