// Stand-in for the app's backend: the TLS certificate of the loopback server, made in memory when first needed
// (self-signed, EC P-256, valid for "localhost" and 127.0.0.1), and the trust that lets this JVM's clients accept it.
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Certs {
    private static final char[] PASSWORD = "backend".toCharArray();
    private static final String TRUST_FILE_PREFIX = "backend-trust";
    private static KeyPair keys;
    private static X509Certificate cert;

    private Certs() {}

    /** The one certificate of this class loader (made on first use, kept for every later start). */
    static synchronized X509Certificate certificate() throws Exception {
        if (cert == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(256);
            keys = g.generateKeyPair();
            cert = selfSigned(keys);
        }
        return cert;
    }

    /** Server side: an SSLContext that presents the certificate. */
    static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        Certificate[] chain = {certificate()};
        ks.setKeyEntry("backend", keys.getPrivate(), PASSWORD, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ctx;
    }

    /**
     * Makes this JVM trust the certificate: default SSLContext, HttpsURLConnection's default socket factory, and the
     * javax.net.ssl.trustStore properties (read by OkHttp's default trust manager). Only certificates of this server
     * (from every class loader that called trust) are trusted.
     */
    static synchronized void trust() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        String prev = System.getProperty("javax.net.ssl.trustStore");
        try (InputStream in = prev != null && new File(prev).getName().startsWith(TRUST_FILE_PREFIX) ? new FileInputStream(prev) : null) {
            ts.load(in, PASSWORD);
        }
        ts.setCertificateEntry("backend-" + certificate().getSerialNumber(), certificate());
        File f = File.createTempFile(TRUST_FILE_PREFIX, ".p12");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ts.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    // ---- a minimal DER writer for one X.509 v3 certificate ----

    private static X509Certificate selfSigned(KeyPair kp) throws Exception {
        byte[] sigAlg = tlv(0x30, oid(1, 2, 840, 10045, 4, 3, 2)); // ecdsa-with-SHA256
        byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, oid(2, 5, 4, 3), tlv(0x0C, "localhost".getBytes("UTF-8")))));
        long now = System.currentTimeMillis();
        byte[] san = tlv(0x30, tlv(0x82, "localhost".getBytes("US-ASCII")), tlv(0x87, new byte[]{127, 0, 0, 1}));
        byte[] tbs = tlv(0x30, tlv(0xA0, tlv(0x02, new byte[]{2})),
                tlv(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                sigAlg, name, tlv(0x30, time(now - 86400000L), time(now + 3650L * 86400000L)), name,
                kp.getPublic().getEncoded(), tlv(0xA3, tlv(0x30, tlv(0x30, oid(2, 5, 29, 17), tlv(0x04, san)))));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        byte[] der = tlv(0x30, tbs, sigAlg, tlv(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] time(long millis) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(new Date(millis)).getBytes("US-ASCII"));
    }

    private static byte[] oid(int... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(parts[0] * 40 + parts[1]);
        for (int i = 2; i < parts.length; i++) {
            for (int shift = 28; shift > 0; shift -= 7) if (parts[i] >>> shift != 0) b.write(0x80 | ((parts[i] >>> shift) & 0x7F));
            b.write(parts[i] & 0x7F);
        }
        return tlv(0x06, b.toByteArray());
    }

    /** One DER element: tag, length, then the given parts one after another. */
    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        for (byte[] p : parts) v.write(p, 0, p.length);
        int len = v.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        if (len < 128) {
            b.write(len);
        } else {
            int n = len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            b.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) b.write((len >>> (8 * i)) & 0xFF);
        }
        b.write(v.toByteArray(), 0, len);
        return b.toByteArray();
    }
}
