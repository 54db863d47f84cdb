package com.pritetec.cipclient;

/**
 * Holds the server endpoint and sender id. The registration URL is BASE_URL followed by
 * REGISTER_PATH.
 */
public final class ServerConfig {





    public static String getRegisterPath() {
        return REGISTER_PATH;
    }

    public static String getProjectId() {
        return ServerConfig.SENDER_ID;
    }

    /**
     * The system property cip.server, when set, points the app at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("cip.server", BASE_URL);
    }

    private static final String BASE_URL = "https://registration-server.example/";
    private static final String REGISTER_PATH = "cipserv/register.php";
    private static final String SENDER_ID ="YOUR_SENDER_ID";

}
