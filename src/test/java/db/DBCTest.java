/*
 * Tests DBC against the same SQLite file the server uses, after creating the tables the way
 * startup does. Every name carries a nanoTime ID, so repeated runs on the persistent file do not
 * collide and each test sees only its own rows.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import code.Main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBCTest {

    private static final String ID = "" + System.nanoTime();

    @BeforeClass
    public static void createTables() throws Exception {
        //LE TABELLE COME LE CREA L'AVVIO
        Main.createTables();
    }

    @Test
    public void domainIsInsertedReadAndDeletedWithItsUsers() throws Exception {
        String d = "casa" + ID, u = "mario" + ID;
        DBC.insertDom(d);
        // A new domain starts with state 0, and both lookups read it.
        assertEquals(Integer.valueOf(0), DBC.getDom(d).getStatus());
        assertEquals(Integer.valueOf(0), DBC.getDomain(d).getStatus());
        DBC.insertUsa(u, d);
        DBC.insertAmministra(u, d);
        // Deleting the domain also removes its usa and amministra rows, as the two empty lists for
        // u show.
        DBC.delDom(d);
        assertNull(DBC.getDom(d));
        assertEquals(List.of(), DBC.getDomainsUser(u));
        assertEquals(List.of(), DBC.getDomainsAdmin(u));
    }

    @Test
    public void usersAndAdministratorsHaveTheirOwnDomains() throws Exception {
        String u = "anna" + ID;
        // Neither domain was inserted into Domini first, yet the link rows are stored.
        DBC.insertUsa(u, "usato" + ID);
        DBC.insertAmministra(u, "amministrato" + ID);
        // Another user's row must not appear in the lists for u.
        DBC.insertUsa("altro" + ID, "altrui" + ID);
        assertEquals(List.of("usato" + ID), DBC.getDomainsUser(u));
        assertEquals(List.of("amministrato" + ID), DBC.getDomainsAdmin(u));
    }

    @Test
    public void moduleIsFilledOnce() throws Exception {
        String m = "luci" + ID;
        // A second call with the same module name leaves one entry, even though its other
        // arguments differ.
        DBC.fillModules(m, "lampada1", "/luci");
        DBC.fillModules(m, "lampada2", "/luci2");
        assertEquals(1, Collections.frequency(DBC.getModules(), m));
        assertEquals(1, Collections.frequency(DBC.getAllServices().toList(), m));
    }

    @Test
    public void servicesOfADomainListTheModuleOnce() throws Exception {
        String m = "clima" + ID;
        // Two services are given in one comma-separated string, yet the domain lists the module
        // only once. A domain with no services gives an empty list.
        DBC.fillModules(m, "termostato,condizionatore", "/clima");
        DBC.insertService(m, "villa" + ID);
        assertEquals(List.of(m), DBC.getServicesInUseByDomain("villa" + ID).toList());
        assertEquals(List.of(), DBC.getServicesInUseByDomain("vuota" + ID).toList());
    }

    @Test
    public void failedInsertsReachTheCaller() throws Exception {
        String d = "doppio" + ID, m = "allarme" + ID;
        DBC.insertDom(d);
        // The second insert of the same name must raise its SQLException to the caller.
        assertThrows(SQLException.class, () -> DBC.insertDom(d));
        DBC.fillModules(m, "sirena", "/allarme");
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:../DBPissirDomain.db")) {
            //UN'ALTRA CONNESSIONE STA SCRIVENDO
            other.createStatement().execute("BEGIN IMMEDIATE");
            assertThrows(SQLException.class, () -> DBC.insertService(m, d));
            // The rollback releases the lock so later tests can write.
            other.createStatement().execute("ROLLBACK");
        }
    }
}
