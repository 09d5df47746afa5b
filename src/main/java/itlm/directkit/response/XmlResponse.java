package itlm.directkit.response;

import java.util.Hashtable;

/**
 * A message from DirectLCA, as parsed by MessageParser: the attributes of its root element.
 * Each message type the kit handles has its own subclass.
 */
public class XmlResponse {

    /** The root element's attributes, name -> value (unescaped). */
    public Hashtable params = new Hashtable();

    /**
     * The class name followed by the Hashtable's form, e.g.
     * itlm.directkit.response.DaDone{storeId=s1}.
     */
    public String toString() {
        return getClass().getName() + params;
    }
}
