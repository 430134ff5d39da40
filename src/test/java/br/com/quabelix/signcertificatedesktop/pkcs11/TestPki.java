/*
 * Static fields build the PKI in declaration order when the class loads: the CA key and
 * certificate, the revoked-serial set, the loopback CRL server and its port, then REVOKED. This
 * order matters because each certificate from issue embeds CRL_PORT, while the CA, built before
 * the port exists, carries no CRL point. ensureToken writes a fresh SoftHSM2 setup and imports two
 * entries through keytool, and every test in the run shares that token.
 */
package br.com.quabelix.signcertificatedesktop.pkcs11;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test PKI: a CA with its CRL served on a free loopback port, and a SoftHSM2 token (made once per
 * run at SOFTHSM2_CONF, set by the build) holding "valid" (issued by the CA) and "selfsigned".
 */
public final class TestPki {

    /**
     * Path of the SoftHSM2 PKCS#11 library, written into the SunPKCS11 configuration and loaded by
     * the tests.
     */
    public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * User PIN of the token, also used as the password of each PKCS12 file and its key on the way
     * in.
     */
    public static final String PIN = "1234";
    /**
     * Milliseconds in a day, 86,400,000, kept as a long: 365 * DAY is 31,536,000,000, which would
     * overflow int arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static final KeyPair CA_KEYS = rsa();
    /**
     * Self-signed CA: subject and issuer match, it may sign certificates and CRLs, and it has no
     * CRL distribution point.
     */
    public static final X509Certificate CA = certificate("CN=AC Teste", CA_KEYS.getPublic(), "CN=AC Teste",
            CA_KEYS.getPrivate(), true, false);
    /**
     * Concurrent set because the CRL server thread reads it while test code adds to it.
     */
    private static final Set<BigInteger> REVOKED_SERIALS = ConcurrentHashMap.newKeySet();
    /**
     * Must hold its value before the first issue call, since each issued certificate embeds this
     * port.
     */
    private static final int CRL_PORT = startCrlServer();
    /** Revoked before the CRL is first fetched, since the JDK caches fetched CRLs. */
    public static final X509Certificate REVOKED = revoked();
    /**
     * Guarded by the synchronized ensureToken and set only after both entries are imported, so a
     * failed setup is retried on the next call.
     */
    private static boolean tokenMade;

    private TestPki() {
    }

    /**
     * End-entity certificate signed by the CA key, with a CRL distribution point on the local
     * server.
     */
    public static X509Certificate issue(String cn, PublicKey key) {
        return certificate("CN=" + cn, key, "CN=AC Teste", CA_KEYS.getPrivate(), false, true);
    }

    public static X509Certificate selfSigned(String cn, KeyPair keys) {
        return certificate("CN=" + cn, keys.getPublic(), "CN=" + cn, keys.getPrivate(), false, false);
    }

    /** A service trusting the test CA through both of its CA providers. */
    public static PKCS11Service service() {
        return new PKCS11Service(new IcpBrasilTrustValidator(() -> List.of(CA), () -> List.of(CA)));
    }

    /**
     * Runs once per JVM. The first call wipes any token directory left by an earlier run, rewrites
     * the SoftHSM2 configuration, creates the token and imports both entries.
     */
    public static synchronized void ensureToken() throws Exception {
        if (tokenMade) {
            return;
        }
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
        Path dir = conf.getParent();
        Path tokens = dir.resolve("tokens");
        if (Files.exists(tokens)) {
            try (var paths = Files.walk(tokens)) {
                // Reverse order deletes children before the directories holding them, since walk
                // lists a directory before its contents.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(tokens);
        Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        run("softhsm2-util", "--init-token", "--free", "--label", "Teste", "--pin", PIN, "--so-pin", "12345678");
        Path cfg = dir.resolve("sunpkcs11.cfg");
        Files.writeString(cfg, "name = Teste\nlibrary = " + LIBRARY + "\n");
        KeyPair valid = rsa();
        KeyPair self = rsa();
        // The valid entry carries the CA in its chain; the self-signed one has only its own
        // certificate.
        importEntry(dir, cfg, "valid", valid.getPrivate(), issue("Titular Valido", valid.getPublic()), CA);
        importEntry(dir, cfg, "selfsigned", self.getPrivate(), selfSigned("Titular Autoassinado", self));
        tokenMade = true;
    }

    private static void importEntry(Path dir, Path cfg, String alias, PrivateKey key, Certificate... chain)
            throws Exception {
        // Each entry is first written to a PKCS12 file, which keytool then copies onto the token.
        Path p12 = dir.resolve(alias + ".p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, key, PIN.toCharArray(), chain);
        try (OutputStream out = Files.newOutputStream(p12)) {
            store.store(out, PIN.toCharArray());
        }
        // Uses keytool from the running JDK. The destination NONE with type PKCS11 writes to the
        // token through SunPKCS11 loaded with cfg, and the destination password is the token PIN.
        run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-importkeystore", "-noprompt",
                "-srckeystore", p12.toString(), "-srcstoretype", "PKCS12", "-srcstorepass", PIN,
                "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-deststorepass", PIN,
                "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", cfg.toString());
    }

    /**
     * Like the production executor, merges stderr into stdout and fails with the command line and
     * its output on a non-zero exit.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waitFor so the child cannot block on a full pipe, decoding it
        // with the default charset.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    public static String pem(Object object) throws IOException {
        java.io.StringWriter writer = new java.io.StringWriter();
        try (var pemWriter = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }

    public static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate revoked() {
        X509Certificate cert = issue("Titular Revogado", rsa().getPublic());
        // Only the serial is kept; each CRL request lists every serial in the set at that moment.
        REVOKED_SERIALS.add(cert.getSerialNumber());
        return cert;
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer,
                                               boolean ca, boolean withCrl) {
        try {
            // Validity runs from one day back to 365 days ahead, so a certificate is valid as soon
            // as it is made.
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + 365 * DAY),
                    new X500Name(subject), key);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            // CA keys may sign certificates and CRLs; end-entity keys get digitalSignature and
            // nonRepudiation.
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                    ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            if (withCrl) {
                GeneralName url = new GeneralName(GeneralName.uniformResourceIdentifier,
                        "http://127.0.0.1:" + CRL_PORT + "/ca.crl");
                builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                        new DistributionPoint(new DistributionPointName(new GeneralNames(url)), null, null)}));
            }
            return new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int startCrlServer() {
        try {
            // Port 0 lets the system pick a free loopback port, and backlog 0 takes the default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/ca.crl", exchange -> {
                // The CRL is rebuilt on every request, so it reflects the revoked set at that
                // moment.
                byte[] crl = crl();
                exchange.sendResponseHeaders(200, crl.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(crl);
                }
            });
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] crl() throws IOException {
        try {
            long now = System.currentTimeMillis();
            // The issuer name matches the CA subject, and thisUpdate is one minute in the past.
            X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=AC Teste"), new Date(now - 60_000));
            builder.setNextUpdate(new Date(now + DAY));
            // Each revoked serial is listed with a revocation date one day back and reason
            // keyCompromise.
            REVOKED_SERIALS.forEach(serial -> builder.addCRLEntry(serial, new Date(now - DAY), CRLReason.keyCompromise));
            return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())).getEncoded();
        } catch (Exception e) {
            // Wrapped as IOException so the HTTP handler, which may throw only that, can pass it
            // on.
            throw new IOException(e);
        }
    }
}
