/*
 * STAND-IN for the signing backend and for ITI's online list of ICP-Brasil CAs, which this machine
 * cannot reach. Not part of the product: a small HTTP server on loopback, started by
 * stubs/run-linux.sh and run from source against the program's own jar (JDK HttpServer,
 * BouncyCastle, Gson).
 *
 *   serve PORT DATA_DIR          serves the endpoints below until killed
 *   token-certs PORT DATA_DIR OUT   writes valid.p12, revoked.p12 and selfsigned.p12 to OUT
 *
 * It keeps a test CA in DATA_DIR (made on first use) and serves:
 *   POST .../actions/provisionCertificate   {csr, installationId} -> {certificate, chain, installationKeyword}
 *   POST .../doSignCertificateDetached      X-tenant, a known installation pair and CMS signatures
 *                                           made by the payload's certificate; the payload is kept
 *                                           in DATA_DIR/signatures
 *   GET  /iti/ac-list.zip, /iti/ac-list.sha512   the CA list Demoiselle downloads, and its SHA-512
 *   GET  /crl/ac-teste.crl                  the test CA's CRL
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class SigningBackendStub {

    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();

    private final Path dataDir;
    private final int port;
    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final byte[] caListZip;

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        SigningBackendStub stub = new SigningBackendStub(Integer.parseInt(args[1]), Path.of(args[2]));
        if ("token-certs".equals(args[0])) {
            stub.writeTokenCertificates(Path.of(args[3]));
        } else {
            stub.serve();
        }
    }

    SigningBackendStub(int port, Path dataDir) throws Exception {
        this.port = port;
        this.dataDir = dataDir;
        Files.createDirectories(dataDir.resolve("signatures"));
        Path caFile = dataDir.resolve("ca.p12");
        KeyStore caStore = KeyStore.getInstance("PKCS12");
        if (Files.exists(caFile)) {
            try (InputStream in = Files.newInputStream(caFile)) {
                caStore.load(in, STORE_PASSWORD);
            }
        } else {
            KeyPair pair = rsaKeyPair();
            X509Certificate cert = issue(new X500Name("CN=AC Teste Stand-in,O=ICP-Brasil Teste,C=BR"),
                    pair.getPublic(), new X500Name("CN=AC Teste Stand-in,O=ICP-Brasil Teste,C=BR"),
                    pair.getPrivate(), 3650, builder -> {
                        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                        builder.addExtension(Extension.keyUsage, true,
                                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
                    });
            caStore.load(null, null);
            caStore.setKeyEntry("ca", pair.getPrivate(), STORE_PASSWORD, new Certificate[]{cert});
            try (OutputStream out = Files.newOutputStream(caFile)) {
                caStore.store(out, STORE_PASSWORD);
            }
        }
        this.caKey = (PrivateKey) caStore.getKey("ca", STORE_PASSWORD);
        this.caCert = (X509Certificate) caStore.getCertificate("ca");
        this.caListZip = zip("ac-teste-stand-in.crt", caCert.getEncoded());
    }

    // -- HTTP --------------------------------------------------------------

    void serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Signing backend stand-in on http://127.0.0.1:" + port + " (data: " + dataDir + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/actions/provisionCertificate")) {
                provision(exchange);
            } else if (path.endsWith("/doSignCertificateDetached")) {
                acceptSignatures(exchange);
            } else if (path.equals("/iti/ac-list.zip")) {
                send(exchange, 200, "application/zip", caListZip);
            } else if (path.equals("/iti/ac-list.sha512")) {
                String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(caListZip));
                send(exchange, 200, "text/plain", hex.getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/crl/ac-teste.crl")) {
                send(exchange, 200, "application/pkix-crl", crl());
            } else {
                sendMessage(exchange, 404, "Recurso não encontrado: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(exchange, 500, "Erro interno do stand-in: " + e.getMessage());
        }
    }

    private void provision(HttpExchange exchange) throws Exception {
        JsonObject body = readJson(exchange);
        String csrPem = string(body, "csr");
        String installationId = string(body, "installationId");
        if (csrPem == null || installationId == null) {
            sendMessage(exchange, 400, "Campos obrigatórios: csr e installationId");
            return;
        }
        JcaPKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parser.readObject());
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
                sendMessage(exchange, 400, "Assinatura do CSR inválida");
                return;
            }
        } catch (Exception e) {
            sendMessage(exchange, 400, "CSR inválido: " + e.getMessage());
            return;
        }
        GeneralNames sans = requestedSans(csr);
        X509Certificate cert = issue(csr.getSubject(), csr.getPublicKey(), caName(), caKey, 365, builder -> {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            if (sans != null) {
                builder.addExtension(Extension.subjectAlternativeName, false, sans);
            }
        });
        String keyword = UUID.randomUUID().toString();
        Properties installations = installations();
        installations.setProperty(installationId, keyword);
        try (OutputStream out = Files.newOutputStream(dataDir.resolve("installations.properties"))) {
            installations.store(out, "installationId=installationKeyword");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("certificate", pem(cert));
        answer.addProperty("chain", pem(caCert));
        answer.addProperty("installationKeyword", keyword);
        send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void acceptSignatures(HttpExchange exchange) throws Exception {
        String tenant = exchange.getRequestHeaders().getFirst("X-tenant");
        JsonObject body = readJson(exchange);
        if (tenant == null || tenant.isBlank()) {
            sendMessage(exchange, 400, "Cabeçalho X-tenant ausente");
            return;
        }
        String id = string(body, "installationId");
        String keyword = string(body, "installationKeyword");
        if (id == null || keyword == null || !keyword.equals(installations().getProperty(id))) {
            sendMessage(exchange, 403, "Instalação não reconhecida");
            return;
        }
        JsonObject certificate = body.getAsJsonObject("certificate");
        JsonArray documents = body.getAsJsonArray("documentsDetached");
        if (certificate == null || string(certificate, "serialNumber") == null || documents == null || documents.isEmpty()) {
            sendMessage(exchange, 400, "Campos obrigatórios: certificate.serialNumber e documentsDetached");
            return;
        }
        BigInteger serial = new BigInteger(string(certificate, "serialNumber"), 16);
        for (JsonElement document : documents) {
            String problem = checkSignature(string(document.getAsJsonObject(), "signatureContent"), serial);
            if (problem != null) {
                sendMessage(exchange, 400, problem);
                return;
            }
        }
        Path kept = dataDir.resolve("signatures").resolve(System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json");
        Files.writeString(kept, GSON.toJson(body));
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Assinaturas recebidas");
        answer.addProperty("documents", documents.size());
        answer.addProperty("tenant", tenant);
        send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The detached content is not sent to the backend, so the signature is checked over the
     * signed attributes, which carry the content's digest.
     */
    @SuppressWarnings("unchecked")
    private static String checkSignature(String base64, BigInteger serial) {
        try {
            CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(base64));
            for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                var holders = signedData.getCertificates().getMatches(signer.getSID());
                if (holders.isEmpty() || !serial.equals(signer.getSID().getSerialNumber())) {
                    return "Assinatura não feita pelo certificado informado";
                }
                X509Certificate cert = new JcaX509CertificateConverter()
                        .getCertificate((org.bouncycastle.cert.X509CertificateHolder) holders.iterator().next());
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(cert.getPublicKey());
                verifier.update(signer.getEncodedSignedAttributes());
                if (!verifier.verify(signer.getSignature())) {
                    return "Assinatura CMS inválida";
                }
            }
            return signedData.getSignerInfos().size() == 0 ? "CMS sem assinante" : null;
        } catch (Exception e) {
            return "signatureContent não é um CMS SignedData: " + e.getMessage();
        }
    }

    // -- Token certificates --------------------------------------------------

    void writeTokenCertificates(Path out) throws Exception {
        Files.createDirectories(out);
        writeHolder(out.resolve("valid.p12"), "Titular Valido Stand-in:11111111111", true);
        X509Certificate revoked = writeHolder(out.resolve("revoked.p12"), "Titular Revogado Stand-in:22222222222", true);
        writeHolder(out.resolve("selfsigned.p12"), "Titular Autoassinado Stand-in:33333333333", false);
        Files.writeString(dataDir.resolve("revoked.txt"), revoked.getSerialNumber().toString(16) + "\n",
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    private X509Certificate writeHolder(Path file, String commonName, boolean issuedByCa) throws Exception {
        KeyPair pair = rsaKeyPair();
        X500Name subject = new X500Name("CN=" + commonName + ",O=ICP-Brasil Teste,C=BR");
        X509Certificate cert = issue(subject, pair.getPublic(), issuedByCa ? caName() : subject,
                issuedByCa ? caKey : pair.getPrivate(), 730, builder -> {
                    builder.addExtension(Extension.keyUsage, true,
                            new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
                    if (issuedByCa) {
                        GeneralName url = new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl());
                        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                                new DistributionPoint[]{new DistributionPoint(
                                        new DistributionPointName(new GeneralNames(url)), null, null)}));
                    }
                });
        Certificate[] chain = issuedByCa ? new Certificate[]{cert, caCert} : new Certificate[]{cert};
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("key", pair.getPrivate(), STORE_PASSWORD, chain);
        try (OutputStream stream = Files.newOutputStream(file)) {
            store.store(stream, STORE_PASSWORD);
        }
        return cert;
    }

    // -- PKI helpers -----------------------------------------------------------

    private interface Extender {
        void extend(X509v3CertificateBuilder builder) throws Exception;
    }

    private static X509Certificate issue(X500Name subject, java.security.PublicKey key, X500Name issuer,
                                         PrivateKey signingKey, int days, Extender extender) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(64, new SecureRandom()), new Date(now - DAY_MS), new Date(now + days * DAY_MS),
                subject, key);
        extender.extend(builder);
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey)));
    }

    private byte[] crl() throws Exception {
        long now = System.currentTimeMillis();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(caName(), new Date(now - 60_000));
        builder.setNextUpdate(new Date(now + DAY_MS));
        Path revoked = dataDir.resolve("revoked.txt");
        if (Files.exists(revoked)) {
            for (String serial : Files.readAllLines(revoked)) {
                if (!serial.isBlank()) {
                    builder.addCRLEntry(new BigInteger(serial.trim(), 16), new Date(now - DAY_MS), CRLReason.keyCompromise);
                }
            }
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
    }

    private static GeneralNames requestedSans(JcaPKCS10CertificationRequest csr) {
        for (var attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
            GeneralNames names = GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);
            if (names != null) {
                return names;
            }
        }
        return null;
    }

    private X500Name caName() {
        return X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
    }

    private String crlUrl() {
        return "http://127.0.0.1:" + port + "/crl/ac-teste.crl";
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private Properties installations() throws IOException {
        Properties properties = new Properties();
        Path file = dataDir.resolve("installations.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject json = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            return json == null ? new JsonObject() : json;
        } catch (com.google.gson.JsonParseException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject json, String field) {
        return json.has(field) && json.get(field).isJsonPrimitive() ? json.get(field).getAsString() : null;
    }

    private static void sendMessage(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        send(exchange, status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
