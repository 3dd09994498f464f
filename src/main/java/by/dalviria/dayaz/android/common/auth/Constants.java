package by.dalviria.dayaz.android.common.auth;

/**
 * This class contains the Constants used for authentication.
 */
public class Constants {

    /**
     * Account type id
     */
    public static final String ACCOUNT_TYPE = "by.dalviria.dayaz.android.common.auth";

    /**
     * Authtoken type
     */
    public static final String  USER_LOGIN = "userLogin";

    /**
     * These are account user-data keys; LoginService reads USER_LOGIN as the auth token.
     */
    public static final String  SESSION_ID_LOGIN = "sessionIDLogin";

    public static final String  UNIC_LOGIN = "unicLogin";

    /**
     * This is the name of key for loggin status
     */
    public static final String LOGGED_IN = "LOGGED";

    /**
     * This is the name of key for session number
     */
    public static final String SESSION_NUM = "sessionNum";



    /**
     * Error code
     */
    public static final String CODE_ERROR_USER_NOT_FOUND = "1";
    /**
     * Error codes are strings, so compare them as text with equals, not as numbers.
     */
    public static final String CODE_ERROR_PASSWORD_INCORRECT = "2";

}
