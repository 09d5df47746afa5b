package itlm.directkit;

/**
 * Profile of an identified shopper, as the authenticationDone message carries it.
 * Each field is read by the profile getter of DirectKit named in its comment (numbers are the
 * codes queryProfil selects them by).
 */
public class AuthInfo {

    /** 10000, getDeliveryAddress1 */
    public String deliveryAddress1 = null;
    /** 10001, getDeliveryAddress2 */
    public String deliveryAddress2 = null;
    /** 10003, getCompanyBillingPeriod */
    public String companyBillingPeriod = null;
    /** 10004, getCompanyPaymentCondition */
    public String companyPaymentCondition = null;
    /** 10005, getCompanyVatNumber */
    public String companyVatNumber = null;
    /** 10006, getCompanyName */
    public String companyName = null;
    /** 10007, getCompanySiretNumber */
    public String companySiretNumber = null;
    /** 10008, getCompanyTcproAccount */
    public String companyTcproAccount = null;
    /** 10009, getPostalCodeDeliveryAddress */
    public String deliveryPostalCode = null;
    /** 10010, getTownDeliveryAddress */
    public String deliveryTown = null;
    /** 10011, getBillingAddress1 */
    public String billingAddress1 = null;
    /** 10012, getBillingAddress2 */
    public String billingAddress2 = null;
    /** 10013, getPostalCodeBillingAddress */
    public String billingPostalCode = null;
    /** 10014, getTownBillingAddress */
    public String billingTown = null;
    /** 10015, getFirstName */
    public String firstName = null;
    /** 10016, getLastName */
    public String lastName = null;
    /** 10017, getCountryCodeBillingAddress */
    public String billingCountryCode = null;
    /** 10018, getCountryCodeDeliveryAddress */
    public String deliveryCountryCode = null;
    /** 10019, getUserRight */
    public String userRight = null;
    /** 10020, isAbleToModifyDeliveryAddress */
    public boolean ableToModifyDeliveryAddress = false;
    /** 10021, getEMailAddress */
    public String emailAddress = null;
    /** 10022, getPhoneNumber */
    public String phoneNumber = null;
    /** 10029, isIdentifiedByIpAddr */
    public boolean identifiedByIpAddr = false;
}
