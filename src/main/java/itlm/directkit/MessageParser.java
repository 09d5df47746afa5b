/*
 * Builds a typed message object from one DirectLCA XML text. The text is parsed with the JDK DOM
 * parser, the tag of the root element picks the XmlResponse subclass, and every root attribute is
 * copied into that object's params table. Three kinds then get extra fields: an authenticationDone
 * gets an AuthInfo built from those params, and the two list answers get the elements nested under
 * the root. A null argument or text that does not parse gives null, so callers must check for it.
 */
package itlm.directkit;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import itlm.directkit.response.AuthenticationDone;
import itlm.directkit.response.AuthenticationResponse;
import itlm.directkit.response.ChangeToNewKeyResponse;
import itlm.directkit.response.DaDone;
import itlm.directkit.response.DaResponse;
import itlm.directkit.response.DaraDone;
import itlm.directkit.response.DaraResponse;
import itlm.directkit.response.DdDone;
import itlm.directkit.response.IdentIpAddrEnabledResponse;
import itlm.directkit.response.InitUrlResponse;
import itlm.directkit.response.RenewSecretKeyResponse;
import itlm.directkit.response.SaveNewKeyResponse;
import itlm.directkit.response.ShutdownMessage;
import itlm.directkit.response.StartMessage;
import itlm.directkit.response.StopMessage;
import itlm.directkit.response.StoreListResponse;
import itlm.directkit.response.SystestMessage;
import itlm.directkit.response.UserStoreIdListResponse;
import itlm.directkit.response.XmlResponse;
import itlm.logging.Logger;

/**
 * Turns the XML of a DirectLCA message into the XmlResponse subclass named by its root element.
 */
public class MessageParser {

    /**
     * Parses one message. The root element's attributes go to params; the profile of an
     * authenticationDone and the child elements of the list answers go to their own fields.
     * Any other root element gives a plain XmlResponse.
     *
     * @return the message, or null for null or text that is not XML
     */
    public static XmlResponse parse(String xml) {
        // A null argument returns null without logging, unlike text that fails to parse.
        if (xml == null) return null;
        Element root;
        try {
            // Each call gets a new factory and builder, so no parser state is carried from one
            // message to the next.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler throws on a fatal error without printing it to stderr.
            builder.setErrorHandler(new DefaultHandler());
            // The parser reads characters through a StringReader, so no byte encoding is detected
            // or applied.
            root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            // The raw text and the parser's message go to the log, and the caller gets null, as
            // for a null argument.
            Logger.log(4, "MessageParser.parse()", "Not XML : " + xml + " (" + e.getMessage() + ")");
            return null;
        }
        // getTagName gives the qualified name, so a prefixed root such as "x:start" matches no
        // branch below and yields a plain XmlResponse.
        String name = root.getTagName();
        XmlResponse message;
        // Tags are compared exactly and case-sensitively: for example, <daDone .../> gives a
        // DaDone, while <DaDone .../> gives a plain XmlResponse.
        if (name.equals("authenticationResponse")) message = new AuthenticationResponse();
        else if (name.equals("authenticationDone")) message = new AuthenticationDone();
        else if (name.equals("daResponse")) message = new DaResponse();
        else if (name.equals("daDone")) message = new DaDone();
        else if (name.equals("daraResponse")) message = new DaraResponse();
        else if (name.equals("daraDone")) message = new DaraDone();
        else if (name.equals("ddDone")) message = new DdDone();
        else if (name.equals("initUrlResponse")) message = new InitUrlResponse();
        else if (name.equals("identIpAddrEnabledResponse")) message = new IdentIpAddrEnabledResponse();
        else if (name.equals("storeListResponse")) message = new StoreListResponse();
        else if (name.equals("userStoreIdListResponse")) message = new UserStoreIdListResponse();
        else if (name.equals("renewSecretKeyResponse")) message = new RenewSecretKeyResponse();
        else if (name.equals("changeToNewKeyResponse")) message = new ChangeToNewKeyResponse();
        else if (name.equals("saveNewKeyResponse")) message = new SaveNewKeyResponse();
        else if (name.equals("start")) message = new StartMessage();
        else if (name.equals("stop")) message = new StopMessage();
        else if (name.equals("systest")) message = new SystestMessage();
        else if (name.equals("shutdown")) message = new ShutdownMessage();
        else message = new XmlResponse();

        // Every root attribute goes into params under its own name. XML forbids repeated attribute
        // names, so each key is put once, and any repeat fails the parse above.
        NamedNodeMap attributes = root.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            message.params.put(attribute.getName(), attribute.getValue());
        }

