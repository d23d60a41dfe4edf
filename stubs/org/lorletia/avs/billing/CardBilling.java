package org.lorletia.avs.billing;

/**
 * Stand-in for the card-billing service, which can't be reached here. It charges nothing and
 * answers declined, unless a test has called setPaying(true).
 */
public final class CardBilling {

    private static boolean paying;

    private CardBilling() {
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** Returns whether the charge of the given price to the card went through. */
    public static boolean charge(String cardNumber, String expiry, String cvc, String price) {
        return paying;
    }
}
