// Host stand-in: the Dropbox SDK calls https://api.dropboxapi.com and https://content.dropboxapi.com,
// which can't be reached here. Installed once per JVM as java.net's URLStreamHandlerFactory, this
// sends those calls as plain http to the Dropbox API stand-in (servers.DropboxApiServer) on
// 127.0.0.1 at the port given last to to(port); every other URL keeps the JDK's own handler.
package hoststandin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class DropboxRoute {
    // A system property, not a field: each Robolectric sandbox loads this class anew.
    private static final String PORT = "hoststandin.dropbox.port";

    public static synchronized void to(int port) throws IOException {
        if (System.getProperty(PORT) == null) {
            // Made before the factory is set, this URL keeps the JDK's https handler; a URL made
            // against it with the same protocol inherits that handler.
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, null);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    URL to = u.getHost().endsWith("dropboxapi.com")
                            ? new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), u.getFile())
                            : new URL(jdkHttps, u.toExternalForm());
                    return p == null ? to.openConnection() : to.openConnection(p);
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            });
        }
        System.setProperty(PORT, String.valueOf(port));
    }
}
