/*
 * Stand-in for a directory server, on UnboundID's in-memory LDAP server: one LDAP listener that
 * also takes StartTLS and one LDAPS listener on localhost, with a self-signed certificate made at
 * start, SASL PLAIN, CRAM-MD5 and DIGEST-MD5, and schema checking off (its subschema entry shows the
 * standard schema). In its AD flavour it stands in for Active Directory (see ActiveDirectoryInterceptor
 * and the root DSE below).
 */
package com.fennerix.directorystub;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class DirectoryStub {

    public static final String HOST = "localhost";
    public static final int AD_MAX_RANGE_VALUES = 1500;

    private final InMemoryDirectoryServer server;
    private final File keyStore;

    private DirectoryStub(InMemoryDirectoryServer server, File keyStore) {
        this.server = server;
        this.keyStore = keyStore;
    }

    /**
     * Starts a server for the base DN, loaded from the LDIF file, on the given ports (0: any free port).
     * The AD flavour hands out at most maxRangeValues members of a group at a time.
     */
    public static DirectoryStub start(boolean activeDirectory, String baseDn, String ldifPath, int ldapPort, int ldapsPort,
            int maxRangeValues) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        // With schema checking off, entries and changes that break the schema are accepted, unlike
        // a real directory server, which rejects them.
        config.setSchema(null);

        ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("directory-stub", "JKS");
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null),
                new TrustAllTrustManager());
        SSLUtil clientSsl = new SSLUtil(new TrustAllTrustManager());
        InetAddress loopback = InetAddress.getByName(HOST);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, ldapPort, serverSsl.createSSLSocketFactory()),
                InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, ldapsPort, serverSsl.createSSLServerSocketFactory(),
                        clientSsl.createSSLSocketFactory()));

        // with schema checking off the subschema entry is empty: it publishes UnboundID's standard schema instead
        final Entry standardSchema = Schema.getDefaultStandardSchema().getSchemaEntry();
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
                if (result.getSearchEntry().getDN().equalsIgnoreCase(standardSchema.getDN())) {
                    Entry subschema = result.getSearchEntry().duplicate();
                    for (String name : result.getRequest().getAttributeList()) {
                        if (standardSchema.hasAttribute(name)) {
                            subschema.setAttribute(standardSchema.getAttribute(name));
                        }
                    }
                    result.setSearchEntry(subschema);
                }
            }
        });

        config.addSASLBindHandler(new SaslBindHandler("CRAM-MD5", HOST));
        config.addSASLBindHandler(new SaslBindHandler("DIGEST-MD5", HOST));

        ActiveDirectoryInterceptor interceptor = null;
        if (activeDirectory) {
            interceptor = new ActiveDirectoryInterceptor(maxRangeValues);
            config.addInMemoryOperationInterceptor(interceptor);
            config.setCustomRootDSEAttributes(Arrays.asList(
                    new Attribute("supportedCapabilities", "1.2.840.113556.1.4.800"),
                    new Attribute("dnsHostName", HOST),
                    new Attribute("serverName", "CN=" + HOST + ",CN=Servers,CN=Default-First-Site-Name,CN=Sites,CN=Configuration," + baseDn)));
        }

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        if (interceptor != null) {
            interceptor.setServer(server);
        }
        server.importFromLDIF(true, ldifPath);
        server.startListening();
        return new DirectoryStub(server, keyStore.getFirst());
    }

    public InMemoryDirectoryServer getServer() {
        return server;
    }

    /** The JKS key store of the self-signed certificate; a client trusts the stand-in with it as its trust store. */
    public File getKeyStore() {
        return keyStore;
    }

    public int getLdapPort() {
        return server.getListenPort("LDAP");
    }

    public int getLdapsPort() {
        return server.getListenPort("LDAPS");
    }

    public void stop() {
        server.shutDown(true);
    }

    /**
     * Arguments: ldap|ad, LDAP port, LDAPS port, LDIF file, and for ad the most members handed out at a time.
     * The base DN is the DN of the LDIF's first entry.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: DirectoryStub ldap|ad <ldap port> <ldaps port> <ldif file> [max range values]");
            System.exit(2);
        }
        boolean activeDirectory = args[0].equalsIgnoreCase("ad");
        String baseDn;
        try (com.unboundid.ldif.LDIFReader reader = new com.unboundid.ldif.LDIFReader(args[3])) {
            baseDn = reader.readEntry().getDN();
        }
        int maxRangeValues = args.length > 4 ? Integer.parseInt(args[4]) : AD_MAX_RANGE_VALUES;
        DirectoryStub stub = start(activeDirectory, baseDn, args[3], Integer.parseInt(args[1]), Integer.parseInt(args[2]), maxRangeValues);
        File trustStore = new File("target", "directory-stub-" + args[0].toLowerCase() + ".jks");
        Files.copy(stub.getKeyStore().toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println((activeDirectory ? "Active Directory" : "LDAP") + " stand-in for " + baseDn + " listening on " + HOST
                + ": LDAP/StartTLS port " + stub.getLdapPort() + ", LDAPS port " + stub.getLdapsPort() + ", certificate in " + trustStore
                + ". Stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
