// Stands in for Android's https URLConnection behaviour on a plain JVM (Robolectric runs):
// Android's connection throws FileNotFoundException from getInputStream for every status >= 400,
// the JDK's only for 404 and 410, and the app reads error bodies only in that catch
// (NetworkManager.executeSecureHttp). Everything else is the JDK's own https connection.
package com.d4d.anelbee.stub.host;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sets itself once as the JVM-wide URL handler factory for https and hands out Conn, a wrapper
 * that forwards each call to the JDK's own connection, opened through jdk. Its getInputStream
 * answers a 500 with FileNotFoundException, as Android does, where the JDK's connection would
 * throw a plain IOException; a 404 gives FileNotFoundException from both.
 */
public final class AndroidHttps implements URLStreamHandlerFactory {

    /** Made before the factory is set, so it carries the JDK's https handler; new URL(jdk, spec) inherits it. */
    private static URL jdk;

    /** Routes "https" URLs of this JVM through the Android-like connection. Idempotent. */
    public static synchronized void install() {
        if (jdk != null) return;
        try {
            URL base = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new AndroidHttps());
            jdk = base;
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error e) {
            // A factory is already set, e.g. by this class loaded in another class loader.
            if (!String.valueOf(e.getMessage()).contains("factory already defined")) throw e;
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return new Conn(u, (HttpsURLConnection) new URL(jdk, u.toExternalForm()).openConnection());
            }
            @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return new Conn(u, (HttpsURLConnection) new URL(jdk, u.toExternalForm()).openConnection(p));
            }
            @Override protected int getDefaultPort() { return 443; }
        };
    }

    /** The JDK's connection, except getInputStream for error statuses. */
    private static final class Conn extends HttpsURLConnection {
        /**
         * Methods not overridden here, such as setIfModifiedSince, change only this wrapper's own
         * fields and never reach d, so unlike Android's connection they add nothing to the
         * request.
         */
        private final HttpsURLConnection d;

        Conn(URL u, HttpsURLConnection d) { super(u); this.d = d; }

        @Override public InputStream getInputStream() throws IOException {
            // d.getResponseCode sends the request if it has not been sent yet, and the message is
            // the URL, as the JDK gives for a 404.
            if (d.getResponseCode() >= 400) throw new FileNotFoundException(url.toString());
            return d.getInputStream();
        }

        @Override public void connect() throws IOException { d.connect(); connected = true; }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public void setRequestMethod(String m) throws java.net.ProtocolException { d.setRequestMethod(m); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { d.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return d.getRequestProperty(k); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setDoInput(boolean b) { d.setDoInput(b); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setDoOutput(boolean b) { d.setDoOutput(b); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setUseCaches(boolean b) { d.setUseCaches(b); }
        @Override public boolean getUseCaches() { return d.getUseCaches(); }
        @Override public void setAllowUserInteraction(boolean b) { d.setAllowUserInteraction(b); }
        @Override public boolean getAllowUserInteraction() { return d.getAllowUserInteraction(); }
        @Override public void setConnectTimeout(int t) { d.setConnectTimeout(t); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int t) { d.setReadTimeout(t); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        @Override public void setInstanceFollowRedirects(boolean b) { d.setInstanceFollowRedirects(b); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setFixedLengthStreamingMode(int n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setChunkedStreamingMode(int n) { d.setChunkedStreamingMode(n); }
        @Override public String getHeaderField(String k) { return d.getHeaderField(k); }
        @Override public String getHeaderField(int i) { return d.getHeaderField(i); }
        @Override public String getHeaderFieldKey(int i) { return d.getHeaderFieldKey(i); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return d.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return d.getLocalPrincipal(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory f) { d.setSSLSocketFactory(f); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return d.getSSLSocketFactory(); }
        @Override public void setHostnameVerifier(HostnameVerifier v) { d.setHostnameVerifier(v); }
        @Override public HostnameVerifier getHostnameVerifier() { return d.getHostnameVerifier(); }
        @Override public String toString() { return d.toString(); }
    }
}
