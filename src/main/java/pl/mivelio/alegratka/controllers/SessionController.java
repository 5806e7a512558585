package pl.mivelio.alegratka.controllers;

/**
 * Holds the session hash sent as X-Hash with every API call (null before login)
 */
public class SessionController {

    private static SessionController instance = null;

    private String authCode = null;

    public static SessionController getInstance() {
        if (instance == null) {
            instance = new SessionController();
        }

        return instance;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * Null clears the hash. LoginController.renewSession sets it from the stored session.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
}
