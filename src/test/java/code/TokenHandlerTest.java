/*
 * End-to-end tests that start the token server on 8080 and the back end on 8000 in this JVM. They
 * seed one user who uses one domain and administers another, get one signed token for that user,
 * and then call /domains over real HTTP. Every test shares USER and token.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import db.DBC;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class TokenHandlerTest {

    /**
     * The nanoTime suffix gives each run fresh names, because the database file keeps rows from
     * earlier runs.
     */
    private static final String USER = "utente" + System.nanoTime();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String token;

    @BeforeClass
    public static void start() throws Exception {
        //STAND-IN DI KEYCLOAK E BACK END COME LI AVVIA IL README
        Class.forName("KeycloakStub").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        // main returns once the server is started, and the server's threads keep answering while
        // the tests run.
        Main.main(new String[0]);
        DBC.insertDom(USER + "casa");
        DBC.insertUsa(USER, USER + "casa");
        DBC.insertDom(USER + "ufficio");
        DBC.insertAmministra(USER, USER + "ufficio");
        // The form's username becomes preferred_username in the signed token, which ties the token
        // to the rows seeded above.
        String body = send(HttpRequest.newBuilder(URI.create("http://localhost:8080/realms/test00/protocol/openid-connect/token"))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=app&username=" + USER + "&password=x"))
                .header("Content-Type", "application/x-www-form-urlencoded"), 200);
        // The token's exp is 300 seconds after issue, so every test must run inside that window.
        token = new JSONObject(body).getString("access_token");
    }

    /**
     * A status mismatch fails the test before the body is used.
     */
    private static String send(HttpRequest.Builder request, int code) throws Exception {
        HttpResponse<String> res = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(code, res.statusCode());
        return res.body();
    }

    /**
     * The ten-second timeout makes a stalled server fail the test instead of blocking it.
     */
    private static HttpRequest.Builder domains() {
        return HttpRequest.newBuilder(URI.create("http://localhost:8000/domains")).timeout(Duration.ofSeconds(10));
    }

    private static HttpRequest.Builder domains(String bearer) {
        return domains().header("Authorization", "Bearer " + bearer);
    }

    @Test
    public void getListsUsedAndAdministeredDomains() throws Exception {
        // JSONArray.similar compares elements position by position, so the used domain must come
        // before the administered one. Both show stato 0, the state a newly inserted domain gets.
        JSONArray expected = new JSONArray("[{\"nome\":\"" + USER + "casa\",\"stato\":0,\"admin\":false},"
                + "{\"nome\":\"" + USER + "ufficio\",\"stato\":0,\"admin\":true}]");
        JSONArray got = new JSONObject(send(domains(token).GET(), 200)).getJSONArray("response");
        assertTrue(got.toString(), expected.similar(got));
    }

    @Test
    public void alteredSignatureGets401() throws Exception {
        // The index falls inside the signature segment. Swapping that character between A and B
        // keeps valid base64url but changes the signature bytes, so only signature verification
        // can reject the token.
        int i = token.length() - 10;
        send(domains(token.substring(0, i) + (token.charAt(i) == 'A' ? 'B' : 'A') + token.substring(i + 1)).GET(), 401);
        // Header and payload stay intact, but the signature part holds characters outside the
        // base64url alphabet.
        send(domains(token.substring(0, token.lastIndexOf('.') + 1) + "!!!").GET(), 401);
    }

    @Test
    public void missingOrShortAuthorizationGets401() throws Exception {
        // These three cases are no header, the scheme with no value, and a value that is not a
        // three-part token.
        send(domains().GET(), 401);
        send(domains().header("Authorization", "Bearer").GET(), 401);
        send(domains("abc").GET(), 401);
    }

    @Test
    public void optionsGetsCorsHeaders() throws Exception {
        // No Authorization header is sent, so the preflight must succeed without a token.
        HttpResponse<String> res = CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:8000/domains"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode());
        assertEquals("*", res.headers().firstValue("Access-Control-Allow-Origin").get());
        assertEquals("GET, POST, OPTIONS", res.headers().firstValue("Access-Control-Allow-Methods").get());
        assertEquals("Content-Type,Authorization", res.headers().firstValue("Access-Control-Allow-Headers").get());
    }

    @Test
    public void postGets405() throws Exception {
        // A valid token does not change the answer: the method alone gives 405 with exactly this
        // body.
        assertEquals("{\"message\":\"Method not allowed!\"}", send(domains(token).POST(HttpRequest.BodyPublishers.noBody()), 405));
    }
}
