// STAND-IN DI KEYCLOAK, NON E' KEYCLOAK: un servizio di accesso non si ricostruisce.
// Serve su localhost:8080 solo cio' che il back end e i suoi client usano del realm test00:
// il certificato (certs) e un token RS256 per l'utente che lo chiede (token). Le password non
// sono controllate. Chiavi e certificato si creano a ogni avvio con keytool; nessuna chiave e' salvata.
// Avvio dalla radice del progetto: java stubs/KeycloakStub.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class KeycloakStub {

    private static final String REALM = "/realms/test00/protocol/openid-connect";

    public static void main(String[] args) throws Exception {
        //CREO CHIAVI E CERTIFICATO IN UN KEYSTORE TEMPORANEO
        String pass = "changeit";
        Path dir = Files.createTempDirectory("keycloak-stub");
        Path ks = dir.resolve("stub.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "test00", "-dname", "CN=test00",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", pass)
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool non riuscito");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, pass.toCharArray());
        }
        Files.delete(ks);
        Files.delete(dir);
        PrivateKey key = (PrivateKey) store.getKey("test00", pass.toCharArray());
        String x5c = Base64.getEncoder().encodeToString(store.getCertificate("test00").getEncoded());

        HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);

        //CERTIFICATO CON CUI IL BACK END VERIFICA I TOKEN
        server.createContext(REALM + "/certs", t -> send(t, 200, "{\"keys\":[{\"x5c\":[\"" + x5c + "\"]}]}"));

        //TOKEN PER L'UTENTE DEL FORM (grant_type=password&client_id=...&username=U&password=P)
        server.createContext(REALM + "/token", t -> {
            String user = null;
            String body = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals("username")) {
                    user = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
            if (!t.getRequestMethod().equals("POST") || user == null || user.isEmpty()) {
                send(t, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            String jwt = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + base64Url("{\"preferred_username\":\""
                    + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"iat\":" + now + ",\"exp\":" + (now + 300) + "}");
            try {
                Signature rsa = Signature.getInstance("SHA256withRSA");
                rsa.initSign(key);
                rsa.update(jwt.getBytes(StandardCharsets.UTF_8));
                jwt += "." + Base64.getUrlEncoder().withoutPadding().encodeToString(rsa.sign());
            } catch (Exception e) {
                throw new IOException(e);
            }
            // Keycloak also returns token_type, expires_in and refresh_token; this stub returns
            // only access_token.
            send(t, 200, "{\"access_token\":\"" + jwt + "\"}");
        });

        server.start();
        System.out.println("Stand-in di Keycloak in ascolto sulla porta 8080");
    }

    private static String base64Url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange t, int code, String response) throws IOException {
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().add("Content-Type", "application/json");
        t.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = t.getResponseBody()) {
            os.write(bytes);
        }
    }
}
