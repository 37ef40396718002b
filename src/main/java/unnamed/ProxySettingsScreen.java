package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Connection settings applied to every URL the program opens: settings[0] is a suffix appended to
 * each URL (e.g. ";deviceside=true"), settings[1] an extra HTTP request header "Name: value",
 * settings[2] the banner mode ("2" = server banners on). Empty means none.
 */
public final class ProxySettingsScreen {

    public static String[] settings = { "", "", "2" };

    private ProxySettingsScreen() {
    }

    /** Returns the URL with the configured suffix appended. */
    public static String decorateUrl(String url) {
        String suffix = settings[0];
        if (url == null || suffix == null || suffix.length() == 0) {
            return url;
        }
        return url + suffix;
    }

    /** Sets the configured extra request header, if any, on the connection. */
    public static void applyProxyHeaders(HttpConnection connection) throws IOException {
        String header = settings[1];
        if (header == null) {
            return;
        }
        int colon = header.indexOf(':');
        if (colon > 0) {
            connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
    }
}
