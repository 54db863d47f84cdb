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

    public static String getBaseUrl() {
        return BASE_URL;
    }

    private static final String BASE_URL = "https://registration-server.example/";
    private static final String REGISTER_PATH = "cipserv/register.php";
    private static final String SENDER_ID ="YOUR_SENDER_ID";

}