        // profil reads from params, so it must run after the attribute copy; the message then
        // keeps both the raw params and the AuthInfo.
        if (message instanceof AuthenticationDone) {
            ((AuthenticationDone) message).authInfo = profil(message.params);
        } else if (message instanceof StoreListResponse) {
            // getElementsByTagName searches every descendant in document order, not only direct
            // children, so a store element nested at any depth is added too.
            NodeList stores = root.getElementsByTagName("store");
            for (int i = 0; i < stores.getLength(); i++) {
                // A store element without one of the four attributes gives that Store field null
                // rather than an empty string.
                Element store = (Element) stores.item(i);
                ((StoreListResponse) message).storeList.addElement(new Store(attribute(store, "storeId"),
                        attribute(store, "storeName"), attribute(store, "storeUrl"), attribute(store, "storeDescription")));
            }
        } else if (message instanceof UserStoreIdListResponse) {
            // Each userStoreId adds its value attribute; an element without one adds null to the
            // vector.
            NodeList ids = root.getElementsByTagName("userStoreId");
            for (int i = 0; i < ids.getLength(); i++) {
                ((UserStoreIdListResponse) message).userStoreIds.addElement(attribute((Element) ids.item(i), "value"));
            }
        }
        // For a root not listed above, the message carries only its params.
        return message;
    }

    /** The value of an attribute, null when the element has none of that name. */
    private static String attribute(Element element, String name) {
        Attr attribute = element.getAttributeNode(name);
        // getAttributeNode is used because getAttribute returns an empty string for a missing
        // attribute; this way, absent stays null and value="" stays empty.
        return (attribute == null) ? null : attribute.getValue();
    }

    /** The shopper's profile, each field from the attribute of the same name. */
    private static AuthInfo profil(Hashtable params) {
        // Each string field is null when its attribute is absent.
        AuthInfo profil = new AuthInfo();
        profil.deliveryAddress1 = (String) params.get("deliveryAddress1");
        profil.deliveryAddress2 = (String) params.get("deliveryAddress2");
        profil.companyBillingPeriod = (String) params.get("companyBillingPeriod");
        profil.companyPaymentCondition = (String) params.get("companyPaymentCondition");
        profil.companyVatNumber = (String) params.get("companyVatNumber");
        profil.companyName = (String) params.get("companyName");
        profil.companySiretNumber = (String) params.get("companySiretNumber");
        profil.companyTcproAccount = (String) params.get("companyTcproAccount");
        profil.deliveryPostalCode = (String) params.get("deliveryPostalCode");
        profil.deliveryTown = (String) params.get("deliveryTown");
        profil.billingAddress1 = (String) params.get("billingAddress1");
        profil.billingAddress2 = (String) params.get("billingAddress2");
        profil.billingPostalCode = (String) params.get("billingPostalCode");
        profil.billingTown = (String) params.get("billingTown");
        profil.firstName = (String) params.get("firstName");
        profil.lastName = (String) params.get("lastName");
        profil.billingCountryCode = (String) params.get("billingCountryCode");
        profil.deliveryCountryCode = (String) params.get("deliveryCountryCode");
        profil.userRight = (String) params.get("userRight");
        // Only the exact text "true" gives true; "TRUE", "yes" or a missing attribute all give
        // false.
        profil.ableToModifyDeliveryAddress = "true".equals(params.get("ableToModifyDeliveryAddress"));
        profil.emailAddress = (String) params.get("emailAddress");
        profil.phoneNumber = (String) params.get("phoneNumber");
        // Same rule as ableToModifyDeliveryAddress: only exactly "true" sets the flag.
        profil.identifiedByIpAddr = "true".equals(params.get("identifiedByIpAddr"));
        return profil;
    }
}
