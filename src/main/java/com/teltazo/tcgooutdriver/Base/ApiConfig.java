package com.teltazo.tcgooutdriver.Base;

/**
 * Server and map-service settings. The values are settings for this build, not real keys.
 */
public class ApiConfig {
    /** Root of the app's server; API methods live under baseUrl + "api/". */
    public static final String baseUrl = "http://app.example/";
    /** Map service key, sent as "ak". */
    public static final String mapApiKey = "driver-app-key";
    /** Trace service id. */
    public static final long traceServiceId = 100001;
    /** Signing certificate fingerprint and package, sent as "mcode". */
    public static final String certFingerprint = "00:00:00:00:00:00:00:00:00:00;com.teltazo.tcgooutdriver";
}
