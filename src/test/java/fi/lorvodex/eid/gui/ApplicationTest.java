/*
 * Runs the whole program end to end. Application.main starts on a free port with a temporary log
 * directory, and a virtual card process acts as the card in the reader. Requests are sent over
 * HTTP from background threads while the test thread finds the Swing dialogs they open and fills
 * them in. The tests share the running application, the card process and its PIN state, so @Order
 * matters: later tests rely on earlier ones having restarted the card or restored the arguments.
 * The request, signAsync and sign helpers send the requests; awaitPane, click and enterPin drive
 * the dialogs; verify checks the returned CMS signatures.
 */
package fi.lorvodex.eid.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.lorvodex.eid.Application;
import fi.lorvodex.eid.common.config.ConfigUtil;
import fi.lorvodex.eid.ecard.CardClientFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs, through the program as Application starts it: HTTP requests to its REST server,
 * answered in its Swing dialogs, with the virtual card of stubs/ in pcscd's vpcd reader.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {

    /**
     * Base name of the localized dialog texts, used to look up the expected strings per language.
     */
    private static final String BUNDLE = "fi.lorvodex.eid.gui.locale.GUILocale";
    /**
     * The two ATRs are passed to the virtual card in the fifth test so that the program picks the
     * client named beside each one.
     */
    private static final String COSMO_X_ATR = "3BDD96008031FE450031B8640429ECC1739401808349";
    private static final String ID_ME_ATR = "3BDD96008031FE450031B8640429ECC1739401808248";
    private static final ObjectMapper json = new ObjectMapper();
    /**
     * Messages from the CardClientFactory logger. The handler may publish from other threads, so
     * every access synchronizes on the list.
     */
    private static final List<String> factoryLog = new ArrayList<>();
    private static final Logger factoryLogger = Logger.getLogger(CardClientFactory.class.getName());

    /**
     * The current virtual card process, replaced on each startCard call.
     */
    private static Process card;
    private static int port;
    private static Path logDir;

    @BeforeAll
    static void start() throws Exception {
        // Makes the default dialogs English, matching the "OK", "Cancel" and other texts asserted
        // below.
        Locale.setDefault(Locale.US);
        // HttpURLConnection silently drops restricted headers such as Origin unless this is set
        // before its first use. The CORS checks need it.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true"); // Origin
        startCard(null);
        // Binding port 0 picks a free port; the socket is closed at once so the application can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        logDir = Files.createTempDirectory(Path.of("target"), "logs").toAbsolutePath();
        // Arguments take key=value form. The allowed origins list is comma-separated with a space.
        Application.main(new String[]{"rest.server.port=" + port, "fi.lorvodex.logdir=" + logDir,
                "rest.server.cors.allowed_origins=http://localhost, https://sign.example.fi"});
        // An empty task queued on the event thread returns only after the GUI tasks queued before
        // it have run.
        SwingUtilities.invokeAndWait(() -> {
        }); // the GUI is initialized

        // Added after startup, so only messages from the later card sessions are collected.
        factoryLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (factoryLog) {
                    factoryLog.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @AfterAll
    static void stop() {
        // Only the card process is stopped; the application keeps running until the JVM exits.
        card.destroy();
    }

    @Test
    @Order(1)
    void versionListsTheCardsHashAlgorithms() throws Exception {
        // Sent on another thread because the request blocks until the reader dialog is answered.
        CompletableFuture<Response> response = async("GET", "/version/?languageCode=en", null);
        click(awaitPane("Choose the card reader"), "OK");

        Response r = response.get(60, TimeUnit.SECONDS);
        assertEquals(200, r.status);
        JsonNode body = json.readTree(r.body);
        assertEquals("1", body.get("version").asText());
        // The exact JSON array of hash algorithms reported for the card.
        assertEquals("[\"SHA256\",\"SHA384\",\"SHA512\"]", body.get("supportedHashAlgorithms").toString());
    }

    @Test
    @Order(2)
    void signsTwoHashesAfterThePin() throws Exception {
        byte[][] documents = {"first document".getBytes(), "second document".getBytes()};
        JsonNode body = sign(documents, "nonRepudiation", "en", "1234");

        assertEquals("SHA256withRSA", body.get("algorithm").asText());
        // The chain holds just one certificate.
        assertEquals(1, body.get("chain").size());
        verify(body, documents);
    }

    @Test
    @Order(3)
    void wrongPinShowsTheTriesLeftAndAsksAgain() throws Exception {
        byte[][] documents = {"document".getBytes()};
        // After the wrong PIN 9999 the count is 2, and it stays 2 through the too-short, non-digit
        // and too-long entries. Those are rejected before reaching the card, and the correct PIN
        // then signs.
        CompletableFuture<Response> response = signAsync(documents, "nonRepudiation", "en");
        click(awaitPane("Choose the card reader"), "OK");
        click(awaitPane("Choose the key"), "OK");

        enterPin("9999");
        click(awaitPane("Wrong PIN, 2 tries left."), "OK");
        enterPin("12");
        click(awaitPane("too short, at least 4 characters. 2 tries left."), "OK");
        enterPin("12a4");
        click(awaitPane("digits only, not a. 2 tries left."), "OK");
        enterPin("123456789");
        click(awaitPane("too long, at most 8 characters. 2 tries left."), "OK");
        enterPin("1234");

        Response r = response.get(60, TimeUnit.SECONDS);
        assertEquals(200, r.status);
        verify(json.readTree(r.body), documents);
    }

    @Test
    @Order(4)
    void signKeyUsageSignsWithTheECKey() throws Exception {
        byte[][] documents = {"document".getBytes()};
        // Key usage "sign" selects the EC key, while "nonRepudiation" gave RSA.
        JsonNode body = sign(documents, "sign", "en", "1234");

        assertEquals("SHA256withECDSA", body.get("algorithm").asText());
        verify(body, documents);
    }

    @Test
    @Order(5)
    void cosmoXAndIdMeCardsUseTheirOwnClients() throws Exception {
        byte[][] documents = {"document".getBytes()};
        // Each pair is an ATR and the client class name expected in the "Connected to card" log
        // message.
        for (String[] c : new String[][]{{COSMO_X_ATR, "CosmoXSigningService"}, {ID_ME_ATR, "IDMeIDealSigningService"}}) {
            startCard(c[0]);
            // Cleared so that only messages from this card's session are checked.
            synchronized (factoryLog) {
                factoryLog.clear();
            }
            verify(sign(documents, "nonRepudiation", "en", "1234"), documents);
            synchronized (factoryLog) {
                assertTrue(factoryLog.stream().anyMatch(m -> m.startsWith("Connected to card") && m.contains(c[1])), c[1]);
            }
        }
        // The default card is restored for the later tests.
        startCard(null);
    }

    @Test
    @Order(6)
    void requestErrors() throws Exception {
        // A valid SHA-256 hash. The bodies lack hashAlgorithm, name MD5, hold invalid base64, hold
        // a 20-byte hash that is too short for SHA-256, hold an empty list, or are truncated JSON.
        // Each must give 400 with Cache-Control no-store.
        String hash = b64(MessageDigest.getInstance("SHA-256").digest("x".getBytes()));
        for (String body : new String[]{
                "{\"dataToSign\":[\"" + hash + "\"]}",
                "{\"dataToSign\":[\"" + hash + "\"],\"hashAlgorithm\":\"MD5\"}",
                "{\"dataToSign\":[\"not base64!\"],\"hashAlgorithm\":\"SHA256\"}",
                "{\"dataToSign\":[\"" + b64(new byte[20]) + "\"],\"hashAlgorithm\":\"SHA256\"}",
                "{\"dataToSign\":[],\"hashAlgorithm\":\"SHA256\"}",
                "{\"dataToSign\":"}) {
            Response r = request("POST", "/v1/sign/cms-pades/", body, Map.of());
            assertEquals(400, r.status, body);
            assertEquals("no-store", r.headers.get("Cache-Control"));
        }

        // Another request holds the window handle
        CompletableFuture<Response> holder = async("GET", "/version/?languageCode=fi", null);
        // Waiting for the Finnish reader dialog ensures the first request holds the window before
        // the second one is sent.
        JOptionPane readers = awaitPane("Valitse kortinlukija");
        Response busy = request("POST", "/v1/sign/cms-pades/",
                "{\"dataToSign\":[\"" + hash + "\"],\"hashAlgorithm\":\"SHA256\"}", Map.of());
        // The second request is refused with 401 and the Finnish busy message.
        assertEquals(401, busy.status);
        assertEquals(bundle("fi").getString("ERROR_WINDOW_BUSY"), json.readTree(busy.body).asText());
        // Cancelling the reader choice ends the first request with 500.
        click(readers, "Peruuta");
        assertEquals(500, holder.get(60, TimeUnit.SECONDS).status);

        // A preflight from an allowed origin gets 204, its own origin echoed back, the allowed
        // methods and the default max age of 86400.
        Response preflight = request("OPTIONS", "/version/", null, Map.of("Origin", "http://localhost"));
        assertEquals(204, preflight.status);
        assertEquals("http://localhost", preflight.headers.get("Access-Control-Allow-Origin"));
        assertEquals("POST,GET", preflight.headers.get("Access-Control-Allow-Methods"));
        assertEquals("86400", preflight.headers.get("Access-Control-Max-Age"));
        assertEquals("no-store", preflight.headers.get("Cache-Control"));
        // An origin outside the configured list gets no Allow-Origin header on either method.
        for (String method : new String[]{"OPTIONS", "GET"}) {
            Response other = request(method, "/v1/sign/cms-pades/", null, Map.of("Origin", "http://other.example"));
            assertNull(other.headers.get("Access-Control-Allow-Origin"), method);
        }

        assertEquals(405, request("GET", "/v1/sign/cms-pades/", null, Map.of()).status);
    }

    @Test
    @Order(7)
    void dialogsSpeakTheRequestedLanguage() throws Exception {
        // Each triple is the requested language, the bundle expected to answer and its cancel
        // button text. "de" falls back to the English texts, and each cancel ends the request with
        // 500.
        for (String[] language : new String[][]{{"fi", "fi", "Peruuta"}, {"sv", "sv", "Avbryt"}, {"de", "en", "Cancel"}}) {
            CompletableFuture<Response> response = async("GET", "/version/?languageCode=" + language[0], null);
            click(awaitPane(bundle(language[1]).getString("CHOOSE_CARD_READER_PROMPT")), language[2]);
            assertEquals(500, response.get(60, TimeUnit.SECONDS).status);
        }
    }

    @Test
    @Order(8)
    void trayLogDownloadWritesTheLogFilesOldestFirst() throws Exception {
        // Index 0 is expected to be the current log and index 1 the older one. Its modification
        // time is set an hour back (3,600,000 ms) so it comes first.
        File[] files = ConfigUtil.getCurrentLogFiles();
        Path older = files[1].toPath();
        Files.writeString(older, "older log\n");
        Files.setLastModifiedTime(older, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000L));
        Path target = logDir.resolve("download.log");

        SystemTrayActions actions = new SystemTrayActions(new GUIApplicationImpl()) {
        };
        // Opens the file chooser; the target is selected and approved on the event thread.
        actions.handleSystemLogDownload();
        JFileChooser chooser = await(JFileChooser.class, "file chooser");
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(target.toFile());
            chooser.approveSelection();
        });

        // The file is written in the background, so this polls up to 100 times every 300 ms until
        // it exists, is non-empty and keeps the same size across one wait.
        long size = -1;
        for (int i = 0; i < 100 && (size <= 0 || size != Files.size(target)); i++) {
            size = Files.exists(target) ? Files.size(target) : -1;
            Thread.sleep(300);
        }
        String written = Files.readString(target);
        assertTrue(written.startsWith("older log\n"), written);
        String newer = written.substring("older log\n".length());
        // The current log keeps growing, so its copied part only has to be a prefix of the file as
        // it is now.
        assertTrue(newer.length() > 0 && Files.readString(files[0].toPath()).startsWith(newer));
    }

    @Test
    @Order(9)
    void lockedPinEndsTheRequest() throws Exception {
        // Three wrong PINs count down 2, 1 and then lock. The request ends with 500, and the card
        // is restarted so later tests find the PIN usable again.
        CompletableFuture<Response> response = signAsync(new byte[][]{"document".getBytes()}, "nonRepudiation", "en");
        click(awaitPane("Choose the card reader"), "OK");
        click(awaitPane("Choose the key"), "OK");
        enterPin("9999");
        click(awaitPane("Wrong PIN, 2 tries left."), "OK");
        enterPin("9999");
        click(awaitPane("Wrong PIN, 1 tries left."), "OK");
        enterPin("9999");
        click(awaitPane("The PIN is locked."), "OK");

        assertEquals(500, response.get(60, TimeUnit.SECONDS).status);
        startCard(null);
    }

    @Test
    @Order(10)
    void zeroSelectionTimeoutWaitsForTheCard() throws Exception {
        // Stops the card and adds a selection timeout of 0 to the shared arguments. A request then
        // waits at "Insert your card" until the card is started again. The finally block restores
        // the arguments for any later use.
        String[] args = ConfigUtil.getCliArgs();
        card.destroy();
        card.waitFor();
        Thread.sleep(2000); // pcscd notices the card is gone
        String[] zeroTimeout = Arrays.copyOf(args, args.length + 1);
        zeroTimeout[args.length] = "gui.selection_timeout_sec=0";
        ConfigUtil.setCliArgs(zeroTimeout);
        try {
            byte[][] documents = {"document".getBytes()};
            CompletableFuture<Response> response = signAsync(documents, "nonRepudiation", "en");
            click(awaitPane("Choose the card reader"), "OK");
            awaitPane("Insert your card in the reader");
            Thread.sleep(1000);
            startCard(null);
            click(awaitPane("Choose the key"), "OK");
            enterPin("1234");
            Response r = response.get(60, TimeUnit.SECONDS);
            assertEquals(200, r.status, r.body);
            verify(json.readTree(r.body), documents);
        } finally {
            ConfigUtil.setCliArgs(args);
        }
    }

    // ---- signing

    private static CompletableFuture<Response> signAsync(byte[][] documents, String keyUsage, String language) throws Exception {
        // Builds the JSON array of base64 SHA-256 hashes, one per document, with commas only
        // between entries.
        StringBuilder hashes = new StringBuilder();
        for (byte[] document : documents) {
            hashes.append(hashes.length() == 0 ? "\"" : ",\"")
                    .append(b64(MessageDigest.getInstance("SHA-256").digest(document))).append('"');
        }
        return async("POST", "/v1/sign/cms-pades/", "{\"dataToSign\":[" + hashes + "],\"hashAlgorithm\":\"SHA256\","
                + "\"keyUsage\":\"" + keyUsage + "\",\"languageCode\":\"" + language + "\"}");
    }

    /**
     * Drives the reader, key and PIN dialogs in turn, then asserts 200 and returns the parsed
     * body.
     */
    private static JsonNode sign(byte[][] documents, String keyUsage, String language, String pin) throws Exception {
        CompletableFuture<Response> response = signAsync(documents, keyUsage, language);
        click(awaitPane("Choose the card reader"), "OK");
        click(awaitPane("Choose the key"), "OK");
        enterPin(pin);

        Response r = response.get(60, TimeUnit.SECONDS);
        assertEquals(200, r.status, r.body);
        return json.readTree(r.body);
    }

    private static void enterPin(String pin) throws Exception {
        JOptionPane pane = awaitPane("Enter the PIN code");
        // Swing components are changed only on the event thread.
        SwingUtilities.invokeAndWait(() -> find(pane, JPasswordField.class).get(0).setText(pin));
        click(pane, "OK");
    }

    /** Each signature verifies over its document against the returned certificate */
    private static void verify(JsonNode body, byte[][] documents) throws Exception {
        // The signer certificate comes base64-encoded in the response.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(body.get("certificate").asText())));
        assertEquals(documents.length, body.get("signatures").size());
        for (int i = 0; i < documents.length; i++) {
            JsonNode signature = body.get("signatures").get(i);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(documents[i]),
                    Base64.getDecoder().decode(signature.get("hash").asText()));
            // The signature holds no content, so the document is supplied for the digest check.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(documents[i]),
                    Base64.getDecoder().decode(signature.get("signature").asText()));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        }
    }

    // ---- the virtual card

    private static void startCard(String atr) throws Exception {
        // The old process is destroyed and awaited so that the reader is free for the new card.
        if (card != null) {
            card.destroy();
            card.waitFor();
        }
        // Runs stubs/VirtualCard.java with the Java source launcher, with target/lib on the class
        // path.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/lib/*", "stubs/VirtualCard.java"));
        if (atr != null)
            command.addAll(List.of("--atr", atr));
        card = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(card.getInputStream()));
        // Blocks until the stub prints its first line, which must announce the connection.
        String line = out.readLine();
        assertTrue(line != null && line.startsWith("Virtual card connected"), "virtual card: " + line);
        Thread.sleep(2000); // pcscd notices the card
    }

    // ---- dialogs

    private static ResourceBundle bundle(String language) {
        return ResourceBundle.getBundle(BUNDLE, new Locale(language));
    }

    /** Waits for a visible option pane whose texts contain the given text */
    private static JOptionPane awaitPane(String text) throws Exception {
        // Polls every 100 ms for up to 60 s and matches the text anywhere in a pane's message or
        // labels.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (!window.isShowing())
                    continue;
                for (JOptionPane pane : find(window, JOptionPane.class)) {
                    if (text(pane).contains(text))
                        return pane;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with '" + text + "'");
    }

    private static <T extends Component> T await(Class<T> type, String what) throws Exception {
        // 600 rounds of 100 ms, again about 60 s.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                List<T> found = window.isShowing() ? find(window, type) : List.of();
                if (!found.isEmpty())
                    return found.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + what);
    }

    private static String text(JOptionPane pane) {
        // The message string plus the texts of all labels inside the pane, so text rendered as
        // labels is matched too.
        StringBuilder s = new StringBuilder(String.valueOf(pane.getMessage()));
        for (JLabel label : find(pane, JLabel.class))
            s.append('\n').append(label.getText());
        return s.toString();
    }

    private static void click(JOptionPane pane, String button) throws Exception {
        for (AbstractButton b : find(pane, AbstractButton.class)) {
            // Matches the button text exactly and clicks it on the event thread.
            if (button.equals(b.getText())) {
                SwingUtilities.invokeAndWait(b::doClick);
                return;
            }
        }
        throw new AssertionError("No button " + button + " in " + text(pane));
    }

    /**
     * Depth-first search that includes c itself when it matches.
     */
    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(c))
            result.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                result.addAll(find(child, type));
        return result;
    }

    // ---- HTTP

    private static final class Response {
        int status;
        String body;
        /**
         * Header names are looked up case-insensitively.
         */
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private static CompletableFuture<Response> async(String method, String path, String body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return request(method, path, body, Map.of());
            } catch (IOException err) {
                // Wraps the checked exception so the supplier compiles; it then surfaces from
                // get() as an ExecutionException.
                throw new RuntimeException(err);
            }
        });
    }

    private static Response request(String method, String path, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        headers.forEach(connection::setRequestProperty);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response r = new Response();
        r.status = connection.getResponseCode();
        // HttpURLConnection lists the status line under a null name, which is skipped. Only the
        // first value of each header is kept.
        connection.getHeaderFields().forEach((name, values) -> {
            if (name != null)
                r.headers.put(name, values.get(0));
        });
        // For 4xx and 5xx getInputStream throws, so the error stream is read instead; it may be
        // null.
        InputStream in = r.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            try (in) {
                in.transferTo(data);
            }
        }
        r.body = data.toString(StandardCharsets.UTF_8);
        return r;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
