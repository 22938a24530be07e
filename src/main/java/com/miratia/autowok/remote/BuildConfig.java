package com.miratia.autowok.remote;

/** Version and API origin. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.miratia.autowok.remote";
    public static final String VERSION_NAME = "0.4.5";
    public static final int VERSION_CODE = 9;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    /** The system property autowok.appServer points it elsewhere, such as at the stand-in in stubs/. */
    public static final String API_BASE_URL = System.getProperty("autowok.appServer", "https://app-server.example");
    public static final String SECURE_PAYLOAD_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmTER+9zKBjY+4SGuXve6H/SrQgvWtK9m58A3BRbyEqOIPqGVXsDTboM3wzEaaKfhIf1JFy4ZLDA7qM2fJRn6wwoM304ALCrTZJe2zZYF6oInFh/ld1pGP1adC8Xxk/Qk6avceLn8ltYc7QSqSBnbjvcLKyg4X7FSKwaZEQoSYmD50o6PhhpcbJay8bBzBUl+ReZ1R8EtwTExsiiqWFeDPNI1w1xOe5yrt1QxkCBigAVf9GtFy8ZVNYwL6TlrieNVfQx6NzPlS73Z8rZ6UVshcAQOHBDYVJ998bEDCPW0ojQzgHE7chWFO8cOU46o5ftVj96YWhvr8cD+qMiiXBlcswIDAQAB";
}
