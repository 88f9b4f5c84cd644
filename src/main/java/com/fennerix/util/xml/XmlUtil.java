/*
 * Serializes objects to XML with XStream and reads them back, wrapping XStream failures in an
 * IOException that names the type. Before each read, the expected type, its superclasses and the
 * declared types of their instance fields are added to XStream's allowed types. These allowances
 * build up on the one shared XStream instance, so a later read also accepts the types allowed for
 * earlier reads.
 */
package com.fennerix.util.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Writes objects field by field to XML and reads them back.
 */
public class XmlUtil {

    private final XStream xstream = new XStream();

    public XmlUtil(ClassLoader classLoader) {
        // Classes named in the XML are loaded through this loader when reading.
        xstream.setClassLoader(classLoader);
    }

    public void writeToStream(Object object, OutputStream out) throws IOException {
        try {
            xstream.toXML(object, out);
        } catch (XStreamException e) {
            throw new IOException("Failed to write " + object.getClass().getName() + " as XML", e);
        }
    }

    public Object readFromStream(Class<?> type, InputStream in) throws IOException {
        allowFieldsOf(type);
        try {
            return xstream.fromXML(in);
        } catch (XStreamException e) {
            throw new IOException("Failed to read " + type.getName() + " from XML", e);
        }
    }

    /**
     * Allows the type and the declared types of its fields, and nothing else beyond XStream's defaults.
     */
    private synchronized void allowFieldsOf(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            xstream.allowTypes(new Class[] { c });
            for (Field field : c.getDeclaredFields()) {
                // Static and transient fields are skipped because XStream does not write them.
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    xstream.allowTypes(new Class[] { field.getType() });
                }
            }
        }
    }
}
