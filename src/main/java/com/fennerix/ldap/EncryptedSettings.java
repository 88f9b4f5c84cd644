/*
 * Keeps LDAP service settings as a byte array of XML instead of as live fields. The constructor
 * serializes the given settings through one shared XmlUtil, and getSettings parses those bytes
 * back into a settings object.
 */
package com.fennerix.ldap;

import com.fennerix.util.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EncryptedSettings extends LDAPServiceSettings {

    private static transient XmlUtil xmlUtil = new XmlUtil(EncryptedSettings.class.getClassLoader());

    public EncryptedSettings(LDAPServiceSettings settings) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            xmlUtil.writeToStream(settings, out);
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so the constructor declares no
            // throws.
            throw new RuntimeException("Failed to serialize credential to XML", e);
        }
        data = out.toByteArray();
    }

    private byte[] data;



    public byte[] getData() {
        return data;
    }

    public LDAPServiceSettings getSettings() {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            // The bytes are read back as the base LDAPServiceSettings type and cast to it.
            return (LDAPServiceSettings) xmlUtil.readFromStream(LDAPServiceSettings.class, in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to deserialize credential XML", e);
        }
    }
}
