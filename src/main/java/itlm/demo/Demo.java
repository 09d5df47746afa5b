/*
 * Runs a demo store servlet that drives DirectKit through three flows: identification with payment
 * authorisation, a subscription access check, and a pay-per-time page named Kronos. A GET first
 * settles whatever request the user left for in an earlier redirect and then renders the store
 * page. A POST marks the chosen articles and starts a payment authorisation through daRequest.
 * State shared by all users lives in static fields: the article list with its selection flags and
 * authorisation references, hashtables keyed by the session tracking cookie or by authorisation
 * reference, and an order counter. Each request method stores its DirectKit URL under the session
 * id before redirecting, and doGet looks that URL up when the browser returns to backUrl, so
 * backUrl must lead back to this servlet.
 */
package itlm.demo;

import itlm.directkit.DirectKit;
import itlm.directkit.NoSuchAuthorisationRequestException;
import itlm.directkit.NoSuchContextException;
import itlm.directkit.NoSuchSubscriptionRequestException;
import itlm.directkit.RequestAlreadyCalledException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Demo extends HttpServlet
{
    /**
     * Simple class name, set by the constructor and used only as the log prefix in the static
     * getCookieValue, which has no instance to print.
     */
    private static String servletName = null;

    /** source of the session tracking ids */
    private static final SecureRandom sessionIdRandom = new SecureRandom();

/** articles offered by the demo store */
    public static InvoiceItem[] invoiceItemList =
    { new InvoiceItem("ITEM01", "Article #1", Double.parseDouble("9.81"), 1, "physicalItem", Double.parseDouble("19.6"))
    , new InvoiceItem("ITEM02", "Article #2", Double.parseDouble("19.72"), 1, "digitalItem", Double.parseDouble("5.5"))
    , new InvoiceItem("ITEM03", "Article #3", Double.parseDouble("29.63"), 1, "physicalItem", Double.parseDouble("5.5"))
    , new InvoiceItem("ITEM04", "Article #4", Double.parseDouble("39.54"), 1, "physicalItem", Double.parseDouble("19.6"))
    , new InvoiceItem("ITEM05", "Article #5", Double.parseDouble("49.45"), 1, "physicalItem", Double.parseDouble("19.6"))
    , new InvoiceItem("ITEM06", "Article #6", Double.parseDouble("59.36"), 1, "physicalItem", Double.parseDouble("19.6"))
    };
    
    /**
     * Bound of every article loop in this class, used in place of invoiceItemList.length; it must
     * not exceed the array length or those loops throw ArrayIndexOutOfBoundsException, and a
     * smaller value hides the trailing articles from the form, the pricing and the order list.
     */
    public static int numberOfItem = 6;

    /** order reference is incremented in order to have a unique value in the Demo department */
    private static Integer orderNumber = new Integer(0);

    /** url of this servlet, where the user comes back after authentication or purchase */
    private String backUrl = "http://"+Constants.MERCHANT_HOST_NAME+((Constants.MERCHANT_HTTP_PORT==80)? "":(":"+Constants.MERCHANT_HTTP_PORT))+"/"+Constants.MERCHANT_REP_NAME+"/"+Constants.MERCHANT_FILE_NAME;

    /** url of each authorisation request, by session id, then by authorisation reference */
    public static Hashtable daUrl = new Hashtable();

    /** session id of each granted authorisation reference */
    public static Hashtable pendingAuthorisation = new Hashtable();

    private static Integer itemNumber = new Integer(0);

    /** items of each authorisation request, by session id */
    public static Hashtable daItems = new Hashtable();

    /** url of each subscription request, by session id */
    public static Hashtable daraUrl = new Hashtable();



    /**
     * Computes the log prefix once per servlet instance; servletName is static, so every instance
     * writes the same value.
     */
    public Demo()
    {
        servletName = this.getClass().getName();
        // Keeps the text after the last dot, so "itlm.demo.Demo" becomes "Demo"; a name without a
        // dot is kept whole because lastIndexOf returns -1.
        servletName = servletName.substring(servletName.lastIndexOf(".")+1);
    }

    /**
     * Redirect the user to the authentication page.
     * Use isIdentified() to see succes or failed identification.
     * The parameter enhancedProfil is set to true if the demand for enhanced profil is done.
     */
    public void authRequest(String sessionId, boolean enhancedProfil, HttpServletResponse response) throws Exception
    {
        String authUrl = null;
        // Both variants pass backUrl, so after authentication the user returns to doGet, which
        // waits for the answer before asking isIdentified.
        if(enhancedProfil) {
            authUrl = DirectKit.getAuthenticationUrlEnhancedProfil(Constants.MERCHANT_STORE_ID, sessionId, backUrl);
        } else {
            authUrl = DirectKit.getAuthenticationUrl(Constants.MERCHANT_STORE_ID, sessionId, backUrl);
        }
        // When DirectKit returns a null URL no redirect is sent.
        if(authUrl!=null) {
            response.sendRedirect(authUrl);
        }
    }

    /**
     * Prepare a payment order for the selected items and redirect the user to the authorisation page.
     * Use isAuthorised() to see succes or failed authorisation.
     */
    public void daRequest(String sessionId, HttpServletResponse response) throws Exception
    {
        // Running total with VAT, rounded to cents after each selected article is added.
        double totalPriceWithVat = 0;
        String itemType = null;
        Vector items = new Vector();

        // Reads the addDa flags that doPost sets; doPost calls daRequest while still holding the
        // invoiceItemList lock, so another POST cannot change the flags during this loop.
        for(int i=0; i<numberOfItem; i++)
        {
            if(invoiceItemList[i].isAddDa()) {
                items.addElement(invoiceItemList[i]);

 		// The unit price is rounded to cents, multiplied by quantity and by one plus the VAT
 		// percentage, then the new total is rounded to cents; for ITEM01 that is 9.81 × 1 × 1.196
 		// = 11.73276, added to 0 and rounded to 11.73.
 		totalPriceWithVat = (Math.round((totalPriceWithVat
			+(Math.round(invoiceItemList[i].getOneItemNoVATPrice()*100)/100.0)*invoiceItemList[i].getQuantity()*(1+invoiceItemList[i].getVatRate()/100.0))*100.0))/100.0;

		// The first selected article sets the type; a later article of a different type switches
		// it to the mixed cart type.
		if(itemType == null) {
                    itemType = invoiceItemList[i].getItemType();
                }
                else if(!itemType.equals(invoiceItemList[i].getItemType())) {
                    itemType = Constants.CART_MIXED_TYPE_STRING;
                }
            }
        }

        // transform item type to cart content
        if(itemType.equals(Constants.ITEM_DIGITAL_TYPE_STRING)) {
            itemType = Constants.CART_DIGITAL_TYPE_STRING;
        } else if(itemType.equals(Constants.ITEM_PHYSICAL_TYPE_STRING)) {
            itemType = Constants.CART_PHYSICAL_TYPE_STRING;
        } else if(itemType.equals(Constants.ITEM_SUBSCRIPTION_TYPE_STRING)) {
            itemType = Constants.CART_UNDEFINED_TYPE_STRING;
        }

        Log.log(Log.DEBUG, this+".daRequest() : amount="+totalPriceWithVat);

        // The amounts computed above are sent in euros with two decimals.
        String currency = "EUR";

        // unique order reference
        String orderId;
        // The class-wide lock makes read and increment one step, so two concurrent orders never
        // get the same number; the counter lives only in memory and starts again at Order0
        // whenever the class is loaded again.
        synchronized(Demo.class) {
            orderId = "Order"+orderNumber.toString();
            orderNumber = new Integer(orderNumber.intValue()+1);
        }
 	// Add shipping and its VAT to price
        double shippingNoVat = (Math.round(totalPriceWithVat*Constants.SHIPPING_RATE))/100.0;
        // Adds shipping and the shipping VAT, itself SHIPPING_VAT_RATE percent of shipping rounded
        // to cents, then rounds the whole to cents once more.
        totalPriceWithVat = (Math.round((totalPriceWithVat + shippingNoVat + (Math.round(shippingNoVat*Constants.SHIPPING_VAT_RATE))/100.0)*100.0))/100.0;
        // The order reference travels with the request so the order list can later show it through
        // getOrderNumber.
        String url = DirectKit.getAuthorisationUrlWithOrderNumber(Constants.MERCHANT_STORE_ID,
                                                             sessionId,
                                                             totalPriceWithVat,
                                                             currency,
                                                             itemType,
                                                             backUrl,
                                                             orderId);
        // The URL and the selected articles are stored under the session id only when a URL came
        // back; doGet finds them there when the browser returns to backUrl.
        if(url!=null) {
            daUrl.put(sessionId, url);
            daItems.put(sessionId, items);
            // url redirection
            response.sendRedirect(url);
        }
    }


    /**
     * Prepare a subscription order and redirect the user to the subscription page.
     * Use isSubscriptionAllowed() to see succes or failed subscription.
     */
    public void daraRequest(String sessionId, HttpServletResponse response) throws Exception
    {
        // Ask for validation of the subscription
        String url = DirectKit.getSubscriptionUrl(Constants.MERCHANT_STORE_ID,
                                                  sessionId,
                                                  Constants.TEST_SUB_ID,
                                                  backUrl);
        if(url!=null) {
            // Stored under the session id so the next doGet on backUrl waits for and checks this
            // subscription request.
            daraUrl.put(sessionId, url);
            // url redirection
            response.sendRedirect(url);
        }
    }


    /**
     * Handles, in order: the Kronos page, the session cookie, new subscription or authentication
     * requests, an enhanced-profile request, the outcome of a pending payment, then of a pending
     * subscription, and finally renders the store page with the order list for this session.
     */
    public void doGet( HttpServletRequest req, HttpServletResponse res )
        throws ServletException, IOException
    {
        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");

        // client id
        String l_seesionTrackingId=null;

        // error handler
        int nb_errors = 0;
        // daError holds the last DirectKit error code, daraAllowed becomes 1 only when this very
        // request confirms a subscription, and error collects messages shown in red on the page.
        int daError = 0;
        int daraAllowed = 0;
        String error = "";

        try
        {
            // Checked before the tracking cookie is read or created, so Kronos requests are
            // handled by kronosPage alone.
            if(req.getParameter(Constants.KRONOS_REQUESTED)!=null) {
                kronosPage(req,res);
                return;
            }

            // The tracking id is the key of every per-user entry in daUrl, daItems, daraUrl and
            // pendingAuthorisation.
            l_seesionTrackingId = getCookieValue(Constants.SESSIONTRACKINGID_COOKIES_NAME, req);
            if(l_seesionTrackingId==null)
            {
                // Masking with Long.MAX_VALUE clears the sign bit, so the id is a non-negative
                // decimal string of up to 19 digits.
                l_seesionTrackingId = ""+(sessionIdRandom.nextLong() & Long.MAX_VALUE);
                Cookie trackingCookies = new Cookie(Constants.SESSIONTRACKINGID_COOKIES_NAME, l_seesionTrackingId);
                // Path "/" sends the cookie to every path on the host, including the redirect
                // return to backUrl.
                trackingCookies.setPath("/");
                res.addCookie(trackingCookies);
            }


            // subscription demo launch
            if(req.getParameter(Constants.SUBSCRIPTION_REQUEST_NAME)!=null)
            {
                // Any non-null value of the parameter starts the subscription flow; the redirect
                // ends this request.
                daraRequest(l_seesionTrackingId, res);
                return;
            }
           
            // authentication requested
            if (req.getParameter(Constants.AUTHENTICATION_REQUEST_NAME) != null)
            {
                String enhancedProfil = req.getParameter("profilEnhanced");
                // Only the exact value "true" selects the enhanced-profile authentication.
                authRequest(l_seesionTrackingId, ((enhancedProfil!=null)&&(enhancedProfil.equals("true"))), res);
                return;
            }

            // enhanced profil requested from the demo page
            String demoProfilRequest = req.getParameter(Constants.ENHANCEDPROFIL_REQUEST_NAME);
            // Only the exact value "true" triggers the request to DirectKit; its result is not
            // kept here.
            if((demoProfilRequest != null)&&(demoProfilRequest.equals("true")))
            {
                DirectKit.getEnhancedProfil(Constants.MERCHANT_STORE_ID,
                                            l_seesionTrackingId);
            }

            // pending authorisation request for this session (can be null)
            String l_daUrl = (String)daUrl.get(l_seesionTrackingId);
            // Non-null only while a URL stored by daRequest for this session is still unhandled;
            // both the failure and the success path below remove it, so a reload does not handle
            // the same payment twice.
            if(l_daUrl != null)
            {
                // wait until the payment is validated
                DirectKit.waitForAuthorisationResponse(Constants.MERCHANT_STORE_ID,
                                                     l_seesionTrackingId,
                                                     l_daUrl);

                // check if payment has been authorised
                if(!DirectKit.isAuthorised(Constants.MERCHANT_STORE_ID,
                                         l_seesionTrackingId,
                                         l_daUrl))
                {
                    // On refusal the code and its DirectKit description are written as a complete
                    // page, and the rest of doGet is skipped.
                    daError = DirectKit.getAuthorisationError(Constants.MERCHANT_STORE_ID,
                                                              l_seesionTrackingId,
                                                              l_daUrl);
                    out.println("<HTML><HEAD><TITLE>DirectKit demo Store</TITLE></HEAD>");
                    out.println(" <BODY>");
                    out.println("La demande d'autorisation de paiement n'a pas aboutie : code="+daError);
                    out.println("Ce code signifie : "+DirectKit.getErrorDescription(Constants.MERCHANT_STORE_ID,
                                                                                l_seesionTrackingId,
                                                                                daError));
                    out.println(" </BODY></HTML>");
                    // Removed so the next visit shows the store page instead of this refusal
                    // again.
                    daUrl.remove(l_seesionTrackingId);
                    return;
                }


                // payment authorisation DA was successfull
                // get DA in order to track the payment
                // Hastable are synchronized
                String l_daId = DirectKit.getAuthorisationReference(Constants.MERCHANT_STORE_ID,
                                                                    l_seesionTrackingId,
                                                                    l_daUrl);

                Log.log(Log.DEBUG, this+".doGet() : l_daId="+l_daId);

                // A null reference records nothing, but the session's entry is still removed
                // below.
                if(l_daId!=null) {
                    // remember the order for the order list
                    pendingAuthorisation.put(l_daId,l_seesionTrackingId);
                    // the authorised DA_URL is now stored under the authorised DA_ID :
                    daUrl.put(l_daId,l_daUrl);

                    // Add id to the items selected for this request:
                    Vector items = (Vector)daItems.get(l_seesionTrackingId);
                    // items holds entries taken from invoiceItemList by daRequest, so contains
                    // finds the articles of this order; each gets the new reference appended to
                    // its getRefDaList, which the order list matches on.
                    for(int i=0; i<numberOfItem; i++)
                    {
                        if(items != null && items.contains(invoiceItemList[i])) {
                            invoiceItemList[i].getRefDaList().addElement(l_daId);
                        }
                    }
                }
                // this session can no longer launch authorisation with this url
                daUrl.remove(l_seesionTrackingId);
                // Cleared because the same variable is reused just below for the subscription URL.
                l_daUrl = null;
            }


            // pending subscription request for this session
            l_daUrl = (String)daraUrl.get(l_seesionTrackingId);
            // Non-null only when daraRequest stored a URL for this session; both outcomes below
            // remove it.
            if(l_daUrl != null)
            {
                // wait until the subscription is validated
                DirectKit.waitForSubscriptionResponse(Constants.MERCHANT_STORE_ID,
                                                     l_seesionTrackingId,
                                                     l_daUrl);

                // check if subscription has been allowed
                if(!DirectKit.isSubscriptionAllowed(Constants.MERCHANT_STORE_ID,
                                         l_seesionTrackingId,
                                         l_daUrl))
                {
                    Log.log(Log.DEBUG, this+".doGet() : reponse KO a une Dara)");
                    // The refusal is written as a complete page, as for a refused payment.
                    daError = DirectKit.getSubscriptionError(Constants.MERCHANT_STORE_ID,
                                                              l_seesionTrackingId,
                                                              l_daUrl);
                    out.println("<HTML><HEAD><TITLE>DirectKit demo Store</TITLE></HEAD>");
                    out.println(" <BODY>");
                    out.println("La demande d'acc&egrave;s n'a pas aboutie : code="+daError);
                    out.println("Ce code signifie : "+DirectKit.getErrorDescription(Constants.MERCHANT_STORE_ID,
                                                                                l_seesionTrackingId,
                                                                                daError));
                    out.println(" </BODY></HTML>");
                    daraUrl.remove(l_seesionTrackingId);
                    return;
                }

                Log.log(Log.DEBUG, this+".doGet() : reponse OK a une Dara)");
                // Read further down to show the success text instead of the subscription link; it
                // is not stored, so a later visit shows the link again.
                daraAllowed = 1;
                daraUrl.remove(l_seesionTrackingId);
            }

        }
        catch (NoSuchAuthorisationRequestException  e) {
            // Dropping the session's URL stops later visits from waiting on a request DirectKit
            // does not know; the page is still rendered, with the message in red.
            daUrl.remove(l_seesionTrackingId);
            Log.log(Log.ERROR, this+".doGet() : "+e.toString(), e);
             error = error+" "+this+".doGet(1) : Exception : "+e.toString();
        }
        catch (NoSuchSubscriptionRequestException  e) {
            Log.log(Log.ERROR, this+".doGet() : "+e.toString(), e);
             // Same handling for a subscription request DirectKit does not know.
             daraUrl.remove(l_seesionTrackingId);
             error = error+" "+this+".doGet(1) : Exception : "+e.toString();
        }
        catch (Exception e) {
            // Other failures leave the pending URLs in place, so the next visit tries them again.
            Log.log(Log.ERROR, this+".doGet() : "+e.toString(), e);
             error = error+" "+this+".doGet(2) : Exception : "+e.toString();
        }

        // Reached on every path that did not return above, including each catch block.
        out.println("<HTML><HEAD><TITLE>DirectKit demo Store</TITLE></HEAD>");
        out.println(" <BODY>");


        //-----------------------------------------------------------------------
        // Display error messages
        if(!error.equals(""))
        {
            out.println("<font color=#FF0000>"+htmlEscape(error)+"</font>");
            // Cleared so the finally block at the end does not print the same message a second
            // time.
            error="";
        }



        //*******************************************************************************************************************
        //  MAIN WINDOW
        //*******************************************************************************************************************
        out.println("<center><H3><I><B>Bienvenue<br>"
                    + "D&eacute;monstration Kit Marchand Le Compte Achats"
                    + "</B></I></H3></center>");

        try
        {

            // Waits for the answer to an authentication started through authRequest before
            // isIdentified is asked.
            DirectKit.waitForAuthenticationResponse(Constants.MERCHANT_STORE_ID,
                                                  l_seesionTrackingId);

            //-- Identification

            if(!DirectKit.isIdentified(Constants.MERCHANT_STORE_ID, l_seesionTrackingId))
            {
                // Both links carry authRequest=client; only the first adds profilEnhanced=true,
                // which the authentication branch near the top of doGet reads.
                out.println("<center><a href=\"/"+Constants.MERCHANT_REP_NAME+"/"+Constants.MERCHANT_FILE_NAME+"?authRequest=client"
                            +"&profilEnhanced=true"
                                    +"\">Identifiez vous (complet)</a>");
                out.println("<br><a href=\"/"+Constants.MERCHANT_REP_NAME+"/"+Constants.MERCHANT_FILE_NAME+"?authRequest=client"
                                    +"\">Identifiez vous (base)</a></center>");
            }
            else
            {

                //-- First Last name
                   String firstName = DirectKit.getFirstName(Constants.MERCHANT_STORE_ID,l_seesionTrackingId);
                   String lastName = DirectKit.getLastName(Constants.MERCHANT_STORE_ID,l_seesionTrackingId);
                // When both names are null a link is shown that asks for the enhanced profile
                // through the parameter doGet reads before handling payments.
                if((firstName == null)&&(lastName == null))
                {
                       out.println("<a href=\"/"+Constants.MERCHANT_REP_NAME+"/"+Constants.MERCHANT_FILE_NAME + "?"
                                   + Constants.ENHANCEDPROFIL_REQUEST_NAME + "=true"
                                   + "\"> Demande de profil &eacute;tendu </a>");
                }
                else
                {
                    String strMail = DirectKit.getEMailAddress(Constants.MERCHANT_STORE_ID,l_seesionTrackingId);
                    // A missing email address shows nothing rather than an empty pair of brackets.
                    out.println("&gt;&gt;&nbsp;"+firstName+" "+lastName+" "+
                                ((strMail != null)?("("+strMail+")"):""));
                }
                // The table prints the DirectKit values as returned, without escaping.
                out.println("<table border=0><tr><td>login : </td><td>"+DirectKit.getUserId(Constants.MERCHANT_STORE_ID,l_seesionTrackingId));
                out.println("</td></tr><tr><td>Entreprise : </td><td>"+DirectKit.getCompanyName(Constants.MERCHANT_STORE_ID,l_seesionTrackingId));
                out.println("</td></tr><tr><td>Adresse : </td><td>"+DirectKit.getDeliveryAddress1(Constants.MERCHANT_STORE_ID,l_seesionTrackingId));
                out.println("</td></tr><tr><td>Code postal : </td><td>"+DirectKit.getPostalCodeDeliveryAddress(Constants.MERCHANT_STORE_ID,l_seesionTrackingId));
                out.println("</td></tr><tr><td>Ville : </td><td>"+DirectKit.getTownDeliveryAddress(Constants.MERCHANT_STORE_ID,l_seesionTrackingId));
                out.println("</td></tr></table>");
            }
            out.println("<hr>");

            // print products
            printProducts(out);


            ///////////////////////////------------------------------------
            //--- Informations sur l'etat des commandes
            out.println("<hr>");
            out.println("<center>Etats des commandes effectu&eacute;es</center>");
    
            // pendingAuthorisation holds the orders of all sessions, so each key is checked
            // against this session's id and only its own orders are listed.
            Enumeration pendingAuthorisationKeys = pendingAuthorisation.keys();
            while (pendingAuthorisationKeys.hasMoreElements())
            {
                String pendingAuthorisationID = (String)pendingAuthorisationKeys.nextElement();
                if(((String)pendingAuthorisation.get(pendingAuthorisationID)).equals(l_seesionTrackingId))
                {
                    String respDaUrl = null;
                    String respDaId = pendingAuthorisationID;
                    if(respDaId!=null)
                    {
                        Log.log(Log.DEBUG, this+".doGet() : Pending Authorisation refDa="+respDaId);
                        String invoiceCMD = null;
                       
                        try {
                            // The URL comes from daUrl under the authorisation reference, where
                            // doGet stored it on success; when DirectKit no longer knows the
                            // request, the entry is dropped from pendingAuthorisation and this
                            // listing prints the order with a null number.
                            invoiceCMD = DirectKit.getOrderNumber(Constants.MERCHANT_STORE_ID, (String)daUrl.get(respDaId));
                        }
                        catch(NoSuchAuthorisationRequestException e)
                        {
                            pendingAuthorisation.remove(pendingAuthorisationID);
                        }
                        catch(Exception e) {
                            Log.log(Log.ERROR, this+".doGet() : "+e.toString(), e);
                            error = error+" "+this+".doGet(3) : Exception : "+e.toString();
                        }                    
                        out.println("<br>Commande N&deg;"+invoiceCMD+"("+respDaId+")");

			String invoiceId_temp = null;

                        if(Admin.pendingInvoice.contains(respDaId))
                        {
                            Enumeration enumInvoice = Admin.pendingInvoice.keys();
                            while (enumInvoice.hasMoreElements())
                            {
                                String invoiceIDTemp = (String)enumInvoice.nextElement();
                                String respAuthIDTemp = (String)Admin.pendingInvoice.get(invoiceIDTemp);
 		                if(respAuthIDTemp!=null)
    	                        {
        	                    if(respAuthIDTemp.equals(respDaId))
            	                    {
                	                invoiceId_temp = invoiceIDTemp;
                    	            }
    		                }
                            }
                        }
                        out.println("<br>");

            ////////////////////////////////////////////////////////////////////////
            ///// liste des articles achetés
            out.println("<TABLE border=0 cellPadding=1 cellSpacing=5 >");
            out.println("<TR><TD>livraison</TD><TD>N&deg; article</TD>");
            out.println("<TD>Description article</TD><TD>Prix HT</TD>");
            out.println("<TD>quantit&eacute;</TD><TD>type de bien</TD><TD>TVA</TD>");
            out.println("</TR>");
            for(int i=0; i<numberOfItem ; i++)
            {
                // Articles tagged with this reference when the authorisation succeeded; an article
                // bought in several orders carries several references and appears under each.
                if(invoiceItemList[i].getRefDaList().contains(respDaId))
                {
                    out.println("<TR><TD><font color=\"#FF5F00\">");

                    // enumeration not synchronized with other threads
                    boolean isPendingInvoice = false;
                    // Admin.pendingInvoice is read as invoice id to authorisation reference; the
                    // article shows as invoiced when an invoice for this reference is also in the
                    // article's getRefDdList, otherwise as waiting.
                    Enumeration enumInvoice = Admin.pendingInvoice.keys();
                    while (enumInvoice.hasMoreElements())
                    {
                        String invoiceIDTemp = (String)enumInvoice.nextElement();
                        String respAuthIDTemp = (String)Admin.pendingInvoice.get(invoiceIDTemp);
 		        if(respAuthIDTemp!=null)
    	                {
        	            if((respAuthIDTemp.equals(respDaId))&&(invoiceItemList[i].getRefDdList().contains(invoiceIDTemp)))
            	            {
                	        isPendingInvoice = true;
                    	    }
    		        }
                    }
                    if(isPendingInvoice) {
                        out.println(" factur&eacute;");
                    } else {
                        out.println(" en attente...");
                    }
                    out.println("</font>");
                    out.println("</TD>");
                    printItemCells(invoiceItemList[i], out);
                    out.println("</TR>");
                }
            }
            out.println("</TABLE>");
            ///// liste des articles achetés FIN
            ////////////////////////////////////////////////////////////////////////


                    } // end if(respDaId=...)
                } // end if(((String)pendingAuthorisation....)
            } // end while



 	    out.println("<br>");

                out.println("<hr>");
                out.println("<br>");
                out.println("<h3>D&eacute;monstration Abonnements</h3>");

                // Non-zero only when this request confirmed a subscription above.
                if(daraAllowed != 0)
                {
                    out.println("Vous avez r&eacute;ussi &agrave; acc&eacute;der &agrave; l'abonnement "+Constants.TEST_SUB_ID);
                } else {
                   // Any value of the parameter starts daraRequest; "yes" is enough.
                   out.println("Acc&eacute;der &agrave; <a href=\""+backUrl+"?"+Constants.SUBSCRIPTION_REQUEST_NAME+"=yes\">l'abonnement "+Constants.TEST_SUB_ID+"</a>");

                }

            out.println("<hr>");
            out.println("<br>");
            out.println("<h3>D&eacute;monstration Kronos</h3>");
            
            // Any value of KRONOS_REQUESTED sends the next request to kronosPage.
            out.println("Acc&eacute;der &agrave; <a href=\""+backUrl+"?"+Constants.KRONOS_REQUESTED+"=yes\">une page payante &agrave; la dur&eacute;e</a>");

            // The return still runs the finally block, which closes the BODY and HTML tags.
            return;

        }
        catch (Exception e)
        {
            // An error while rendering leaves the page partly written; the finally block appends
            // the message and closes the document.
            Log.log(Log.DEBUG, this+".doGet() : Error ", e);
            error = error+" "+this+".doGet(4) : Exception : "+e.toString();
        }
        finally {

            //-----------------------------------------------------------------------
            // Display error messages
            if(!error.equals(""))
            {
                out.println("<font color=#FF0000>"+htmlEscape(error)+"</font>");
            }

            out.println("</BODY></HTML>");
        }
    }


    /**
     * Only POSTs with the tracking cookie and at least one checked article start a payment; every
     * other case shows the store page through doGet.
     */
    public void doPost( HttpServletRequest req, HttpServletResponse res )
        throws ServletException, IOException
    {

        ServletOutputStream out = res.getOutputStream();

        // client id
        String l_seesionTrackingId=null;

        try
        {
            //--- NEW PAYMENT ---
            l_seesionTrackingId = getCookieValue(Constants.SESSIONTRACKINGID_COOKIES_NAME, req);
            // Without the tracking cookie no order could be tied to the user, so the store page is
            // shown, which also sets the cookie.
            if(l_seesionTrackingId==null)
            {
                doGet(req,res);
                return;
            }

            // mark the selected items and price them, one request at a time
            synchronized(invoiceItemList) {
            int itemCount = 0;
            // The addDa flags live on the shared static articles, so marking, pricing and starting
            // the request all run under the invoiceItemList lock to keep a concurrent POST from
            // changing them in between.
            for(int i=0; i<numberOfItem; i++)
            {
                // Checkbox names itemDa0 to itemDa5 come from printProducts; every article is set
                // or reset here, so no selection from an earlier POST survives.
                String itemAdd = req.getParameter("itemDa"+i);

                if((itemAdd != null)&&(itemAdd.equals("true")))
                {
                    invoiceItemList[i].setAddDa(true);
                    itemCount++;
                } else {
                    invoiceItemList[i].setAddDa(false);
                }
            } // end for loop

            // daRequest needs at least one selected article; with none, no order number is used
            // and the store page is shown again.
            if(itemCount > 0)
            {
                daRequest(l_seesionTrackingId, res);
                return;
            }
            }

            // doGet ignores the itemDa parameters, so this just renders the page for the current
            // state.
            doGet(req,res);

        } // end try
        catch (Exception e) {
            Log.log(Log.ERROR, this+".doPost() : "+e.toString(), e);
            // Escaped because the exception text may contain request data or markup.
            out.println("<HTML><BODY><font color=#FF0000>"+htmlEscape(this+".doPost() : Exception : "+e.toString())+"</font></BODY></HTML>");
        }
    }


    /* value of the named request cookie, or null */
    public static String getCookieValue(String l_valueName, HttpServletRequest req)
    {
        String foundValue=null;
        // getCookies returns null when the request carries no cookies, which the check below
        // handles.
        Cookie[] cookies = req.getCookies();
        if (cookies != null && cookies.length != 0)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                // The loop does not stop at a match, so when several cookies share the name the
                // last one wins; compareTo returning 0 means an exact, case-sensitive match.
                if(cookies[i].getName().compareTo(l_valueName)==0)
                {
                   foundValue = cookies[i].getValue();
                    Log.log(Log.DEBUG,servletName+".getCookieValue() : cookie '"+l_valueName+"' found");
                }
            }
        }
        if(foundValue==null)
        {
            Log.log(Log.DEBUG,servletName+".getCookieValue() : no cookie '"+l_valueName+"'");
        }
        return foundValue;
    }

    /* text encoded for inclusion in HTML content */
    private static String htmlEscape(String s)
    {
        // A null input gives null, so callers concatenating the result print "null".
        if(s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for(int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            // Each of the five special characters becomes its entity and everything else is
            // copied, so "a<b" becomes "a&lt;b".
            switch(c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }




    //---------------------------------------- KRONOS
    public void kronosPage(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");

        // error handler
        String error = "";
        int errorCode = -1;

        try
        {
            // Kronos Id (kronosId is needed for stopping sessions)
            String kronosId = getCookieValue(Constants.KRONOS_ID_COOKIES_NAME, req);

            // No id cookie means a new Kronos session: a fresh id is registered and the user is
            // redirected to DirectKit's start URL.
            if(kronosId == null)
            {
                // Kronos start request
                kronosId = DirectKit.newId();
                String clientIp = req.getRemoteAddr();
                // The return URL carries KRONOS_REQUESTED so doGet sends the returning browser
                // straight back here.
                String returnUrl = backUrl+"?"+Constants.KRONOS_REQUESTED+"=yes";

                String url = DirectKit.getInitUrl(clientIp,
                                                  kronosId,
                                                  Constants.KRONOS_SERVICE_CODE,
                                                  Constants.KRONOS_SERVICE_NAME,
                                                  returnUrl,
                                                  Constants.KRONOS_ERROR_URL,
                                                  Constants.KRONOS_END_URL);

                // A null URL is turned into an exception, caught at the end of this method and
                // shown as an error page.
                if(url==null) {
                    int erreur = DirectKit.getInitUrlError(kronosId);
                    // internal failure
                    throw new Exception("Error in getInitUrl() : code = "+erreur+", signification : "+DirectKit.getErrorDescription("absent","absent",erreur));
                }

                // The id cookie is added before the redirect so the return visit skips this phase
                // and moves on to fetching the key.
                Cookie trackingCookies = new Cookie(Constants.KRONOS_ID_COOKIES_NAME, kronosId);
                trackingCookies.setPath("/");
                res.addCookie(trackingCookies);

                res.sendRedirect(url);

                return;
            }


            // get kronosKey id
            String kronosKey = getCookieValue(Constants.KRONOS_KEY_COOKIES_NAME, req);

            // The key is fetched only once and then kept in a cookie for the following requests of
            // the session.
            if(kronosKey == null)
            {
                try
                {
                    // ask the Kronos system for the session key
                    kronosKey = DirectKit.getKey(kronosId);

                    Cookie trackingCookies = new Cookie(Constants.KRONOS_KEY_COOKIES_NAME, kronosKey);
                    trackingCookies.setPath("/");
                    res.addCookie(trackingCookies);
                }
                catch(NoSuchContextException e) {
                    // DirectKit does not know this id, so the session is stopped and its cookies
                    // expired.
                    stopKronosSession(res,kronosId);
                    return;
                }
                catch(RequestAlreadyCalledException e) {
                    // Setting 12 directly skips checkSession below and leads to the branch the
                    // code treats as tampering.
                    errorCode = 12;
                }
            }

            // if sessionId is expired or requested once too late
            try
            {
                // -1 is the "not set yet" value, so checkSession runs only when getKey did not
                // already set a code.
                if(errorCode == -1) {
                    errorCode = DirectKit.checkSession(kronosId,
                                                       kronosKey,
                                                       Constants.KRONOS_SERVICE_CODE);
                }
                // session accepted: reload the page
                if(errorCode == 1)
                {
                    // For result 1 a page is sent that reloads the Kronos URL after two seconds,
                    // so the next request passes these checks again with the key cookie in place.
                    out.println("<HTML><HEAD>");
                    out.println("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"2;URL="+backUrl+"?"+Constants.KRONOS_REQUESTED+"=yes\">");
                    out.println("<TITLE>DirectKit demo Store</TITLE></HEAD>");
                    out.println(" <BODY>");
                    out.println("<center>Vous avez demand&eacute; une page prot&eacute;g&eacute;e... veuillez patienter.</center>");
                    out.println("<center><i>Si cette page ne se recharge pas toute seule d'ici 3 secondes, merci de cliquer <a href=\""+backUrl+"?"+Constants.KRONOS_REQUESTED+"=yes\">ici</a>.</i></center>");
                    out.println("</BODY></HTML>");
                    return;
                }
                // tampering detected
                else if((errorCode == 10)||(errorCode == 11)||(errorCode == 12))
                {
                    // Results 10 and 11 from checkSession, and 12 set above, all show this refusal
                    // without stopping the session.
                    out.println("<HTML><HEAD><TITLE>DirectKit demo Store</TITLE></HEAD>");
                    out.println(" <BODY>");
                    out.println("<center>Une tentative de piratage est d&eacute;tect&eacute;e. Votre session est invalid&eacute;e. Veuillez recommencez SVP.");
                    out.println("</BODY></HTML>");
                    return;
                }
                // session to be stopped
                else if((errorCode == 2)||(errorCode == 3))
                {
                    // Results 2 and 3 end the session; any result not handled here falls through
                    // to the paid content.
                    stopKronosSession(res,kronosId);
                    return;
                }
            }
            catch(NoSuchContextException e) {
                // A context DirectKit does not know ends the session the same way as an explicit
                // stop.
                stopKronosSession(res,kronosId);
                return;
            }

            // test "stop session" demand
            if(req.getParameter(Constants.KRONOS_STOP_SESSION_NAME) != null)
            {
                // The link on the paid page adds this parameter; its presence alone stops the
                // session.
                stopKronosSession(res,kronosId);
                return;
            }


            // DEBUT : contenu de la page  //////////////////////////////////////////////////////////////////////////////
            String counterCookies = getCookieValue("demoKronosHitCount", req);

            int readCount = 0;

            if(counterCookies != null)
            {
                // A counter cookie that is not a number throws NumberFormatException, which the
                // final catch turns into an error page.
                readCount = Integer.parseInt(counterCookies);
            }

            // The counter lives only in the browser: a cookie holding "3" is shown and stored back
            // as 4.
            readCount++;

            Cookie trackingCookies = new Cookie("demoKronosHitCount", ""+readCount);
            trackingCookies.setPath("/");
            res.addCookie(trackingCookies);

            out.println("<HTML><HEAD><TITLE>DirectKit demo Store</TITLE></HEAD>");
            out.println(" <BODY>");
            out.println("<center><h3>Bienvenue sur le compteur de hits</h3></center>");
            // The id comes from a cookie, so it is escaped before being written into the page.
            out.println("<hr>Le contenu de cette page est payant (ID session = "+htmlEscape(kronosId)+".");
            out.println("<p>Vous avez demand&eacute; cette page "+readCount+" fois.");
            out.println("<p><a href=\""+backUrl+"?"+Constants.KRONOS_REQUESTED+"=yes&"+Constants.KRONOS_STOP_SESSION_NAME+"=yes\">Terminer cette session payante.</a>");
	    out.println("</BODY></HTML>");
            // FIN : contenu de la page  /////////////////////////////////////////////////////////////////////////////////

        }
        catch (Exception e)
        {
            // Any failure replaces the page with the escaped message; the prefix here names doGet
            // although the error comes from kronosPage.
            Log.log(Log.DEBUG, this+".doGet() : Error ", e);
            error = error+" "+this+".kronosPage() : Exception : "+e.toString();
            if(!error.equals(""))
            {
                out.println("<HTML><HEAD><TITLE>DirectKit demo Store</TITLE></HEAD>");
                out.println(" <BODY>");
                out.println("<font color=#FF0000>"+htmlEscape(error)+"</font>");
                out.println("</BODY></HTML>");
            }
        }
    }


    /**
     * Writes the six article cells in the order of the table headers used by printProducts and by
     * the order list; the caller opens and closes each row.
     */
    public static void printItemCells(InvoiceItem item, ServletOutputStream out)
        throws IOException
    {
        out.println("<TD>"+item.getItemNumber());
        out.println("</TD><TD width=\"20%\">"+item.getItemDescription());
        out.println("</TD><TD>"+item.getOneItemNoVATPrice());
        out.println("</TD><TD>"+item.getQuantity());
        out.println("</TD><TD>"+item.getItemType());
        out.println("</TD><TD>"+item.getVatRate());
        out.println("</TD>");
    }

    public void printProducts(ServletOutputStream out)
        throws IOException
    {
        // Display product list as an order form
        out.println("<center>S&eacute;lectionner les articles pour une commande de test et valider ci-dessous</center><br>");
        // The action is the fully qualified class name, a relative URL resolved against the page's
        // own address.
        out.println("<center><FORM method=POST action=\""+(this.getClass()).getName()+"\">");
        out.println("<TABLE border=0 cellPadding=1 cellSpacing=2 >");
        out.println("<TR><TD>Achat</TD><TD>N&deg; article</TD><TD>Description article</TD>");
        out.println("<TD>Prix HT</TD><TD>quantit&eacute;</TD><TD>type de bien</TD><TD>TVA</TD>");
        out.println("</TR>");
        for(int i=0; i<numberOfItem; i++)
        {
            // The checkbox name carries the article's index, which doPost reads back as itemDa
            // plus the same index.
            out.println("<TR><TD><INPUT TYPE=CHECKBOX NAME=\"itemDa"+i+"\" value=\"true\">");
            out.println("</TD>");
            printItemCells(invoiceItemList[i], out);
            out.println("</TR>");
        }
        out.println("</TABLE>");
        out.println("<br>");
        // operation to do
        out.println("<input type=submit name=\""+Constants.AUTHORISATION_REQUEST_NAME+"\" value=\"Valider les achats\">");
        out.println("</FORM>");
    }



    /** Function called for stopping Kronos System
     */
    public void stopKronosSession(HttpServletResponse res, String kronosId)
        throws Exception
    {

        // Ends the session in DirectKit before its cookies are expired.
        DirectKit.stop(kronosId);

        // Max age 0 tells the browser to delete the cookie; the path must match the "/" used when
        // it was set, or the browser keeps the original.
        Cookie trackingCookies = new Cookie(Constants.KRONOS_ID_COOKIES_NAME, "invalid_id_value");
        trackingCookies.setPath("/");
        trackingCookies.setMaxAge(0);
        res.addCookie(trackingCookies);

        // The key cookie is expired as well, so the next Kronos visit starts a new session and
        // fetches a new key.
        trackingCookies = new Cookie(Constants.KRONOS_KEY_COOKIES_NAME, "invalid_key_value");
        trackingCookies.setPath("/");
        trackingCookies.setMaxAge(0);
        res.addCookie(trackingCookies);

        // Sends the user back to the store page, whose link can start a new paid session.
        res.sendRedirect(backUrl);
    }

} // end class
