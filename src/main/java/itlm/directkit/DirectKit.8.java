package itlm.directkit;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import itlm.common.InvoiceItem;
import itlm.common.PendingMap;

public class DirectKit
{
    // Instance d'objet (memorise l'objet courant).
    private static transient DirectKit instance = null;

    /**
     * This is the major part of the version number, 1 in version 1.3.
     */
    private static int majorVersion = 1;

    /**
     * This is the minor part of the version number, 3 in version 1.3.
     */
    private static int minorVersion = 3;

    /**
     * This field stays null until it is assigned. It is static, so it is shared by all callers.
     */
    private static String currentSecretKey = null;

    /**
     * Suspend le thread courant en attendant la reponse d'autorisation d'un client.
     * 
     * @param host premier identifiant, transmis au journal.
     * @param addr second identifiant, transmis au journal.
     * @param urlRedirect l'URL de redirection (cle de DaPending).
     * @throws NullParameterException un parametre d'entree est <code>null</code> ou vide.
     * @throws InterruptedException interruption de l'objet en attente.
     *
     */
    public static void waitForAuthorisationResponse(String host, String addr, String urlRedirect) throws NullParameterException, InterruptedException
    {
        // Journal.
        itlm.logging.Logger.log(host, addr, 6, instance + ".waitForAuthorisationResponse(" + host + "," + addr + ")", "BEGIN");

        // Teste la validite des parametres recus
        if (host == null || host.trim().equals("") || addr == null || addr.trim().equals("") ||
            urlRedirect == null || urlRedirect.trim().equals("")) {
            // A blank argument is rejected in the same way as a null one. trim() makes a value
            // made only of spaces count as empty.
            itlm.logging.Logger.log(host, addr, 4, instance + ".waitForAuthorisationResponse()", "NullParameterException");
            // The check runs before any lookup, so a rejected call never touches the pending map.
            throw new NullParameterException();
        }
        
        // Recherche la demande d'autorisation en attente
        DaPending daPending = (DaPending) CollectingTask.getTaskTwo().get(urlRedirect);

        // Teste si une demande est en attente
        if (daPending != null) {
        	// Object.wait() may only be called while holding the object's monitor; without this
        	// block it would throw IllegalMonitorStateException. The lock is taken on the pending
        	// request itself, so only threads that use the same urlRedirect contend for it.
        	synchronized (daPending) {
        	       	// Suspension en attente d'un evenement, ou de l'interruption du thread
        		try {
	                // Attend que la reponse a la requete soit operee.
	                if (daPending.getResponse() == null) {
                        // This line is logged only when the thread really suspends. If a response
                        // was already present, the method goes straight to the END log.
                        itlm.logging.Logger.log(host, addr, 7, instance + ".waitForAuthorisationResponse()", "wait on daPending urlRedirect=" + urlRedirect);
	                    // The null test and the wait happen under the same monitor, so a response
	                    // already stored before this point is seen here and the thread does not
	                    // wait for it. Object.wait() gives up this lock while the thread is
	                    // suspended and takes it back before returning.
	                    daPending.wait();
	                }
	                
	                // Journal.
	                itlm.logging.Logger.log(host, addr, 6, instance + ".waitForAuthorisationResponse()", "END");
        		}
        		catch (InterruptedException e) {
	                // Journal.
	                itlm.logging.Logger.log(host, addr, 3, instance + ".waitForAuthorisationResponse() ", " ".concat(e.toString()), e);

        		    // Re-lance l'exception
                    throw e;
                }
        	}
        }
        // The method also returns normally when no request is pending for urlRedirect. In that
        // case nothing is waited for and nothing is thrown, so the caller cannot tell this case
        // from a completed wait.
        return;
    }

    /**
     * Construit la chaine de caracteres du contenu du message XML initial.
     *
     * @param strAttrId Texte de l'identifiant de la requete.
     * @return une chaine de caracteres.
     */
    private String buildAckStartRequest(String strAttrId, int code) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("ackstart");

        // Insere l'identifiant de la requete.
        elemRequest.setAttribute("id", itlm.common.XmlUtil.escape(strAttrId));

