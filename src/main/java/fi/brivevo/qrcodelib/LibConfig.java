package fi.brivevo.qrcodelib;

/**
 * Config class for QR code library
 *
 */
public class LibConfig {

    /**
     * Default value for automatic focus interval in milliseconds
     */
    public static final long AUTOFOCUS_DEFAULT_INTERVAL = 1500;

}
