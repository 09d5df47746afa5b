package itlm.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers of the request builders. Values are escaped once, with escape(), when they are set
 * as attributes; serialize() writes them as they are.
 */
public class XmlUtil {

    /** Escapes the XML special characters; null gives an empty string. */
    public static String escape(String value) {
        if (value == null) return "";
        // Sized to the unescaped length. Each special character grows the text, e.g. "a&b" becomes
        // "a&amp;b", 7 characters.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Writes the document on one line, without declaration. */
    public static String serialize(Document document) {
        StringBuffer sb = new StringBuffer();
        write(document.getDocumentElement(), sb);
        return sb.toString();
    }

    private static void write(Element element, StringBuffer sb) {
        sb.append('<').append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Values are written as stored. One set without escape() goes out raw, so a quote in
            // it would end the attribute.
            sb.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
        }
        NodeList children = element.getChildNodes();
        // Only an element with no child node at all, text included, is written self-closed, e.g.
        // <a/>.
        if (children.getLength() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Any node that is not an element is appended by its value, with no escaping.
            if (child instanceof Element) write((Element) child, sb);
            else sb.append(child.getNodeValue());
        }
        sb.append("</").append(element.getTagName()).append('>');
    }
}
