/*
 * Holds one line of a client invoice as a mutable bean: the constructor sets number, description,
 * unit price before VAT, quantity, type and VAT rate, while photo starts null, both reference
 * lists start empty and both add flags start false. Every field has a getter and a setter, and no
 * total or VAT amount is computed here.
 */
package itlm.demo;

import java.util.Vector;

/**
 * This class describes an item in the client invoice
 */
class InvoiceItem {
  private String itemNumber;
  private String itemDescription;
  /**
   * Price of one unit before VAT, kept apart from quantity; for example, 12.5 with quantity 3 is
   * stored as 12.5, not as 37.5.
   */
  private double oneItemNoVATPrice;
  private int quantity;
  private String itemType;
  private double vatRate;
  // photo of the item
  private String photo;

  // addDa tells whether dA references are added
  private boolean addDa = false;
  // refDaList holds the dA references
  private Vector refDaList = new Vector();

  // refDdList holds the dD references
  private Vector refDdList = new Vector();
  // addDd tells whether dD references are added
  private boolean addDd = false;

  /**
   * Constructor for Invoice Item
   */
  public InvoiceItem(String itemNumber,
                     String itemDescription,
                     double oneItemNoVATPrice,
                     int quantity,
                     String itemType,
                     double vatRate) {
    // Values are stored exactly as passed, with no check for null, sign or range, so a zero or
    // negative quantity is accepted.
    this.itemNumber = itemNumber;
    this.itemDescription = itemDescription;
    this.oneItemNoVATPrice = oneItemNoVATPrice;
    this.quantity = quantity;
    this.itemType = itemType;
    this.vatRate = vatRate;
  }

  // for Getters of private fields

  public String getItemDescription() {
    return itemDescription;
  }

  public String getItemNumber() {
    return itemNumber;
  }

  public String getItemType() {
    return itemType;
  }


  public double getOneItemNoVATPrice() {
    return oneItemNoVATPrice;
  }

  /**
   * Null until setPhoto is called, because the constructor does not set it.
   */
  public String getPhoto(){
  	return photo;
  }
  
  public int getQuantity() {
    return quantity;
  }

  /**
   * Returns the stored Vector itself, so elements the caller adds show up in this item's list.
   */
  public Vector getRefDaList() {
    return refDaList;
  }

  public Vector getRefDdList() {
    return refDdList;
  }

  public double getVatRate() {
    return vatRate;
  }

  public boolean isAddDa() {
    return addDa;
  }

  public boolean isAddDd() {
    return addDd;
  }

  // Setter of private fields

  public void setAddDa(boolean addDa) {
    this.addDa = addDa;
  }

  public void setAddDd(boolean addDd) {
    this.addDd = addDd;
  }

  public void setItemDescription(String itemDescription) {
    this.itemDescription = itemDescription;
  }

  public void setItemNumber(String itemNumber) {
    this.itemNumber = itemNumber;
  }

  public void setItemType(String itemType) {
    this.itemType = itemType;
  }

  public void setOneItemNoVATPrice(double oneItemNoVATPrice) {
    this.oneItemNoVATPrice = oneItemNoVATPrice;
  }


  public void setPhoto(String photo) {
    this.photo = photo;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  /**
   * Replaces the list reference, so passing null makes getRefDaList return null.
   */
  public void setRefDaList(Vector refDaList) {
    this.refDaList = refDaList;
  }

  public void setRefDdList(Vector refDdList) {
    this.refDdList = refDdList;
  }

  public void setVatRate(double vatRate) {
    this.vatRate = vatRate;
  }
}
