package xyz.lanlevio.identity.domain;

import java.util.Arrays;
import java.util.Optional;

/**
 * Payment methods a merchant can accept, with the codes stored in merchant profiles.
 */
public enum PaymentMethod {
    /**
     * Codes are what profiles store. Display names may change, but changing a code makes profiles
     * stored with the old code lose that method, since fromCode no longer finds it.
     */
    LIGHTNING("lightning", "Lightning"),
    ECASH("ecash", "Ecash"),
    CREDIT_CARD("credit_card", "Credit Card"),
    CASH("cash", "Cash"),
    MOBILE_MONEY("mobile_money", "Mobile Money"),
    BANK_TRANSFER("bank_transfer", "Bank Transfer"),
    BITCOIN_ONCHAIN("bitcoin_onchain", "Bitcoin On-chain"),
    VOUCHER("voucher", "Voucher");

    private final String code;
    private final String displayName;

    PaymentMethod(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /**
     * Returns the code stored in merchant profiles.
     *
     * @return the code, e.g. "credit_card"
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the name shown to users.
     *
     * @return the display name, e.g. "Credit Card"
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Finds the payment method with a code.
     *
     * @param code the code
     * @return the payment method, or empty for an unknown code
     */
    public static Optional<PaymentMethod> fromCode(String code) {
        // A null or unknown code gives empty, never an exception.
        return Arrays.stream(values()).filter(method -> method.code.equals(code)).findFirst();
    }
}
