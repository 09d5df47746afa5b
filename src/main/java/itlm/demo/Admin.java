/*
 * Merchant's admin servlet that lists every authorised order and invoices the items the merchant
 * ticks. The items are the shared Demo.invoiceItemList: doPost sets each item's addDd mark, and
 * invoice() reads it. invoice() then creates an invoice, adds the marked items and settles it. On
 * success it clears the marks, records the invoice id on each item and maps the id to its
 * authorisation in pendingInvoice. printPage reads that mapping, through isInvoiced, to show
 * invoiced items without a checkbox.
 */
package itlm.demo;

import itlm.directkit.DirectKit;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Merchant's admin page of the demo store: it lists the authorised orders
 * and invoices the items the merchant selects (newInvoice, addInvoiceItem, settleInvoice).
 */
public class Admin extends HttpServlet
{
    /** authorisation reference of each settled invoice, by invoice id */
    public static Hashtable pendingInvoice = new Hashtable();

    public void doGet( HttpServletRequest req, HttpServletResponse res )
        throws ServletException, IOException
    {
        // A GET only shows the page, with no message.
        printPage("", res);
    }

    /**
     * Invoice the items selected for the order "daId".
     */
    public void doPost( HttpServletRequest req, HttpServletResponse res )
        throws ServletException, IOException
    {
        String message = "";
        String daId = req.getParameter("daId");
        try
        {
            // mark the selected items of this order
            int itemCount = 0;
            for(int i=0; i<Demo.numberOfItem; i++)
            {
                String itemAdd = req.getParameter("itemDd"+i);
                // An item is marked only if it was ticked and belongs to this authorisation. Every
                // other item is unmarked, so marks left over from an earlier request cannot leak
                // into this invoice.
                if((itemAdd != null)&&(itemAdd.equals("true"))&&(Demo.invoiceItemList[i].getRefDaList().contains(daId)))
                {
                    Demo.invoiceItemList[i].setAddDd(true);
                    itemCount++;
                } else {
                    Demo.invoiceItemList[i].setAddDd(false);
                }
            }

            // When nothing was ticked, no invoice is created and the page shows no message.
            if(itemCount > 0)
            {
                message = invoice(daId);
            }
        }
        catch (Exception e)
        {
            Log.log(Log.ERROR, this+".doPost() : "+e.toString(), e);
            // Any failure from DirectKit ends up as the red message on the page rather than as an
            // error response.
            message = this+".doPost() : Exception : "+e.toString();
        }
        printPage(message, res);
    }

    /**
     * Invoice the marked items for the authorisation daId and settle the invoice.
     * Return the message to display.
     */
    public String invoice(String daId) throws Exception
    {
        String invoiceId = DirectKit.newInvoice(Constants.MERCHANT_STORE_ID, daId);

        double goodsNoVat = 0;
        double goodsVat = 0;
        for(int i=0; i<Demo.numberOfItem; i++)
        {
            InvoiceItem item = Demo.invoiceItemList[i];
            if(item.isAddDd())
            {
                // Each amount is rounded to cents before it is used again. For example, a unit
                // price of 10.004 becomes 10.0, three units give 30.0, and a VAT rate of 19.6
                // gives 30.0*19.6/100 = 5.88.
                double price = round(item.getOneItemNoVATPrice());
                double noVatAmount = round(price*item.getQuantity());
                double vatAmount = round(noVatAmount*item.getVatRate()/100.0);
                DirectKit.addInvoiceItem(Constants.MERCHANT_STORE_ID, invoiceId, i+1,
                                         item.getItemDescription(), price, item.getQuantity(),
                                         noVatAmount, item.getItemType(), item.getVatRate(), vatAmount);
                // The running totals are re-rounded after each addition, so they stay whole cents
                // despite double arithmetic.
                goodsNoVat = round(goodsNoVat+noVatAmount);
                goodsVat = round(goodsVat+vatAmount);
            }
        }

        // shipping is computed as for the authorised amount (see Demo.daRequest)
        double shippingNoVat = round((goodsNoVat+goodsVat)*Constants.SHIPPING_RATE/100.0);
        // Shipping VAT is taken on the rounded shipping amount, and shipping itself is a share of
        // the goods amount including VAT.
        double shippingVat = round(shippingNoVat*Constants.SHIPPING_VAT_RATE/100.0);
        double total = round(goodsNoVat+goodsVat+shippingNoVat+shippingVat);

        int code = DirectKit.settleInvoice(Constants.MERCHANT_STORE_ID, invoiceId,
                                           goodsNoVat, goodsVat, total,
                                           shippingNoVat, shippingVat, Constants.SHIPPING_VAT_RATE,
                                           Constants.SHIPPER_NAME);
        Log.log(Log.DEBUG, this+".invoice() : invoiceId="+invoiceId+" daId="+daId+" code="+code);
        // On a non-zero code the items keep their marks and get no invoice id, so they stay
        // invoiceable. The next doPost resets the marks.
        if(code != 0)
        {
            return "La facture "+invoiceId+" n'a pas abouti : code="+code+", "
                + DirectKit.getErrorDescription(Constants.MERCHANT_STORE_ID, daId, code);
        }

        // the invoiced items now carry the invoice id
        for(int i=0; i<Demo.numberOfItem; i++)
        {
            if(Demo.invoiceItemList[i].isAddDd())
            {
                // Clearing the mark here stops the item from joining the next invoice.
                Demo.invoiceItemList[i].getRefDdList().addElement(invoiceId);
                Demo.invoiceItemList[i].setAddDd(false);
            }
        }
        // isInvoiced only counts an invoice id found here, so an item counts as invoiced for one
        // authorisation only after a settlement code of 0.
        pendingInvoice.put(invoiceId, daId);
        return "Facture "+invoiceId+" r&eacute;gl&eacute;e : "+total+" EUR";
    }

