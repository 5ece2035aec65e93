/*
 * Holds the compile-time endpoint addresses, update manifest address, app version and User-Agent
 * string. APP_VERSION and APP_VERSION_CODE are separate literals from BuildConfig, so changing one
 * does not change the other.
 */
package de.tornera.mobile.v4;

/** Central construction-time configuration for this release artifact. */
public final class AppConfig {
    public static final String API_BASE = "https://platform.example/api/v1.php";
    public static final String CONTRACT_API_BASE = "https://platform.example/contract-desktop-api.php";
    public static final String UPDATE_MANIFEST = "https://platform.example/updates/zeitkommando.json";
    public static final String APP_VERSION = "4.3.29";
    public static final int APP_VERSION_CODE = 116;
    public static final String USER_AGENT = "Zeitkommando-Android/" + APP_VERSION;
    public static final String MAILBOX_API_BASE = "https://platform.example/api/mailbox-v1.php";

    private AppConfig() {
    }
}
