package unnamed;

import javax.microedition.rms.RecordStore;

import billing.BillingDialog;

/**
 * The SMS purchase state (command 67). Bought items are bits of itemIds; a paid result is kept in
 * the "sms_record" record store, so bought items stay bought when the game starts again.
 */
public final class GlobalState {
    public static GlobalState instance;

    /**
     * itemIds as last read from or written to the record store; null until read.
     */
    public static byte[] savedState;

    public boolean active;

    public BillingDialog billingDialog = new BillingDialog();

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

    public GlobalState() {
        if (savedState == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("sms_record", false);
                savedState = store.getRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (savedState != null) {
            System.arraycopy(savedState, 0, itemIds, 0, savedState.length);
        }
    }

    /**
     * Reads the JAD property SMS-Billing-Code<item>: "priceCode,threshold,description", e.g.
     * "5,-1,text". The description comes last, so it may hold commas.
     */
    public final void setMessage(String message) {
        int first = message.indexOf(',');
        int second = message.indexOf(',', first + 1);
        priceCode = message.substring(0, first);
        threshold = Integer.parseInt(message.substring(first + 1, second));
        description = message.substring(second + 1);
    }

    /**
     * Called with true once a purchase is paid and its bit set; the bought items are then stored.
     */
    public final void setResult(boolean paid) {
        if (!paid) {
            return;
        }
        savedState = new byte[itemIds.length];
        System.arraycopy(itemIds, 0, savedState, 0, itemIds.length);
        try {
            RecordStore store = RecordStore.openRecordStore("sms_record", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(savedState, 0, savedState.length);
            } else {
                store.setRecord(1, savedState, 0, savedState.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
