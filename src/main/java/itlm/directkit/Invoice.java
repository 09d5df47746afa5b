package itlm.directkit;

import java.util.Vector;

/**
 * An invoice (debit request, DD) being made up for an authorised payment, kept under its invoice
 * id (the ddRef) from newInvoice until it is settled or expires.
 */
public class Invoice {

    private String storeId;
    private String daReqRef;
    private String invoiceNumber;
    private String deliveryAddress1;
    private String deliveryAddress2;
    private String deliveryPostalCode;
    private String deliveryTown;
    private String deliveryCountryCode;
    private String ddRef = null;
    /** The itlm.invoice.InvoiceItem lines, in the order they were added. */
    private Vector items = new Vector();
    /** Length of the item list as DirectLCA stores it, counted by addInvoiceItem. */
    private int itemsSize = 0;
    private String errorCode = null;
    private String invoiceSource = null;

    /**
     * @param daReqRef reference of the payment authorisation this invoice settles
     * The delivery address is null when the invoice has none.
     */
    public Invoice(String storeId, String daReqRef, String invoiceNumber, String address1, String address2,
            String postalCode, String town, String countryCode) {
        // Every value is kept as passed, nulls included, and none is checked.
        this.storeId = storeId;
        this.daReqRef = daReqRef;
        this.invoiceNumber = invoiceNumber;
        this.deliveryAddress1 = address1;
        this.deliveryAddress2 = address2;
        this.deliveryPostalCode = postalCode;
        this.deliveryTown = town;
        this.deliveryCountryCode = countryCode;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getGlobalRef() {
        // This returns the same value as getStoreId.
        return storeId;
    }

    public String getDaReqRef() {
        return daReqRef;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /** The invoice id given by newInvoice is the ddRef. */
    public void setInvoiceId(String invoiceId) {
        // This writes the same field as setDdRef, so whichever of the two runs last wins.
        this.ddRef = invoiceId;
    }

    public String getDdRef() {
        return ddRef;
    }

    public void setDdRef(String ddRef) {
        this.ddRef = ddRef;
    }

    public String getDeliveryAddress1() {
        return deliveryAddress1;
    }

    public String getDeliveryAddress2() {
        return deliveryAddress2;
    }

    public String getDeliveryPostalCode() {
        return deliveryPostalCode;
    }

    public String getDeliveryTown() {
        return deliveryTown;
    }

    public String getDeliveryCountryCode() {
        return deliveryCountryCode;
    }

    public Vector getItems() {
        // This is the list itself, not a copy. Adding to it changes this invoice but not
        // itemsSize.
        return items;
    }

    public int getItemsSize() {
        return itemsSize;
    }

    public void setItemsSize(int itemsSize) {
        // Nothing here keeps this count equal to items.size(). Callers keep the two in step.
        this.itemsSize = itemsSize;
    }

    /** Error code of the ddDone answer as it came, null or "0" on success. */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /** Who settles the invoice: "InvoiceTestKit" for the demo store. */
    public void setInvoiceSource(String invoiceSource) {
        this.invoiceSource = invoiceSource;
    }
}
