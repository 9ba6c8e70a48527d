/*
 * Serves an authenticated HTTP endpoint that lists the domains a user works with. Browser
 * preflight is answered first. Then a bearer token from the Authorization header is checked
 * against the RS256 certificate published by a local OpenID Connect endpoint, and the token's
 * preferred_username claim names the user. For GET, that name drives two DBC lookups merged into
 * one JSON array; other methods get 405.
 */
package code;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import io.fusionauth.jwt.JWTException;
import io.fusionauth.jwt.Verifier;
import io.fusionauth.jwt.domain.Algorithm;
import io.fusionauth.jwt.domain.JWT;
import io.fusionauth.jwt.rsa.RSAVerifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange t) throws IOException {
        System.out.println("___INIZIOTOKENHANDLER___");
        String response = "";
        String requestMethod = t.getRequestMethod();

        // OPTIONS is answered before any token check because preflight requests carry no
        // Authorization header; the reply has the CORS headers and an empty body (length -1).
        if(requestMethod.compareToIgnoreCase("options") == 0) {
            System.out.println("OPTIONS");
            t.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            t.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            t.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
          	t.sendResponseHeaders(200, -1);
          return;
        } 

        //prendo il JWT token dall'header Authorization della richiesta (dopo "Bearer ")
        Headers requestHeaders = t.getRequestHeaders();
        String authorization = requestHeaders.getFirst("Authorization");
        // Takes everything after the first seven characters, the length of "Bearer ", without
        // checking what they are; a missing or shorter header leaves an empty token that fails the
        // three-part check below.
        String token = authorization == null || authorization.length() < 7 ? "" : authorization.substring(7);
        String[] chunks = token.split("[.]");
        // A compact JWT is header.payload.signature, so "Bearer x.y.z" gives three chunks; split
        // drops trailing empty strings, so "x.y." gives two and gets 401.
        if(chunks.length != 3) {
          t.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
          t.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
          t.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
          t.sendResponseHeaders(401, -1);
          return;
        }

        String username = "";

        try {
          // verificaToken returns null when the signature or format is rejected, which gives 401.
          // It throws when the certificates cannot be fetched or parsed, which gives 500 with no
          // body.
          username = verificaToken(token, chunks[2]);
          if(username == null) {
            t.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            t.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            t.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
            t.sendResponseHeaders(401, -1);
            return;
          }
        } catch (NoSuchAlgorithmException | IOException | JSONException e) {
          e.printStackTrace();
          t.sendResponseHeaders(500, -1);
          return;
        }
        
        if (requestMethod.compareToIgnoreCase("GET") == 0) {
            System.out.println("GET");

            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();

            // Used domains are added with admin false, then administered ones with admin true, so
            // a domain in both tables appears twice. Each stato comes from a separate getDomain
            // query.
            try {

              //PRENDO I DOMINI CHE L'UTENTE USA E AMMINISTRA
              ArrayList<String> doms = DBC.getDomainsUser(username);
              for(String s : doms)
              {
                  JSONObject domain = new JSONObject();
                  domain.put("nome", s);
                  domain.put("stato", DBC.getDomain(s).getStatus());
                  domain.put("admin", false);
                  array.put(domain);
              }
              doms.clear();
              doms = DBC.getDomainsAdmin(username);
              for(String s : doms)
              {
                  JSONObject domain = new JSONObject();
                  domain.put("nome", s);
                  domain.put("stato", DBC.getDomain(s).getStatus());
                  domain.put("admin", true);
                  array.put(domain);
              }
            } catch (SQLException | JSONException e) {
              e.printStackTrace();
            }

            try {
              json.put("response", array);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            t.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            t.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            t.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
            response = json.toString();

            // The declared length must equal the bytes written, so both calls use the same
            // getBytes() encoding.
            t.sendResponseHeaders(200, response.getBytes().length);
            OutputStream os = t.getResponseBody();
            os.write(response.getBytes());
            os.close();
            System.out.println(response);

        } else{
            // Reached only after the token passed, so an unauthenticated POST gets 401 rather than
            // 405.
            System.out.println("Method not allowed!");
            response = "{\"message\":\"Method not allowed!\"}";

            t.sendResponseHeaders(405, response.getBytes().length);
            OutputStream os = t.getResponseBody();
            os.write(response.getBytes());
            os.close();

        }
    }

    /**
     * Reads to end of stream one byte at a time, turning each byte into one char, so a multi-byte
     * UTF-8 character becomes several chars. On IOException it returns what was read so far.
     */
    private String readBody( InputStream body ) {
        int c;
        StringBuffer buf = new StringBuffer();
        try{
            while ((c = body.read()) != -1) {
                buf.append( Character.toString((char) c) );
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Downloads the key set on every call and wraps the first key's first x5c entry in PEM
     * certificate lines to build an RSA verifier. Connecting and reading each wait at most five
     * seconds, and an error status makes getInputStream throw IOException to the caller.
     */
    public static String verificaToken(String id_token, String signature) throws IOException, JSONException, NoSuchAlgorithmException {

        URL url = new URL("http://localhost:8080/realms/test00/protocol/openid-connect/certs");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");

        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        conn.getResponseCode();
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuffer content = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
          content.append(inputLine);
        }

        in.close();
        conn.disconnect();

        JSONObject jsObj = new JSONObject(content.toString());

        String certificate = jsObj.getJSONArray("keys").getJSONObject(0).getJSONArray("x5c").get(0).toString();

        final Verifier verifier = RSAVerifier.newVerifier("-----BEGIN CERTIFICATE-----\n" + certificate + "\n-----END CERTIFICATE-----");

        try {

          // The signing input is the token up to its last dot, i.e. header.payload, matching the
          // signature chunk the caller split from the same token.
          String jwt = id_token.substring(0, (id_token.lastIndexOf('.')));
          byte[] signed = jwt.getBytes(StandardCharsets.UTF_8);
          byte[] sig = Base64.getUrlDecoder().decode(signature);

          // verify throws on a bad signature. decode then parses the whole token with the same
          // verifier, and preferred_username becomes the name used for the database lookups.
          verifier.verify(Algorithm.RS256, signed, sig);
          return JWT.getDecoder().decode(id_token, verifier).getString("preferred_username");
        }
        catch (JWTException | IllegalArgumentException e) {

          System.out.println("ERRORE TOKEN");
          return null;

        }

    }
}
