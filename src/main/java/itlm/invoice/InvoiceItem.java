/*
 * Holds one invoice line in public fields that the constructor fills once, each from the parameter
 * of the same name; no value is checked or computed here.
 */
package itlm.invoice;

/**
 * One line of an invoice, as addInvoiceItem checked it.
 */
public class InvoiceItem {

    public int itemNumber;
    public String itemDescription;
    public double noVatOneItemAmount;
    public int quantity;
    public double noVatAmount;
    public int itemType;
    public double vatRate;
    public double vatAmount;
    public String allocationCode;
    public String itemCode;

    /**
     * The totals are stored as given: noVatAmount is not derived from noVatOneItemAmount times
     * quantity, and vatAmount is not derived from vatRate.
     */
    public InvoiceItem(int itemNumber, String itemDescription, double noVatOneItemAmount, int quantity,
            double noVatAmount, int itemType, double vatRate, double vatAmount, String allocationCode, String itemCode) {
        this.itemNumber = itemNumber;
        this.itemDescription = itemDescription;
        this.noVatOneItemAmount = noVatOneItemAmount;
        this.quantity = quantity;
        this.noVatAmount = noVatAmount;
        this.itemType = itemType;
        this.vatRate = vatRate;
        this.vatAmount = vatAmount;
        this.allocationCode = allocationCode;
        this.itemCode = itemCode;
    }
}
