package itlm.directkit;

/**
 * Profile of an identified shopper, as the authenticationDone message carries it.
 * Each field is read by the profile getter of DirectKit named in its comment (numbers are the
 * codes queryProfil selects them by).
 */
public class AuthInfo {

    /** 10000, getDeliveryAddress1 */
    public String field10000 = null;
    /** 10001, getDeliveryAddress2 */
    public String field10001 = null;
    /** 10003, getCompanyBillingPeriod */
    public String field10003 = null;
    /** 10004, getCompanyPaymentCondition */
    public String field10004 = null;
    /** 10005, getCompanyVatNumber */
    public String field10005 = null;
    /** 10006, getCompanyName */
    public String field10006 = null;
    /** 10007, getCompanySiretNumber */
    public String field10007 = null;
    /** 10008, getCompanyTcproAccount */
    public String field10008 = null;
    /** 10009, getPostalCodeDeliveryAddress */
    public String deliveryPostalCode = null;
    /** 10010, getTownDeliveryAddress */
    public String deliveryTown = null;
    /** 10011, getBillingAddress1 */
    public String field10011 = null;
    /** 10012, getBillingAddress2 */
    public String field10012 = null;
    /** 10013, getPostalCodeBillingAddress */
    public String billingPostalCode = null;
    /** 10014, getTownBillingAddress */
    public String billingTown = null;
    /** 10015, getFirstName */
    public String field10015 = null;
    /** 10016, getLastName */
    public String lastName = null;
    /** 10017, getCountryCodeBillingAddress */
    public String field10017 = null;
    /** 10018, getCountryCodeDeliveryAddress */
    public String field10018 = null;
    /** 10019, getUserRight */
    public String userRight = null;
    /** 10020, isAbleToModifyDeliveryAddress */
    public boolean flag10020 = false;
    /** 10021, getEMailAddress */
    public String field10021 = null;
    /** 10022, getPhoneNumber */
    public String phoneNumber = null;
    /** 10029, isIdentifiedByIpAddr */
    public boolean flag10029 = false;
}
