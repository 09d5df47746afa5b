package itlm.directkit;

/**
 * Container des informations de base d'un marchand.
 */
public class Store {

    /** Identificateur du marchand  */
    protected String storeId = null;
    /** Nom commercial du marchand  */
    protected String storeName = null;
    /** URL du serveur du marchand  */
    protected String storeUrl = null;
    /** Description quelconque du marchand  */
    protected String storeDescription = null;

    /**
     * Constructeur cr&eacute;ant un container avec les valeurs indiqu&eacute;es :
     * @param storeId identificateur du marchand
     * @param storeName nom commercial du marchand
     * @param storeUrl l'URL du serveur du marchand
     * @param storeDescription description quelconque du marchand
     */
    public Store(String storeId, String storeName, String storeUrl, String storeDescription) {
        // Values are stored as given; null is accepted for every field and the getters return it
        // unchanged.
        this.storeId = storeId;
        this.storeName = storeName;
        this.storeUrl = storeUrl;
        this.storeDescription = storeDescription;
    }

    /**
     * R&eacute;cup&eacute;ration de la description du marchand
     * @return la description du marchand
     */
    public String getStoreDescription() {
        return storeDescription;
    }

    /**
     * R&eacute;cup&eacute;ration de l'ID du marchand
     * @return l'identification du marchand
     */
    public String getStoreId() {
        return storeId;
    }

    /**
     * R&eacute;cup&eacute;ration du nom commercial du marchand
     * @return le nom commercial du marchand
     */
    public String getStoreName() {
        return storeName;
    }

    /**
     * R&eacute;cup&eacute;ration de l'adresse du marchand
     * @return l'URL du serveur du marchand
     */
    public String getStoreUrl() {
        return storeUrl;
    }
}
