package unnamed;

import billing.BillingDialog;

/**
 * The SMS purchase state (command 67). Bought items are bits of itemIds, kept for as long as
 * instance lives.
 */
public final class GlobalState {
    public static GlobalState instance;

    /**
     * HomeScreen clears it before Midlet.reset(); nothing in the game reads it.
     */
    public static Object savedState;

    public boolean active;

    public BillingDialog billingDialog = new BillingDialog();

    /**
     * 32 bytes hold 256 item bits.
     */
    public byte[] itemIds = new byte[32];

    public int currentItem;

    public String priceCode;

    public String description;

    /**
     * -1 means no limit; otherwise the billing service is told once purchaseCount reaches it.
     */
    public int threshold = -1;

    public int purchaseCount;

    public boolean billingStarted;

    /**
     * Reads the JAD property SMS-Billing-Code<item>: "priceCode,threshold,description", e.g.
     * "5,-1,text". The description comes last, so it may hold commas.
     */
    public final void setMessage(String message) {
        // A message with fewer than two commas makes substring throw, because indexOf returns -1.
        int first = message.indexOf(',');
        int second = message.indexOf(',', first + 1);
        priceCode = message.substring(0, first);
        // A threshold that is not a whole number throws NumberFormatException.
        threshold = Integer.parseInt(message.substring(first + 1, second));
        description = message.substring(second + 1);
    }

    /**
     * Called with true once a purchase is paid and its bit set. Nothing reads a result back, so
     * nothing more is kept than that bit.
     */
    public final void setResult(boolean paid) {
    }
}