        // Insere le code.
        elemRequest.setAttribute("code", itlm.common.XmlUtil.escape(Integer.toString(code)));

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres d'acquittement de test de systeme en entree
     * du contenu du message XML.
     *
     * @param epoch Valeur de l'attribut epoch.
     * @return une chaine de caracteres.
     */
    private String buildAckSysTestRequest(long epoch) {

        // Cree un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("acksystest");

        // Insere l'attribut epoch.
        elemRequest.setAttribute("epoch", itlm.common.XmlUtil.escape(Long.toString(epoch)));

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de requete de changement vers une
     * nouvelle cle secrete.
     *
     * @return une chaine de caracteres.
     */
    private String buildChangeToNewKeyRequest() {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("changeToNewKeyRequest");
        
        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de demande
     * d'autorisation, ou de son annulation.
     *
     * @return une chaine de caracteres.
     */
    private String buildDaRequest(String operatorName, String sessionTrackingId, double euroAmount, String currencyCode,
                                  int typeOfGoods, String backUrl, String orderNumber, String deliveryName1,
                                  String deliveryName2, String deliveryName3, String deliveryName4,
                                  String deliveryName5, String refDA, boolean onCancelTransaction) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("daRequest");

        // Insere le nom de l'operateur
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        // Operation d'annulation de la transaction ?
        if (onCancelTransaction) {
	        // Demande d'annulation.
            elemRequest.setAttribute("cancelDa", "true");
            // A cancellation carries only storeId, cancelDa and refDA. The method returns here, so
            // no session, amount, address or lcaSessionId attribute is added to a cancel request.
            elemRequest.setAttribute("refDA", itlm.common.XmlUtil.escape(refDA));

            // Insere cet element au document.
            docRequest.appendChild(elemRequest);

            // Retourne le contenu de la construction, sous forme de chaine de caracteres.
            return itlm.common.XmlUtil.serialize(docRequest);
        }
        else {
        	// Demande d'autorisation ordinaire.
            elemRequest.setAttribute("cancelDa", "false");

            // Insere l'identifiant de la session de l'internaute.
            elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        	// Insere le montant total de la transaction
            elemRequest.setAttribute("amount", itlm.common.XmlUtil.escape(String.valueOf(euroAmount)));
    
            // Insere le code de la devise.
            elemRequest.setAttribute("currency", itlm.common.XmlUtil.escape(currencyCode));

            // Insere le type de marchandises.
            elemRequest.setAttribute("typeOfGoods", itlm.common.XmlUtil.escape(String.valueOf(typeOfGoods)));

            // Insere l'URL de retour.
            elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(backUrl));
    
            // L'adresse de livraison est optionnelle : elle n'est inseree que si sa premiere ligne est definie.
            if (deliveryName1 != null) {
                // The whole address block depends only on the first line being non-null. An empty
                // first line is still written, after being trimmed.
                elemRequest.setAttribute("deliveryAddress1", itlm.common.XmlUtil.escape(deliveryName1.trim()));
                // The second address line is optional and is left out when null or blank.
                if (deliveryName2 != null && !deliveryName2.trim().equals("")) {
                    elemRequest.setAttribute("deliveryAddress2", itlm.common.XmlUtil.escape(deliveryName2.trim()));
                }
                // Postal code, town and country code are written whenever the first line is
                // present.
                elemRequest.setAttribute("deliveryPostalCode", itlm.common.XmlUtil.escape(deliveryName3.trim()));
                elemRequest.setAttribute("deliveryTown", itlm.common.XmlUtil.escape(deliveryName4.trim()));
                elemRequest.setAttribute("deliveryCountryCode", itlm.common.XmlUtil.escape(deliveryName5.trim()));
            }
    
            // Insere le numero de la commande si present.
            if (orderNumber != null && !orderNumber.trim().equals("")) {
    	        // A blank order number leaves the attribute out entirely. The value is written
    	        // untrimmed.
    	        elemRequest.setAttribute("orderNumber", itlm.common.XmlUtil.escape(orderNumber));
            }
        }
        
        // Identification de la session externe, si necessaire
        AuthPending authPending;            // Authentification en attente
        // This step runs only for an ordinary authorisation, because the cancel branch has already
        // returned. An lcaSessionId is attached only if an authentication for this session is
        // still pending and holds one.
        PendingMap  authPendingMap = CollectingTask.getTaskOne();  
        if (authPendingMap != null) {
        	// sessionTrackingId is the key in the authentication map. If no entry exists, the
        	// request is sent without lcaSessionId.
        	authPending = (AuthPending) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		String lcaSessionId = authPending.getLcaSessionId();
        		// A pending authentication without an external session id adds no attribute,
        		// rather than an empty one.
        		if (lcaSessionId != null) {
        			elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(lcaSessionId));
        		}
        	}
        }

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de generation
     * d'une demande de paiement.
     *
     * @return Retourne une chaine de caracteres.
     */
    private String buildDdRequest(String operatorName, Invoice invoice, double itemsAmountNoVat,
            double itemsAmountVat, double finalAmountVatNo, double shippingAmountNoVat,
            double shippingAmountVat, double vatRate, String shipperCode)
    {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("ddRequest");

        // Insere le nom de l'operateur
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        // Insere la reference de la demande d'autorisation du paiement initiale.
        elemRequest.setAttribute("daReqRef", itlm.common.XmlUtil.escape(invoice.getDaReqRef()));

        // Insere la reference de la demande de paiement.
        elemRequest.setAttribute("ddRef", itlm.common.XmlUtil.escape(invoice.getDdRef()));

        // Insere la reference de la facture si definie
        if (invoice.getInvoiceNumber().trim() != null && !invoice.getInvoiceNumber().trim().equals("")) {
	        // The invoice number is written without trimming, even though the test above uses the
	        // trimmed value.
	        elemRequest.setAttribute("invoiceNumber", itlm.common.XmlUtil.escape(invoice.getInvoiceNumber()));
        }

        // Montant total des items hors TVA.
        elemRequest.setAttribute("itemsNoVATAmount", itlm.common.XmlUtil.escape(String.valueOf(itemsAmountNoVat)));

    	// Insere la somme TTC des items.
        elemRequest.setAttribute("itemsVATAmount", itlm.common.XmlUtil.escape(String.valueOf(itemsAmountVat)));
    
    	// Insere la somme totale finale.
        elemRequest.setAttribute("invoiceAmount", itlm.common.XmlUtil.escape(String.valueOf(finalAmountVatNo)));

        // Insere le montant de l'envoi sans TVA
        elemRequest.setAttribute("shippingNoVATAmount", itlm.common.XmlUtil.escape(String.valueOf(shippingAmountNoVat)));
    
        // Insere le montant de l'envoi avec TVA.
        elemRequest.setAttribute("shippingVATAmount", itlm.common.XmlUtil.escape(String.valueOf(shippingAmountVat)));
    
        // Insere le taux de TVA de l'envoi.
        elemRequest.setAttribute("shippingVATRate", itlm.common.XmlUtil.escape(String.valueOf(vatRate)));
    
        // Insere le nom du transporteur si disponible.
        if (shipperCode != null && !shipperCode.trim().equals("")) {
            // The shipper code is sent in the attribute named shipperName. A blank code leaves the
            // attribute out.
            elemRequest.setAttribute("shipperName", itlm.common.XmlUtil.escape(shipperCode));
        }

        // Insere l'adresse de livraison si elle est disponible.
        if (invoice.getDeliveryAddress1() != null) {
            // An address is sent only when the invoice has a first delivery line, as in
            // buildDaRequest.
            elemRequest.setAttribute("deliveryAddress1", itlm.common.XmlUtil.escape(invoice.getDeliveryAddress1().trim()));
            // The second line is optional and is left out when blank.
            if (invoice.getDeliveryAddress2() != null && !invoice.getDeliveryAddress2().trim().equals("")) {
                elemRequest.setAttribute("deliveryAddress2", itlm.common.XmlUtil.escape(invoice.getDeliveryAddress2().trim()));
            }
            // These three fields are written whenever the first line is present.
            elemRequest.setAttribute("deliveryPostalCode", itlm.common.XmlUtil.escape(invoice.getDeliveryPostalCode().trim()));
            elemRequest.setAttribute("deliveryTown", itlm.common.XmlUtil.escape(invoice.getDeliveryTown().trim()));
            elemRequest.setAttribute("deliveryCountryCode", itlm.common.XmlUtil.escape(invoice.getDeliveryCountryCode().trim()));
        }

        // Parcourt les articles de la facture.
        Enumeration enumItems = invoice.getItems().elements();

        // Items are written in the order the invoice's Vector returns them. An invoice with no
        // items gives a ddRequest with no item children.
        while (enumItems.hasMoreElements())
        {

            // Article courant.
            InvoiceItem invoiceItem = (InvoiceItem) enumItems.nextElement();

            // Construit un nouvel element d'article de la facture.
            Element elemItem = docRequest.createElement("item");
            // An empty text node makes each item element have content, so the serializer may write
            // it with separate start and end tags instead of a self-closing tag.
            elemItem.appendChild(docRequest.createTextNode(""));

            // Numero d'article.
            elemItem.setAttribute("itemNumber", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.itemNumber)));

            // Description de l'article.
            elemItem.setAttribute("itemDescription", itlm.common.XmlUtil.escape(invoiceItem.itemDescription));

            // Montant HT de cet article si quantite = 1
            elemItem.setAttribute("noVatOneItemAmount", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.noVatOneItemAmount)));

            // Nombre d'articles a acquerir.
            elemItem.setAttribute("quantity", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.quantity)));

            // Montant HT total de cet article.
            elemItem.setAttribute("noVatAmount", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.noVatAmount)));

            // Type de l'article.
            elemItem.setAttribute("itemType", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.itemType)));

            // Taux de TVA.
            elemItem.setAttribute("vatRate", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.vatRate)));

            // Montant de la TVA.
            elemItem.setAttribute("vatAmount", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.vatAmount)));

            // Code de répartition analytique
            elemItem.setAttribute("allocationCode", itlm.common.XmlUtil.escape(invoiceItem.allocationCode));

            // Reference de l'article
            elemItem.setAttribute("itemCode", itlm.common.XmlUtil.escape(invoiceItem.itemCode));

            // Ajoute cet article au message.
            elemRequest.appendChild(elemItem);
        }

        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de demande
     * d'authentification du payeur.
     *
     * @return une chaine de caracteres
     */
    private String buildAuthenticationRequest(String operatorName, String sessionTrackingId, String backUrl,
                                              int profilType, String profilEnhanced,
                                              String login, String password, String withoutAuthForm) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("authenticationRequest");

        // Insere le nom de l'operateur.
        if (operatorName.trim() != null && !operatorName.trim().equals("")) {
	        // storeId is optional in this request only. A blank operator name leaves the attribute
	        // out.
	        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));
        }

        // Insere l'URL de retour.
        elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(backUrl));

        // Insere l'identifiant de la session de l'internaute.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Insere le type de profil : merchant pour le type 2, client sinon.
        elemRequest.setAttribute("profilType", itlm.common.XmlUtil.escape(profilType == 2 ? "merchant" : "client"));

        // Insere le profil enhanced
        elemRequest.setAttribute("profilEnhanced", itlm.common.XmlUtil.escape(profilEnhanced));

        // Insere l'indicateur withoutAuthForm.
        elemRequest.setAttribute("withoutAuthForm", itlm.common.XmlUtil.escape(withoutAuthForm));

        // Insere les informations de compte si presentes.
        if (login != null) {
            // The login and password are each added only when non-null. An empty string is still
            // sent.
            elemRequest.setAttribute("login", itlm.common.XmlUtil.escape(login));
        }
        if (password != null) {
            elemRequest.setAttribute("password", itlm.common.XmlUtil.escape(password));
        }

        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de demande
     * d'un profil enhanced
     *
     */
    private String buildEnhancedProfilRequest(String operatorName, String sessionTrackingId) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("enhancedProfilRequest");

        // Insere le nom de l'operateur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        // Insere l'identifiant de la session de l'internaute.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Identification de la session externe, si necessaire
        AuthPending authPending;            // Authentification en attente
        // Unlike buildDaRequest and buildDaraRequest, a pending authentication is used here even
        // when its lcaSessionId is null. That value goes straight to escape().
        PendingMap  authPendingMap = CollectingTask.getTaskOne();  
        if (authPendingMap != null) {
        	authPending = (AuthPending) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		// The attribute is present only while an authentication for this session is
        		// pending.
        		elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(authPending.getLcaSessionId()));
        	}
        }

        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }


    /**
     * Construit et initialise la chaine de caracteres de la requete d'initialisation d'une URL.
     *
     * @return une chaine de caracteres.
     */
    private String buildInitUrlRequest(String host, String addr, String serviceCode, String serviceName, String backUrl, String errorUrl, String endUrl) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("initUrlRequest");

        // Insere l'adresse IP.
        elemRequest.setAttribute("ipAddr", itlm.common.XmlUtil.escape(host));

        // Insere l'identifiant.
        elemRequest.setAttribute("id", itlm.common.XmlUtil.escape(addr));

        // Insere le code du service.
        elemRequest.setAttribute("serviceCode", itlm.common.XmlUtil.escape(serviceCode));

        // Insere le nom du service.
        elemRequest.setAttribute("serviceName", itlm.common.XmlUtil.escape(serviceName));

        // Insere l'URL de retour.
        elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(backUrl));

        // Insere les URL d'erreur et de fin si definies
        if (errorUrl != null && !errorUrl.equals("")) {
    	    // These tests do not trim, so a value made only of spaces is still sent as errorUrl.
    	    elemRequest.setAttribute("errorUrl", itlm.common.XmlUtil.escape(errorUrl));
        }
        // endUrl is left out only when it is null or exactly empty.
        if (endUrl != null && !endUrl.equals("")) {
    	    elemRequest.setAttribute("endUrl", itlm.common.XmlUtil.escape(endUrl));
        }

        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de test
     * d'adresse IP.
     *
     * @param host adresse IP a tester.
     */
    private String buildIdentIpAddrEnabledRequest(String operatorName, String sessionTrackingId, String host) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("identIpAddrEnabledRequest");

        // Insere le nom de l'operateur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        //  Insere l'identifiant de la session de l'internaute.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Insere l'adresse IP.
        elemRequest.setAttribute("ipAddr", itlm.common.XmlUtil.escape(host));

        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caratcteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres pour la requete de renouveau de cle secrete.
     *
     * @param login Texte de l'identifiant du vendeur.
     * @return une chaine de caracteres.
     */
    private String buildRenewSecretKeyRequest(String login) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("renewSecretKeyRequest");

        // Insere le identifiant du vendeur.
        elemRequest.setAttribute("login", itlm.common.XmlUtil.escape(login));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de confirmation de
     * la sauvegarde d'une nouvelle cle secrete.
     *
     * @param saveDoneForDirectKit <code>true</code> si la cle a ete sauvee, <code>false</code>
     * sinon.
     */
    private String buildSaveNewKeyRequest(boolean saveDoneForDirectKit) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("saveNewKeyRequest");

        // Insere l'indicateur de sauvegarde.
        elemRequest.setAttribute("saveDoneForDirectKit", itlm.common.XmlUtil.escape(String.valueOf(saveDoneForDirectKit)));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la notificationn d'arret de la requete en cours.
     *
     * @param id Texte de l'identifiant de la requete.
     * @param cause Texte du pourquoi la requete est abandonee.
     * @return une chaine de caracteres.
     */
    private String buildStopRequest(String id, String cause) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("stop");

        // Insere l'identifiant de la requete.
        elemRequest.setAttribute("id", itlm.common.XmlUtil.escape(id));

        // Insere la raison de l'interruption de cett requete.
        elemRequest.setAttribute("cause", itlm.common.XmlUtil.escape(cause));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de liste des magasins.
     *
     * @param login Texte de l'identifiant du vendeur.
     * @return une chaine de caracteres.
     */
    private String buildStoreListRequest(String login) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("storeListRequest");

        // Insere le identifiant du vendeur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(login));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de test de systeme.
     *
     * @param attrValue Valeur de l'attribut epoch.
     * @return une chaine de caracteres.
     */
    private String buildSysTestRequest(long attrValue) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("systest");

        // Insere l'attribut epoch.
        elemRequest.setAttribute("epoch", itlm.common.XmlUtil.escape(Long.toString(attrValue)));

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de recuperation de la  liste des EnhancedStoreId
     * utilisateur.
     *
     * @param merchantId Texte de l'identifiant du vendeur.
     * @param sessionTrackingId Texte de l'identifiant de la session.
     * @param lcaUserId Texte de l'identifiant de l'utilisateur.
     * @return une chaine de caracteres.
     */
    private String buildUserStoreIdListRequest(String merchantId, String sessionTrackingId, String lcaUserId) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("userStoreIdListRequest");

        // Insere le identifiant Marchant.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(merchantId));
        
        // Insere le identifiant session transaction.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Insere le identifiant User.
        elemRequest.setAttribute("userId", itlm.common.XmlUtil.escape(lcaUserId));

        // Identification de la session externe, si necessaire
        AuthPending authPending;            // Authentification en attente
        // This follows the same pattern as buildEnhancedProfilRequest. The lcaSessionId of a
        // pending authentication is passed to escape() without a null check.
        PendingMap  authPendingMap = CollectingTask.getTaskOne();  
        if (authPendingMap != null) {
        	authPending = (AuthPending) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		// This request is linked to the external session only while the authentication is
        		// pending in the map.
        		elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(authPending.getLcaSessionId()));
        	}
        }

        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Recupere le lien d'abonnement.
     *
     * @param merchantId Texte de l'identifiant du vendeur.
     * @param sessionTrackingId Texte identifiant du client de la transaction.
     * @param subId Texte identifiant de l'abonnement.
     * @param URL Texte de retour apres une operation d'abonnement.
     * @throws ServiceNotAvailableException Service non disponible.
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @return URL de l'abonnement.
     */
    public static String getSubscriptionUrl(String merchantId, String sessionTrackingId, String subId,
		    									String URL) throws ServiceNotAvailableException, NullParameterException
    {

        //  Journal.
        itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".getSubscriptionUrl(" + merchantId + "," +
        			sessionTrackingId + "," + subId + "," + URL + ")", "");

        // Verifie que les parametres passes ne sont pas null
        if (merchantId == null || merchantId.trim().equals("") || sessionTrackingId == null ||
        	sessionTrackingId.trim().equals("") || subId == null || subId.trim().equals("") ||
        	URL == null || URL.trim().equals("")) {
            // No log line is written here, unlike in the other validating methods.
            throw new NullParameterException();
        }
        
        // Test si l'on est dans le cas d'un test
        if (merchantId.equals(InvoiceTestKit.TestId)) {
        	// Retourne l'url de test
            return InvoiceTestKit.getTestSubscriptionUrl(sessionTrackingId, subId, URL);
        }
        else {
            // Reponse du serveur.
            String response = null;

            // Construit la requete d'abonnement.
            String request = instance.buildDaraRequest(merchantId, sessionTrackingId, subId, URL);
            // Any failure while looking up or sending becomes a ServiceNotAvailableException, so
            // callers see one exception type. The cause is kept only in the log.
            try {
                // Recherche la structure d'authentification en attente
                Object authPending = CollectingTask.getTaskOne().get(sessionTrackingId);

                // Envoie la requete et attend la reponse.
                response = (String) instance.sendXmlRequest(true, request, authPending);

                //  Journal.
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 7, instance + ".getSubscriptionUrl()", "response  = " + response);
            }
            catch (Exception ex) {
                //  Journal.
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 3, instance + ".getSubscriptionUrl()",
                                                                                        "".concat(ex.toString()), ex);

                // Generation d'une exception.
                throw new ServiceNotAvailableException();
            }

            // Retourne la reponse du serveur.
            return response;
        }
    }

    /**
     * Suspend le thread courant en attendant la reponse a une demande d'abonnement
     * d'un client.
     *
     * @param host premier identifiant, transmis au journal.
     * @param addr second identifiant, transmis au journal.
     * @param urlRedirect l'URL de redirection (cle de DaraPending).
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @throws InterruptedException interruption de l'objet en attente.
     *
     */
    public static void waitForSubscriptionResponse(String host, String addr, String urlRedirect) throws NullParameterException, InterruptedException
    {
        // Journal.
        itlm.logging.Logger.log(host, addr, 6, instance + ".waitForSubscriptionResponse(" + host + "," + addr + ")", "BEGIN");

        // Teste la validite des parametres recus
        if (host == null || host.trim().equals("") || addr == null || addr.trim().equals("") ||
            urlRedirect == null || urlRedirect.trim().equals("")) {
            // Blank values are rejected in the same way as null ones, because of the
            // trim().equals("") tests.
            itlm.logging.Logger.log(host, addr, 4, instance + ".waitForSubscriptionResponse()", "NullParameterException");
            // No lookup in the subscription map is made for rejected arguments.
            throw new NullParameterException();
        }
        
        // Recherche la struture de l'abonnement en attente
        DaraPending daraPending = (DaraPending) CollectingTask.getTaskFour().get(urlRedirect);

        // Teste si une demande d'abonnement est en attente
        if (daraPending != null) {
        	// Object.wait() requires the monitor of daraPending. Locking the pending subscription
        	// itself keeps waiters on different urlRedirect keys independent.
        	synchronized (daraPending) {
        	       	// Suspension en attente d'un evenement, ou de l'interruption du thread
	                try {
		                // Attend que la reponse a la requete soit operee.
		                if (daraPending.getResponse() == null) {
		                    // This line is logged only when the thread actually suspends. An
		                    // already answered subscription skips it.
		                    itlm.logging.Logger.log(host, addr, 7, instance + ".waitForSubscriptionResponse()", "wait on daraPending urlRedirect=" + urlRedirect);
		                    // This is the same pattern as the authorisation wait. Checking for a
		                    // response and suspending under the daraPending monitor makes sure a
		                    // response stored before the check is not waited on.
		                    daraPending.wait();
		                }
		                // Journal.
		                itlm.logging.Logger.log(host, addr, 6, instance + ".waitForSubscriptionResponse()", "END");
	                }
	                catch (InterruptedException e) {
		                // Journal.
		                itlm.logging.Logger.log(host, addr, 3, instance + ".waitForSubscriptionResponse() ", " ".concat(e.toString()), e);

		                // Re-lance l'exception
		                throw e;
		            }
        	}
        }
        // A missing DaraPending for urlRedirect ends the method normally, without waiting and
        // without an exception.
        return;
    }

    /**
     * Indique si l'abonnement est autorise.
     *
     * @param merchantId Texte de l'identifiant du vendeur.
     * @param sessionTrackingId Texte identifiant du client de la transaction.
     * @param urlRedirect Texte URL identifiant l'abonnement.
     * @throws NoSuchSubscriptionRequestException Code de requete d'abonnement introuvable.
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @throws InvalidStoreIdException Code de la store invalide.
     * @throws InvalidSessionTrackingIdException Code de la session invalide.
     * @return <code>true</code> si l'abonnement est acepte, <code>false</code> sinon.
     */
    public static boolean isSubscriptionAllowed(String merchantId, String sessionTrackingId, String urlRedirect) 
    	throws NullParameterException, NoSuchSubscriptionRequestException, InvalidStoreIdException, InvalidSessionTrackingIdException
    {
        //  Journal.
        itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".isSubscriptionAllowed(" + merchantId +
                        "," + sessionTrackingId + "," + urlRedirect + ")", "");

        // Verifie que les parametres passes ne sont pas null
        if (merchantId == null || merchantId.trim().equals("") || sessionTrackingId == null ||
        		sessionTrackingId.trim().equals("") || urlRedirect == null || urlRedirect.trim().equals("")) {
            // This covers null or blank values of any of the three arguments.
            itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "NullParameterException");
            throw new NullParameterException();
        }

        // Recherche la demande d'abonnement en attente
        DaraPending daraPending = (DaraPending) CollectingTask.getTaskFour().get(urlRedirect);

        // Verifie l'existence de la demande d'abonnement
        boolean allow;
        // An unknown urlRedirect is reported as an exception, not as false. A false result
        // therefore always means a request was found with a non-zero error code.
        if (daraPending == null) {
            itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "no daraPending for urlRedirect=" + urlRedirect);
            // The store identity is compared only after the request is known to exist.
            throw new NoSuchSubscriptionRequestException();
        }
        else {
            // Teste l'identite du vendeur pour cette souscription
            if (merchantId != null && daraPending.getStoreId().equals(merchantId)) {
                // Teste l'identite de la session pour cette souscription
                if (sessionTrackingId != null && daraPending.getSessionTrackingId().equals(sessionTrackingId)) {
                    // Teste la validite du code de retour
                    if (daraPending.getErrorCode() == 0) {
                        // Only an error code of exactly 0 allows the subscription. Any other
                        // value, negative included, gives false.
                        allow = true;
                        itlm.logging.Logger.log(merchantId, sessionTrackingId, 7, instance + ".isSubscriptionAllowed()", "response=true");
                    }
                    else {
                        // A matching request with a non-zero error code is a normal answer, not an
                        // exception.
                        allow = false;
                        itlm.logging.Logger.log(merchantId, sessionTrackingId, 7, instance + ".isSubscriptionAllowed()", "response=false");
                    }
                }
                else {
                    itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "InvalidSessionTrackingIdException");
                	// The store matched but the session did not. This stops one session from
                	// reading another session's subscription result under the same store.
                	throw new InvalidSessionTrackingIdException();
                }
            }
            else {
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "InvalidStoreIdException");
                // The request exists but belongs to another store.
                throw new InvalidStoreIdException();
            }
        }

        // allow is assigned on every path that does not throw.
        return allow;
    }

    /**
     * Rend le code d'erreur retourne de la transaction.
     *
     * @param merchantId Texte identifiant du vendeur.
     * @param sessionTrackingId Texte identifiant du client.
     * @param urlRedirect Texte URL personnalisee associe a l'abonnement.
     * @throws NoSuchSubscriptionRequestException Code de requete d'abonnement introuvable.
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @throws InvalidStoreIdException Code de la store invalide.
     * @throws InvalidSessionTrackingIdException Code de la session invalide.
     * @return Code d'erreur ou 0 si correctement execute.
     */
    public static int getSubscriptionError(String merchantId, String sessionTrackingId, String urlRedirect) 
    	throws NullParameterException, NoSuchSubscriptionRequestException, InvalidStoreIdException, InvalidSessionTrackingIdException
    {

        //  Journal.
        itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".getSubscriptionError(" + merchantId + "," +
                        sessionTrackingId + "," + urlRedirect + ")", "");

        // Verifie que les parametres passes ne sont pas null
        if (merchantId == null || merchantId.trim().equals("") || sessionTrackingId == null ||
        	sessionTrackingId.trim().equals("")) {
            // urlRedirect is left out of this check on purpose, because a blank value selects the
            // sessionTrackingId lookup below. Unlike the other public methods, this one throws
            // without a log line first.
            throw new NullParameterException();
        }

        // Cherche (grace a l'url) ou a la session la ligne de la requete d'abonnement
        DaraPending daraPending;
        // urlRedirect is optional here, unlike in isSubscriptionAllowed. When it is null or blank,
        // the pending subscription is looked up under sessionTrackingId in the same map.
        if (urlRedirect != null && !urlRedirect.trim().equals("")) {
        	daraPending = (DaraPending) CollectingTask.getTaskFour().get(urlRedirect);
        }
        else {
        	// This is the fallback key. The entry is found only if the map also holds the request
        	// under the session identifier.
        	daraPending = (DaraPending) CollectingTask.getTaskFour().get(sessionTrackingId);
        }                
        
        // Verifie l'existence de la demande d'abonnement
        int response;
        // When no request is found, the lookup key may be the session rather than the URL shown in
        // the log message.
        if (daraPending == null) {
            itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".getSubscriptionError()", "no daraPending for urlRedirect = " + urlRedirect);
            throw new NoSuchSubscriptionRequestException();
        }
        else {
            // Teste l'identite du vendeur pour cette souscription
            if (daraPending.getStoreId().equals(merchantId)) {
                // Teste l'identite de la session pour cette souscription
                if (!daraPending.getSessionTrackingId().equals(sessionTrackingId)) {
            		// A session mismatch is thrown here without any log entry.
            		throw new InvalidSessionTrackingIdException();
                }
                // The error code is returned whatever its value. Zero means success, and any other
                // value is passed through unchanged.
                response = daraPending.getErrorCode();
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".getSubscriptionError()", "response=" + response);
            }
            else {
                // A store mismatch is thrown without a log entry, unlike in isSubscriptionAllowed.
                throw new InvalidStoreIdException();
            }
        }

        // Every path that reaches this line has assigned response; the other paths throw.
        return response;
    }

    /**
     * Construit la chaine de caracteres de la requete d'abonnement.
     *
     * @return Texte de la requete d'abonnement.
     */
    private String buildDaraRequest(String merchantId, String sessionTrackingId, String subId, String urlRedirect) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("daraRequest");

        // Insere le nom de l'operateur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(merchantId));

        // Insere l'id. transaction de l'operateur.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));
    
     	// Insere l'Id. de l'abonnement.
        elemRequest.setAttribute("subId", itlm.common.XmlUtil.escape(subId));
    
        // Insere l'URL de retour.
        elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(urlRedirect));

        // Identification de la session externe, si necessaire
        AuthPending authPending;            // Authentification en attente
        // The subscription request carries the lcaSessionId only when a pending authentication for
        // this session has one. A null id adds no attribute.
        PendingMap  authPendingMap = CollectingTask.getTaskOne();  
        if (authPendingMap != null) {
        	authPending = (AuthPending) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		String lcaSessionId = authPending.getLcaSessionId();
        		// A null id is skipped here rather than being passed to escape().
        		if (lcaSessionId != null) {
        			elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(lcaSessionId));
        		}
        	}
        }
        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * The method is package-private and returns the shared instance unchanged, which may be null
     * if it was never assigned.
     */
    static DirectKit getInstance() {
    	return instance;
    }

    // Delegation to the private static method.
    static void delegateVectorOp(String saleId, Vector vectorOne, Vector vectorTwo) {
    	// This gives package access to a private static operation, with the arguments passed
    	// through in the same order.
    	notifyCallingUrl2(saleId, vectorOne, vectorTwo);
    }

    // Delegation to the private static method.
    static void delegateStringOp(String urlRedirect, String saleId) {
    	// This gives package access to a private static operation. Note the argument order:
    	// urlRedirect first, then saleId.
    	notifyCallingUrl3(urlRedirect, saleId);
    }
}