    /** the amount rounded to cents */
    private static double round(double amount)
    {
        // Rounds half up to two decimals: 1.794 gives 179.4, then 179, then 1.79.
        return Math.round(amount*100.0)/100.0;
    }

    /** true when the item has been invoiced for the authorisation daId */
    private static boolean isInvoiced(InvoiceItem item, String daId)
    {
        Enumeration refDd = item.getRefDdList().elements();
        while (refDd.hasMoreElements())
        {
            // An item can belong to several authorisations. Invoice ids made for another
            // authorisation map to a different daId, so they do not count here.
            if(daId.equals(pendingInvoice.get(refDd.nextElement()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Print the authorised orders, each with a form to invoice its items.
     */
    public void printPage(String message, HttpServletResponse res) throws IOException
    {
        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");

        out.println("<HTML><HEAD><TITLE>DirectKit demo Store - Admin</TITLE></HEAD>");
        out.println(" <BODY>");
        out.println("<center><H3>Administration de la boutique de d&eacute;monstration</H3></center>");
        if(!message.equals(""))
        {
            out.println("<font color=#FF0000>"+message+"</font><hr>");
        }

        // One form is printed for each authorisation key. Each form posts back its own daId.
        Enumeration orders = Demo.pendingAuthorisation.keys();
        while (orders.hasMoreElements())
        {
            String daId = (String)orders.nextElement();
            out.println("<FORM method=POST action=\""+Constants.MERCHANT_ADMIN_NAME+"\">");
            out.println("Commande autoris&eacute;e "+daId);
            out.println("<INPUT TYPE=HIDDEN NAME=\"daId\" value=\""+daId+"\">");
            out.println("<TABLE border=0 cellPadding=1 cellSpacing=5 >");
            out.println("<TR><TD>Facturer</TD><TD>N&deg; article</TD><TD>Description article</TD>");
            out.println("<TD>Prix HT</TD><TD>quantit&eacute;</TD><TD>type de bien</TD><TD>TVA</TD></TR>");
            for(int i=0; i<Demo.numberOfItem; i++)
            {
                if(Demo.invoiceItemList[i].getRefDaList().contains(daId))
                {
                    if(isInvoiced(Demo.invoiceItemList[i], daId)) {
                        out.println("<TR><TD>factur&eacute;</TD>");
                    } else {
                        // The name itemDd plus the item's index, with the value "true", is exactly
                        // what doPost tests.
                        out.println("<TR><TD><INPUT TYPE=CHECKBOX NAME=\"itemDd"+i+"\" value=\"true\"></TD>");
                    }
                    Demo.printItemCells(Demo.invoiceItemList[i], out);
                    out.println("</TR>");
                }
            }
            out.println("</TABLE>");
            out.println("<input type=submit name=\""+Constants.INVOICE_REQUEST_NAME+"\" value=\"Facturer\">");
            out.println("</FORM><hr>");
        }
        out.println("</BODY></HTML>");
    }
}
