/*
 * Starts the HTTP back end on port 8000 after making sure the SQLite tables exist, so requests
 * never reach a database without its tables. createTables reads schema.sql from the classpath,
 * splits it on semicolons and runs each non-blank piece on one connection to ../DBPissirDomain.db,
 * a path resolved against the working directory. Requests whose path begins with /domains go to
 * TokenHandler.
 */
package code;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Main {

    public static void main(String[] args) throws IOException, SQLException {
        createTables();

        //AVVIO IL SERVER (8080 E' DI KEYCLOAK)
        HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
        server.createContext("/domains", new TokenHandler());
        server.start();
        System.out.println("Server in ascolto sulla porta 8000");
    }

    //CREO LE TABELLE SE NON CI SONO
    public static void createTables() throws IOException, SQLException {
        Connection conn = null;
        try (InputStream in = Main.class.getResourceAsStream("/schema.sql")) {
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: createTables");
            Statement st = conn.createStatement();
            // The text after the last semicolon is usually only whitespace, and the isBlank check
            // skips it.
            for (String query : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!query.isBlank()) {
                    st.execute(query);
                }
            }
        } finally {
            // conn is still null if getConnection threw, and the finally block still closes the
            // connection when a statement fails.
            if (conn != null) {
                conn.close();
            }
        }
    }
}
