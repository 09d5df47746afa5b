package itlm.directkit;

/**
 * A request sent to DirectLCA and, once it arrives, the answer that carries the same message id.
 * The sending thread waits on this object; the link's reader thread sets the answer and wakes it.
 */
public class ResponseMessage {

    private String id;
    private String request;
    /**
     * null means no answer yet. The reader sets the answer and notifies while holding this
     * object's lock, so a waiter should check it under that lock.
     */
    private String response = null;

    public ResponseMessage(String id, String request) {
        this.id = id;
        this.request = request;
    }

    /** The 8-digit message id. */
    public String getId() {
        return id;
    }

    /** The XML of the request. */
    public String getRequest() {
        return request;
    }

    /** The XML of the answer, null until it arrives. */
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
