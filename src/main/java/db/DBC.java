/*
 * Static data-access helpers over one SQLite file, ../DBPissirDomain.db, whose relative path is
 * resolved against the process working directory. Each call opens its own connection, runs
 * parameterised statements and closes the connection in finally, so no state is kept between
 * calls. Domini holds domains and their state, and Usa and Amministra link users to domains.
 * Moduli lists modules with comma-separated requirements, and Servizi records which module
 * resources each domain has. Most methods print a failed query's message and return null or
 * nothing; insertDom and both insertService overloads rethrow it.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DBC {


    //PRENDO DOMINIO
    public static Dominio getDom(String domain_in) throws SQLException {
        // Returns the row for domain_in as a Dominio. It returns null both when no row matches and
        // when the query fails, and the caller cannot tell these apart.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: getDom");

            String query = "SELECT * FROM Domini WHERE Domain = ?";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, domain_in);
            ResultSet res = statement.executeQuery();
            Dominio d = null;
            // Only the first matching row is read. State is read with getInt, so a SQL NULL state
            // becomes 0.
            if (res.next()) {
                System.out.println("getDomWhile");
                String domain = res.getString("Domain");
                String desc = res.getString("Desc");
                Integer state = res.getInt("State");
                d = new Dominio(domain, desc, state);
                System.out.println(d.toString());
            }
            return d;
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        }
        return null;
    }

    //CANCELLO DOMINIO
    public static void delDom(String domain) throws SQLException {
        // Removes the domain from Domini and its links from Usa and Amministra; Servizi rows are
        // not touched. The connection stays in JDBC's default auto-commit mode, so each DELETE
        // commits on its own. If a later one fails, the earlier deletions stay and the error is
        // only printed.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: delDom");

            String query = "DELETE FROM Domini WHERE Domain = ?";
            PreparedStatement statement = conn.prepareStatement(query); //domini
            statement.setString(1, domain);
            statement.executeUpdate();
            query = "DELETE FROM Usa WHERE Domain = ?";
            statement = conn.prepareStatement(query); //usa
            statement.setString(1, domain);
            statement.executeUpdate();
            query = "DELETE FROM Amministra WHERE Domain = ?";
            statement = conn.prepareStatement(query); //amministra
            statement.setString(1, domain);
            statement.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        }
    }


     // ------------------INSERISCO DOMINIO
     public static void insertDom(String d_name)
        throws SQLException, JSONException {
        // Adds a domain with State 0; Desc is not set, so it takes the column's default. The error
        // is printed and rethrown, so a duplicate or other failed insert reaches the caller.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established - insertDom");

            // ?1 and ?2 are SQLite numbered parameters, which setString(1) and setInt(2) bind by
            // those numbers.
            String query = "INSERT INTO Domini (Domain, State) VALUES (?1,?2)";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, d_name);
            statement.setInt(2, 0);
            statement.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
    }

    public static ArrayList<String> getDomainsAdmin(String uid) throws SQLException, JSONException {
        // Returns the Domain of every Amministra row for uid, in query order with duplicates kept.
        // An empty list means no rows, while null means the query failed.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);

            System.out.println("Connection to SQLite has been established: getDomainsAdmin");

            String query = "SELECT * FROM Amministra WHERE User = ?";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, uid);
            ResultSet res = statement.executeQuery();
            System.out.println("DOMSADMIN1");
            ArrayList<String> doms = new ArrayList<String>();
             while (res.next()) {
                System.out.println("DOMSADMIN12");
                doms.add(res.getString("Domain"));
            }

           return doms;

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
        return null;
    }

    public static ArrayList<String> getDomainsUser(String uid) throws SQLException, JSONException {
        // Same as getDomainsAdmin but reads Usa, the domains uid uses rather than administers;
        // empty list for none, null on a failed query.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);

            System.out.println("Connection to SQLite has been established: getDomainsUser");

            String query = "SELECT * FROM Usa WHERE User = ?";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, uid);
            ResultSet res = statement.executeQuery();
            System.out.println("DOMSUSER1");

            ArrayList<String> doms = new ArrayList<String>();

            while (res.next()) {
                System.out.println("DOMSUSER12");
                doms.add(res.getString("Domain"));
            }

            return doms;

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
        return null;
    }


    //PRENDO DOMINIO
    public static Dominio getDomain(String domain) throws SQLException, JSONException {
        // Same lookup as getDom without printing the result. It returns the matching Domini row as
        // a Dominio, or null when the row is missing or the query fails.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: getDomains");

            String query = "SELECT * FROM Domini WHERE Domain = ?";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, domain);
            ResultSet res = statement.executeQuery();
            System.out.println("DOMSADMIN1");
            Dominio d = null;
            if (res.next()) {
                System.out.println("DOMSADMIN12");
                String dom = res.getString("Domain");
                String desc = res.getString("Desc");
                Integer state = res.getInt("State");
                d = new Dominio(dom, desc, state);
            }
            return d;
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        }
        return null;
    }

    //INSERISCO I MODULI SE NON CI SONO
    public static void fillModules(String m_name, String reqs, String path)
        throws SQLException, JSONException {
        // Inserts a module with its comma-separated requirements and path. A primary key
        // violation, meaning the module already exists, is ignored silently, so repeating the call
        // for the same module changes nothing. Other errors are printed and not rethrown.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: ---fillModules---");

            String query = "INSERT INTO Moduli (Module, Requirements, Path) VALUES (?,?,?);";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, m_name);
            statement.setString(2, reqs);
            statement.setString(3, path);
            statement.executeUpdate();
        } catch (SQLException e) {
            // The check looks for the constraint name in the driver's message text, so it depends
            // on how the SQLite JDBC driver words that message.
            if(!e.getMessage().contains("SQLITE_CONSTRAINT_PRIMARYKEY")) {
                System.out.println(e.getMessage());
            }
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
    }

    /**
     * Returns every Module in Moduli in query order, or null if the query fails.
     */
    public static ArrayList<String> getModules() throws SQLException, JSONException {
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: getDomains");

            String query = "SELECT * FROM Moduli";
            PreparedStatement statement = conn.prepareStatement(query);
            ResultSet res = statement.executeQuery();
            System.out.println("DOMSADMIN1");
            ArrayList<String> ms = new ArrayList<String>();
            while (res.next()) {
                System.out.println("GETMODULI2");
                ms.add(res.getString("Module"));
            }
            return ms;
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        }
        return null;
    }


    // ------------------INSERISCO AMMINISTRA
    public static void insertAmministra(String u_id, String d_name)
        throws SQLException, JSONException {
        // Links u_id to d_name as administrator. Any SQL failure, including a rejected duplicate,
        // is printed and swallowed, so none reaches the caller.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established - insertAmministra");

            String query = "INSERT INTO Amministra (User, Domain) VALUES (?1,?2)";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, u_id);
            statement.setString(2, d_name);
            statement.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
    }

    // ------------------INSERISCO USA
    public static void insertUsa(String u_id, String d_name)
        throws SQLException, JSONException {
        // Same as insertAmministra for the Usa table; SQL errors are printed and swallowed.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established - insertUsa");

            String query = "INSERT INTO Usa (User, Domain) VALUES (?1,?2)";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, u_id);
            statement.setString(2, d_name);
            statement.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
    }


    public static void insertService(String d_name, String resource, String m_name)
        throws SQLException, JSONException {
        // Adds one Servizi row tying resource to d_name under module m_name; failures are printed
        // and rethrown.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: ---insertService---");


            //HO GIà TUTTO PRONTO LO ASSEGNO A SERVIZI CON IL DOMINIO

            // INSERISCO IL SERVIZIO

            String query = "INSERT INTO Servizi (Domain, Resource, Module) VALUES (?1,?2,?3)";
            PreparedStatement statement = conn.prepareStatement(query);

            statement.setString(1, d_name);
            statement.setString(2, resource);
            statement.setString(3, m_name); //qui indico il servizio
            statement.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
    }

    public static void insertService(String m_name, String d_name) throws SQLException, JSONException {
        // Expands a module into services for a domain. It reads the module's Requirements, splits
        // them on commas and calls the three-argument overload once per piece, each on a new
        // connection. Example: Requirements "a,b" for module m and domain d insert (d, a, m) and
        // (d, b, m). Pieces are not trimmed, so "a, b" stores " b". An unknown module inserts
        // nothing and raises no error.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: ---insertServiceLow---");


            // PRENDO I REQUISITI DEL MODULO E INSERISCO UN SERVIZIO PER OGNUNO

            String query = "SELECT Requirements FROM Moduli WHERE Module = ?1";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, m_name);
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                System.out.println(res.toString());
                String[] s = res.getString("Requirements").split(",");
                res.close(); //CHIUDO LA LETTURA PRIMA DI INSERIRE, SE NO IL DB E' BLOCCATO
                // The first failing insert rethrows out of the loop; rows already inserted for
                // earlier requirements stay.
                for(String r : s)
                    insertService(d_name, r, m_name);

            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
    }

    public static JSONArray getServicesInUseByDomain(String domain) throws SQLException, JSONException {
        // Returns the distinct Module values in Servizi for the domain, in first-seen order, or
        // null if the query fails. Example: rows m1, m1, m2 give ["m1","m2"].
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: getServicesByDomain");

            String query = "SELECT Module FROM Servizi WHERE Domain = ?";
            PreparedStatement statement = conn.prepareStatement(query);
            System.out.println("SELECT Module FROM Servizi WHERE Domain = " + domain);
            statement.setString(1, domain);
            ResultSet res = statement.executeQuery(); //servizi "Module" propri di Dominio
            System.out.println("GETSERVICES");

            ArrayList<String> modules = new ArrayList<String>();
            JSONArray array =  new JSONArray();

            while (res.next()) {
                System.out.println("GETSERVICESWHILE");
                // modules mirrors array only for this membership test; each contains call scans
                // the whole list.
                if(!modules.contains(res.getString("Module"))) {
                    modules.add(res.getString("Module"));
                   
                    array.put(res.getString("Module"));
                    
                }
                System.out.println(res.getString("Module"));
            }
            return array;
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
        return null;
    }



    public static JSONArray getAllServices() {
        // Returns each distinct Module in Moduli in first-seen order, or null on a failed query. A
        // plain Statement is used because the query has no parameters. Unlike the other methods,
        // it declares no checked exceptions.
        Connection conn = null;
        try {
            // db parameters
            String url = "jdbc:sqlite:../DBPissirDomain.db";
            // create a connection to the database
            conn = DriverManager.getConnection(url);
            System.out.println("Connection to SQLite has been established: getAllServices");

            String query = "SELECT Module FROM Moduli";
            Statement st = conn.createStatement();
            ResultSet res = st.executeQuery(query); //tutti i moduli disponibili

            ArrayList<String> modules = new ArrayList<String>();
            JSONArray array =  new JSONArray();

            while (res.next()) {
                String module = res.getString("Module");
                if(!modules.contains(module)) {
                    modules.add(module);
                    array.put(module);
                }
            }
            return array;
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

        }
        return null;
    }
}
