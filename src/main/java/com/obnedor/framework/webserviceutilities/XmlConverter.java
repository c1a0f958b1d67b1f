package com.obnedor.framework.webserviceutilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * <p>
 * XmlConverter provides reflection based conversions between Java objects and XML strings.
 * </p>
 * <p>
 * Plain objects are written with their simple class name as the root element and one element per non-static,
 * non-null field. Arrays and collections use a "collection" root element and maps use a "map" root element, each
 * holding "entry" elements.
 * </p>
 * <p>
 * Objects that occur more than once in the graph are written once with an "id" attribute and referenced afterwards
 * with a "reference" attribute, so shared and cyclical object graphs can be converted. Fields declared as interfaces
 * carry an "actual-type" attribute naming the concrete class to create when reading.
 * </p>
 * <ol>
 *   <li>Only classes with a default, zero parameter constructor can be recreated from XML.
 *   <li>Transient fields are converted like any other field; static and synthetic fields are skipped.
 * </ol>
 */
public class XmlConverter {

    /**
     * Not instantiable.
     */
    private XmlConverter() {
    }

    /**
     * Root element name used for arrays and collections.
     */
    private static final String COLLECTION_ROOT_MARKER = "collection";

    /**
     * Root element name used for maps.
     */
    private static final String MAP_ROOT_MARKER = "map";

    /**
     * Element name of a single array, collection or map entry.
     */
    private static final String COLLECTION_ENTRY_MARKER = "entry";

    /**
     * Element holding a single Map entry's key. The element branch (may be more than a single element) contains the
     * key value(s). This allows XmlConverter to use complex objects in Maps.
     */
    private static final String MAP_KEY_MARKER = "key";

    /**
     * Element holding a single Map entry's value. The element branch (may be more than a single element) contains the
     * value(s). This allows XmlConverter to use complex objects in Maps.
     */
    private static final String MAP_VALUE_MARKER = "value";

    /**
     * An XML element's attribute. The attribute value is the id of an object thus the element it is within references a
     * previously expanded object. This allows XmlConverter to handle cyclical object graphs.
     */
    private static final String REFERENCE_MARKER = "reference";

    /**
     * An XML element's attribute. The attribute value is the unique id of an object. This allows XmlConverter to
     * handle cyclical object graphs.
     */
    private static final String ID_MARKER = "id";

    /**
     * An XML element's attribute. The attribute value is the actual type of an Interface field. This allows
     * XmlConverter to reflectively instantiate the appropriate concrete class.
     */
    private static final String ACTUAL_TYPE_MARKER = "actual-type";

    /**
     * Key of the default class to create when Set-type fields, specified as interfaces, need instantiation.
     */
    private static final String SET_DEFAULT_CLASS = "Set-default";

    /**
     * Key of the default class to create when List-type fields, specified as interfaces, need instantiation.
     */
    private static final String LIST_DEFAULT_CLASS = "List-default";

    /**
     * Key of the default class to create when Map-type fields need instantiation.
     */
    private static final String MAP_DEFAULT_CLASS = "Map-default";

    /**
     * The encoding used to convert between strings and binary streams.
     */
    private static final String UNICODE = "UTF-8";

    /**
     * The list of classes for which wrapper objects can be created from a primitive type.
     */
    private static final List<Class> m_primitiveClasses;

    /**
     * The list of classes used for Interface to concrete class mapping.
     */
    private static final Map<String, Class> m_defaultClasses;

    static {
        // Setting of simple static data.
        m_primitiveClasses = new ArrayList<Class>(8);
        m_primitiveClasses.add(Integer.class);
        m_primitiveClasses.add(Double.class);
        m_primitiveClasses.add(Float.class);
        m_primitiveClasses.add(Boolean.class);
        m_primitiveClasses.add(Short.class);
        m_primitiveClasses.add(Byte.class);
        m_primitiveClasses.add(Long.class);
        m_primitiveClasses.add(Character.class);

        m_defaultClasses = new HashMap<String, Class>(3);
        m_defaultClasses.put(SET_DEFAULT_CLASS, HashSet.class);
        m_defaultClasses.put(LIST_DEFAULT_CLASS, ArrayList.class);
        m_defaultClasses.put(MAP_DEFAULT_CLASS, HashMap.class);
    }

    /**
     * Tests the passed in class '#objectClass' to determine if it is a primitive type wrapper.
     *
     * @param objectClass the class to test.
     * @return true if the passed in object class is one of the primitive wrapper class, false otherwise.
     */
    private static final boolean isPrimitiveWrapper(final Class objectClass) {
        // Matches the wrapper classes only, not int.class or the other primitive classes. A null
        // class gives false, which the map writer relies on for null keys and values.
        return m_primitiveClasses.contains(objectClass);
    }

    /**
     * Creates a wrapper object of the appropriate class for the type passed in '#wrapperClass'
     * based on the '#value' string. If successful the wrapper object is returned otherwise null is
     * returned.
     *
     * @param wrapperClass the class of the wrapper to create.
     * @param value the string holding the wrapped value.
     * @return the wrapper object or null.
     */
    private static final <T> T getWrapperFromPrimitiveString(final Class<T> wrapperClass, final String value) {
        // Null or empty text yields null, so an empty element, as written for a null value, reads
        // back as a null wrapper. Malformed numbers throw NumberFormatException. Boolean.valueOf
        // never throws and treats anything but "true", ignoring case, as false. For Character only
        // the first character counts, so "ab" gives 'a'.
        if ((null != wrapperClass) && (null != value) && (0 != value.length())) {

            final T wrapper;

            if (wrapperClass == Integer.class) {
                wrapper = (T) (Integer.valueOf(value));
            } else if (wrapperClass == Long.class) {
                wrapper = (T) (Long.valueOf(value));
            } else if (wrapperClass == Double.class) {
                wrapper = (T) (Double.valueOf(value));
            } else if (wrapperClass == Float.class) {
                wrapper = (T) (Float.valueOf(value));
            } else if (wrapperClass == Short.class) {
                wrapper = (T) (Short.valueOf(value));
            } else if (wrapperClass == Byte.class) {
                wrapper = (T) (Byte.valueOf(value));
            } else if (wrapperClass == Boolean.class) {
                wrapper = (T) (Boolean.valueOf(value));
            } else if (wrapperClass == Character.class) {
                wrapper = (T) (Character.valueOf(value.charAt(0)));
            } else {
                // Only reached for classes other than the eight wrappers.
                wrapper = null;
            }

            return wrapper;
        }
        return null;
    }

    /**
     * Generates a unique id for the passed in '#object' and inserts it as a key, value pair in the '#references' Map parameter.
     * The new id is returned in a String.
     *
     * @param object the object creating the unique id for.
     * @param references the Map used to store the generated unique key.
     * @return the generated unique id.
     */
    private static final String addNewReference(final Object object, final Map<Object, String> references) {
        if (!references.containsKey(object)) {
            // Generate the id and add the object to the map.
            final String referenceId = String.valueOf(references.size() + 1);
            references.put(object, referenceId);
            return referenceId;
        }
        return references.get(object);
    }

    /**
     * Reads the current element, '#parser' attribute values looking for an ID_MARKER attribute and if
     * found inserts the unique id for the passed in '#object' parameter as a key, value pair in the
     * '#references' Map parameter.
     *
     * @param parser the xml parser current on an openning tag .
     * @param object the object creating the unique id for.
     * @param references the Map used to store the generated unique key.
     */
    private static final void addExistingReference(final XMLStreamReader parser, final Object object, final Map<String, Object> references) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            final String attrName = parser.getAttributeLocalName(i);
            if (ID_MARKER.equals(attrName)) {
                final String referenceId = parser.getAttributeValue(i);
                references.put(referenceId, object);
                return;
            }
        }
    }

    /**
     * Reads the object of the current '#parser' element. If the element has a REFERENCE_MARKER attribute naming an
     * object already read, that object is returned and the parser is moved to the element's end. Otherwise a new
     * '#objectClass' object is created, its id recorded in '#references' and its fields read up to the closing tag
     * '#closingName' or an entry end.
     *
     * @param parser the xml parser current on an opening tag.
     * @param objectClass the class of the object to create.
     * @param closingName the closing tag name that ends the object's fields.
     * @param references the Map of the objects read so far, by id.
     * @return the referenced or the new object.
     */
    private static final <T> T objectFromXml(final XMLStreamReader parser, final Class<T> objectClass, final String closingName,
            final Map<String, Object> references) throws XMLStreamException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        final String referenceId = parser.getAttributeValue(null, REFERENCE_MARKER);
        // An unknown reference id is not an error: the element is then read as a new object.
        final Object referenceObject = (null == referenceId) ? null : references.get(referenceId);
        if (null != referenceObject) {
            // The referencing element is empty: step over its end.
            parser.next();
            return (T) referenceObject;
        }
        // Needs a zero-argument constructor the caller can reach. Otherwise InstantiationException
        // or IllegalAccessException reaches the public method, which wraps it.
        final T object = objectClass.newInstance();
        // The id is recorded before the fields are read, so nested elements that refer back to
        // this object resolve to it.
        addExistingReference(parser, object, references);
        xmlToObject(parser, objectClass, object, closingName, references);
        return object;
    }

    /**
     * Tests to see if the class '#objectClass' is a Date class or descendant and if so returns true,
     * otherwise it returns false.
     *
     * @param objectClass the class to test.
     * @return true if '#objectClass' is Date or descendent, and false if not.
     */
    private static final boolean isTemporal(final Class objectClass) {
        return Date.class.isAssignableFrom(objectClass);
    }

    /**
     * Finds the field named '#fieldName' declared by the class '#objectClass' or by one of its superclasses.
     *
     * @param objectClass the class to search from.
     * @param fieldName the name of the field.
     * @return the field.
     *
     * @throws NoSuchFieldException if neither the class nor a superclass declares the field.
     */
    private static final Field getDeclaredField(final Class objectClass, final String fieldName) throws NoSuchFieldException {
        // Searches the class first and then each superclass, so a field declared in a subclass
        // wins over a superclass field of the same name. The search ends at Object, whose
        // superclass is null, by rethrowing.
        try {
            return objectClass.getDeclaredField(fieldName);
        } catch (final NoSuchFieldException nsfx) {
            if (null == objectClass.getSuperclass()) {
                throw nsfx;
            }
            return getDeclaredField(objectClass.getSuperclass(), fieldName);
        }
    }

    /**
     * Creates a '#temporalClass' object from the '#value' string written for it. A plain Date is written as its time
     * in milliseconds, the SQL date and time classes as their own text.
     *
     * @param temporalClass the Date class or descendant to create.
     * @param value the string holding the date.
     * @return the date object.
     */
    private static final Date getTemporalFromString(final Class temporalClass, final String value) {
        // Time and Timestamp are tested before the dash test because Timestamp text, in yyyy-mm-dd
        // hh:mm:ss.f form, contains dashes and would otherwise be parsed as a SQL date.
        if (Time.class.isAssignableFrom(temporalClass)) {
            return Time.valueOf(value);
        } else if (Timestamp.class.isAssignableFrom(temporalClass)) {
            return Timestamp.valueOf(value);
        } else if (java.sql.Date.class.isAssignableFrom(temporalClass) || (0 < value.indexOf('-'))) {
            return java.sql.Date.valueOf(value);
        }
        // Only exact Date instances are written as getTime(), so the text "1500" gives new
        // Date(1500).
        return new Date(Long.parseLong(value));
    }

    /**
     * Loads the class named by an "actual-type" attribute, without initializing it, and checks that it can be
     * assigned to '#expectedType'.
     *
     * @param actualType the class name read from the XML.
     * @param expectedType the declared type the new object has to be assignable to.
     * @return the loaded class.
     *
     * @throws ClassNotFoundException if the class cannot be found.
     * @throws InstantiationException if the class is not assignable to '#expectedType'.
     */
    private static final Class loadActualType(final String actualType, final Class expectedType)
            throws ClassNotFoundException, InstantiationException {
        // Loading with initialize set to false runs no static initializer for a class that then
        // fails the assignability check. The class loader of XmlConverter decides which names
        // resolve.
        final Class actualClass = Class.forName(actualType, false, XmlConverter.class.getClassLoader());
        // Names that do not fit the declared type are rejected before any instance is created.
        if (!expectedType.isAssignableFrom(actualClass)) {
            throw new InstantiationException(actualType + " is not assignable to " + expectedType.getName());
        }
        return actualClass;
    }

    /**
     * Converts the object passed in '#object' to an equivalent XML string which is written out with the
     * passed in '#writer'. '#references' is a Map used to keep track of objects that have already been
     * converted to XML so that repeated objects are written as references.
     *
     * @param object the object to convert to XML.
     * @param writer the XMLStreamWriter to use when writing the XML string.
     * @param references the Map used to track previously expanded objects.
     *
     * @throws XMLStreamException for XMLStreamWriter failures.
     * @throws IllegalAccessException for issues in reading field values.
     */
    private static final void objectToXml(final Object object, final XMLStreamWriter writer, final Map<Object, String> references)
            throws XMLStreamException, IllegalAccessException {
        // Null values are not expanded.
        if (null == object) {
            return;
        }

        final Class objectClass = object.getClass();

        // Handling for Collections.
        if (Collection.class.isAssignableFrom(objectClass)) {
            final Iterator elements = ((Collection) object).iterator();
            while (elements.hasNext()) {
                writer.writeStartElement(COLLECTION_ENTRY_MARKER);
                objectToXml(elements.next(), writer, references);
                writer.writeEndElement();
            }
        } else if (objectClass.isEnum()) {
            // Reading uses Enum.valueOf, so the written text must be the constant's name. That
            // holds while toString is not overridden.
            writer.writeCharacters(String.valueOf(object));
        }

        // Handling for Maps.
        else if (Map.class.isAssignableFrom(objectClass)) {
            final Set entrySet = ((Map) object).entrySet();
            final Iterator entries = entrySet.iterator();
            while (entries.hasNext()) {
                final Map.Entry entry = (Map.Entry) entries.next();
                writer.writeStartElement(COLLECTION_ENTRY_MARKER);
                // Handle key.
                writer.writeStartElement(MAP_KEY_MARKER);
                final Class keyClass = (null == entry.getKey()) ? null : entry.getKey().getClass();
                // Wrappers and strings are written as bare text so the reader can take them with
                // getElementText. A null key or value writes an empty element.
                if (isPrimitiveWrapper(keyClass) || (String.class == keyClass)) {
                    writer.writeCharacters(String.valueOf(entry.getKey()));
                } else {
                    objectToXml(entry.getKey(), writer, references);
                }
                writer.writeEndElement();
                // Handle value.
                writer.writeStartElement(MAP_VALUE_MARKER);
                final Class valueClass = (null == entry.getValue()) ? null : entry.getValue().getClass();
                if (isPrimitiveWrapper(valueClass) || (String.class == valueClass)) {
                    writer.writeCharacters(String.valueOf(entry.getValue()));
                } else {
                    objectToXml(entry.getValue(), writer, references);
                }
                writer.writeEndElement();
                writer.writeEndElement();
            }
        } else if (objectClass.isArray()) {
            final Class arrayClass = objectClass.getComponentType();
            if (arrayClass.isPrimitive()) {
                final int length = Array.getLength(object);
                for (int i = 0; i < length; i++) {
                    writer.writeStartElement(COLLECTION_ENTRY_MARKER);
                    // Each primitive element is first turned into text, which the String branch
                    // then writes; for example, 3 becomes "3".
                    objectToXml(String.valueOf(Array.get(object, i)), writer, references);
                    writer.writeEndElement();
                }
            } else {
                final Object[] objectArray = (Object[]) object;
                // A zero-length array writes no entries, leaving the enclosing element empty.
                if (0 != objectArray.length) {
                    for (int i = 0; i < objectArray.length; i++) {
                        writer.writeStartElement(COLLECTION_ENTRY_MARKER);
                        objectToXml(objectArray[i], writer, references);
                        writer.writeEndElement();
                    }
                }
            }
        } else if (objectClass.isPrimitive() || (String.class == objectClass) || Date.class.isAssignableFrom(objectClass)
                || Time.class.isAssignableFrom(objectClass) || isPrimitiveWrapper(objectClass)) {
            // Only exact Date instances are written as milliseconds. Subclasses such as
            // java.sql.Date, Time and Timestamp are written as their toString text, which
            // getTemporalFromString parses back with valueOf.
            writer.writeCharacters(String.valueOf((Date.class == objectClass) ? ((Date) object).getTime() : object));
        }

        // This is for POJO classes.
        else {
            String reference;
            // Attributes can only be written while the writer is still at a start tag. Every
            // caller therefore opens the element, and at most adds actual-type, right before
            // expanding a plain object here. A repeated object writes only the reference attribute
            // and no content.
            if (null != (reference = references.get(object))) {
                // This object has been expanded previously. Use the
                // reference instead of re-expanding the object.
                writer.writeAttribute(REFERENCE_MARKER, reference);
            } else {
                // This is a new object to be expanded.
                writer.writeAttribute(ID_MARKER, addNewReference(object, references));

                // The fields declared by the class and by its superclasses.
                final List<Field> classFields = new ArrayList<Field>();
                // Collects fields from the runtime class up to Object, subclass fields first.
                for (Class fieldClass = objectClass; null != fieldClass; fieldClass = fieldClass.getSuperclass()) {
                    classFields.addAll(Arrays.asList(fieldClass.getDeclaredFields()));
                }
                final Field[] fields = classFields.toArray(new Field[classFields.size()]);

                for (int i = 0; i < fields.length; i++) {
                    final Field field = fields[i];
                    // Needed to read private fields.
                    field.setAccessible(true);

                    // Only non-null, non-static and non-synthetic fields.
                    final Object fieldValue = field.get(object);
                    // Null fields produce no element, so after reading they keep whatever the
                    // zero-argument constructor set.
                    if ((null != fieldValue) && (0 == (field.getModifiers() & Modifier.STATIC)) && !field.isSynthetic()) {
                        final Class fieldType = field.getType();
                        // A char field holding '\0' is left out, since that character cannot
                        // appear in XML 1.0. Reading then leaves the field at its default of '\0'.
                        if ((fieldType != char.class) || !fieldValue.equals('\0')) {
                            writer.writeStartElement(field.getName());

                            // Check for interface types that must have the actual type indicated.
                            if (fieldType.isInterface() && !Collection.class.isAssignableFrom(fieldType)) {
                                writer.writeAttribute(ACTUAL_TYPE_MARKER, fieldValue.getClass().getName());
                            }

                            // Fields declared as primitive, String or Date types are written as
                            // bare text here. Wrapper or Object fields reach the same text through
                            // the recursive call.
                            if (fieldType.isPrimitive() || (String.class == fieldType) || Date.class.isAssignableFrom(fieldType)
                                    || Time.class.isAssignableFrom(fieldType)) {
                                writer.writeCharacters(String.valueOf((Date.class == fieldValue.getClass()) ? ((Date) fieldValue).getTime() : fieldValue));
                            } else {
                                // Go deeper converting object into XML.
                                objectToXml(fieldValue, writer, references);
                            }

                            writer.writeEndElement();
                        }
                    }
                }
            }
        }
    }

    // Reads key/value entries into '#map' until an element other than an entry is reached.
    private static final <M extends Map<K, V>, K, V> void mapFromXml(final XMLStreamReader parser, final M map, final Class<K> keyClass,
            final Class<V> valueClass, final Map<String, Object> references)
            throws InstantiationException, XMLStreamException, IllegalAccessException, ClassNotFoundException {
        int event = -1;
        // The loop ends on the first event not named "entry", normally the end tag of the
        // enclosing element. That tag is consumed here, so the caller continues after it.
        // getLocalName is defined only on element events, so the input must carry no text or
        // whitespace between elements; the writer never produces any.
        while ((parser.hasNext()) && ((event = parser.next()) != XMLEvent.END_DOCUMENT)) {
            // REALLY GROSS EXIT.
            if (!parser.getLocalName().equals(COLLECTION_ENTRY_MARKER)) {
                return;
            }

            // Skip over closing entry tags.
            if (event == XMLEvent.END_ELEMENT) {
                // Reached after a text value, whose reading stops on the value end tag. After an
                // object value, the entry end tag has already been consumed.
                continue;
            }

            // Generate the key and then the value object.
            K key = null;
            // Steps from the entry start onto the key start, so the key element must follow the
            // entry tag directly.
            parser.next();
            if (isPrimitiveWrapper(keyClass)) {
                // getElementText leaves the parser on the key end tag, so the next step reaches
                // the value start.
                key = getWrapperFromPrimitiveString(keyClass, parser.getElementText());
            } else if (keyClass == String.class) {
                key = (K) parser.getElementText();
            } else if (!isTemporal(keyClass)) {
                // With MAP_KEY_MARKER as the closing name, reading a key object stops at the key
                // end tag.
                key = objectFromXml(parser, keyClass, MAP_KEY_MARKER, references);
            } else {
                key = (K) getTemporalFromString(keyClass, parser.getElementText());
            }

            V value = null;
            parser.next();
            if (isPrimitiveWrapper(valueClass)) {
                value = getWrapperFromPrimitiveString(valueClass, parser.getElementText());
            } else if (valueClass == String.class) {
                value = (V) parser.getElementText();
            } else if (!isTemporal(valueClass)) {
                // No element is named "", so a value object is read up to the entry end tag, where
                // xmlToObject also returns.
                value = objectFromXml(parser, valueClass, "", references);
            } else {
                value = (V) getTemporalFromString(valueClass, parser.getElementText());
            }

            // Put the new object in the Map parameter.
            map.put(key, value);

        }
    }

    // Reads entry elements into a new array of '#componentClass'.
    private static final Object arrayFromXml(final XMLStreamReader parser, final Class componentClass, final Map<String, Object> references) throws InstantiationException,
            XMLStreamException, IllegalAccessException, ClassNotFoundException {
        // Temporarily build an array list to hold the elements. Then when we have counted how many, we create the array.
        final ArrayList collection = new ArrayList();

        // Each pass starts on an entry start tag and ends on that entry's end tag. The first
        // non-entry event, normally the enclosing end tag, ends the loop and is consumed.
        while ((parser.hasNext()) && (parser.next() != XMLEvent.END_DOCUMENT)) {
            // REALLY GROSS EXIT.
            if (!parser.getLocalName().equals(COLLECTION_ENTRY_MARKER)) {
                break;
            }

            Object entry = null;
            if (isPrimitiveWrapper(componentClass)) {
                entry = getWrapperFromPrimitiveString(componentClass, parser.getElementText());
            } else if (componentClass.isPrimitive() || (componentClass == String.class)) {
                // Primitive components are kept as text and parsed once the array exists, because
                // Array.set only unwraps wrapper objects, not text.
                entry = parser.getElementText();
            } else if (!isTemporal(componentClass)) {
                entry = objectFromXml(parser, componentClass, "", references);
            } else {
                entry = getTemporalFromString(componentClass, parser.getElementText());
            }

            // Add the new object to the collection parameter.
            collection.add(entry);
        }

        // Now create the real array and copy the content from the collection array.
        final Object array = Array.newInstance(componentClass, collection.size());

        for (int i = 0; i < collection.size(); i++) {
            if (!componentClass.isPrimitive()) {
                Array.set(array, i, collection.get(i));
            } else if (componentClass.getName().equals("int")) {
                // Entry text "42" becomes 42. Text that is not a number throws
                // NumberFormatException, which the public methods wrap.
                Array.setInt(array, i, Integer.parseInt((String) collection.get(i)));
            } else if (componentClass.getName().equals("long")) {
                Array.setLong(array, i, Long.parseLong((String) collection.get(i)));
            } else if (componentClass.getName().equals("double")) {
                Array.setDouble(array, i, Double.parseDouble((String) collection.get(i)));
            } else if (componentClass.getName().equals("float")) {
                Array.setFloat(array, i, Float.parseFloat((String) collection.get(i)));
            } else if (componentClass.getName().equals("short")) {
                Array.setShort(array, i, Short.parseShort((String) collection.get(i)));
            } else if (componentClass.getName().equals("byte")) {
                Array.setByte(array, i, Byte.parseByte((String) collection.get(i)));
            } else if (componentClass.getName().equals("boolean")) {
                Array.setBoolean(array, i, Boolean.parseBoolean((String) collection.get(i)));
            } else if (componentClass.getName().equals("char")) {
                // Only the first character of the text is kept, and an empty entry fails in
                // charAt.
                Array.setChar(array, i, ((String) collection.get(i)).charAt(0));
            }
        }

        return array;
    }

    // Reads entry elements into '#collection' until an element other than an entry is reached.
    private static final <C extends Collection<T>, T> void collectionFromXml(final XMLStreamReader parser, final C collection, final Class<T> contentClass,
            final Map<String, Object> references)
            throws InstantiationException, XMLStreamException, IllegalAccessException, ClassNotFoundException {
        while ((parser.hasNext()) && (parser.next() != XMLEvent.END_DOCUMENT)) {
            // REALLY GROSS EXIT.
            if (!parser.getLocalName().equals(COLLECTION_ENTRY_MARKER)) {
                break;
            }

            T entry = null;
            if (isPrimitiveWrapper(contentClass)) {
                entry = getWrapperFromPrimitiveString(contentClass, parser.getElementText());
            } else if (contentClass == String.class) {
                entry = (T) parser.getElementText();
            } else if (contentClass.isEnum()) {
                entry = (T) Enum.valueOf((Class) contentClass, parser.getElementText());
            } else if (!isTemporal(contentClass)) {
                entry = objectFromXml(parser, contentClass, "", references);
            } else {
                entry = (T) getTemporalFromString(contentClass, parser.getElementText());
            }

            // Add the new object to the collection parameter.
            collection.add(entry);
        }
    }

    // Fills the fields of '#object' from the child elements until the closing tag '#classFieldName' or an entry end is reached.
    private static final <T> void xmlToObject(final XMLStreamReader parser, final Class<T> objectClass, final Object object,
            final String classFieldName, final Map<String, Object> references)
            throws XMLStreamException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        String fieldName = null;

        while (parser.hasNext()) {
            String actualType = null;
            String referenceId = null;
            final int event = parser.next();

            switch (event) {
                case XMLEvent.START_ELEMENT:
                    fieldName = parser.getLocalName();
                    // REALLY GROSS CONTINUE, SKIPS LOOP FOR COLLECTION HANDLING.
                    if (fieldName.equals(COLLECTION_ENTRY_MARKER)) {
                        // Entry start tags name no field, so they are passed over and their
                        // content is read as fields of the current object.
                        continue;
                    }

                    Field field = null;
                    try {
                        field = getDeclaredField(objectClass, fieldName);
                        final Class fieldType = field.getType();
                        field.setAccessible(true);

                        boolean fieldSet = false;
                        // All attributes are read first, because getElementText and the recursion
                        // move the parser off the start tag.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            final String attrName = parser.getAttributeLocalName(i);
                            if (REFERENCE_MARKER.equals(attrName)) {
                                final String reference = parser.getAttributeValue(i);
                                final Object referenceObject = references.get(reference);
                                // If the id is unknown, the field stays unset here and the element
                                // is read as a new value below.
                                if (null != referenceObject) {
                                    field.set(object, referenceObject);
                                    fieldSet = true;
                                }
                            } else if (ACTUAL_TYPE_MARKER.equals(attrName)) {
                                actualType = parser.getAttributeValue(i);
                            } else if (ID_MARKER.equals(attrName)) {
                                referenceId = parser.getAttributeValue(i);
                            }
                        }

                        if (fieldSet) {
                            // The referencing element is empty: step over its end.
                            parser.next();
                            continue;
                        }

                        // now sort out the three types of assignable fields (non-aggregates):
                        // 1. primitive values (can be assigned immediately)
                        // 2. primitive value holders (need to use the object reference mechanism)
                        // 3. other objects that require to recursion download to this method
                        if (fieldType.isPrimitive()) {
                            // getElementText leaves the parser on the field's end tag, so the
                            // switch never handles that tag as END_ELEMENT.
                            if (fieldType.getName().equals("int")) {
                                field.set(object, Integer.parseInt(parser.getElementText()));
                            } else if (fieldType.getName().equals("long")) {
                                field.set(object, Long.parseLong(parser.getElementText()));
                            } else if (fieldType.getName().equals("double")) {
                                field.set(object, Double.parseDouble(parser.getElementText()));
                            } else if (fieldType.getName().equals("float")) {
                                field.set(object, Float.parseFloat(parser.getElementText()));
                            } else if (fieldType.getName().equals("short")) {
                                field.set(object, Short.parseShort(parser.getElementText()));
                            } else if (fieldType.getName().equals("byte")) {
                                field.set(object, Byte.parseByte(parser.getElementText()));
                            } else if (fieldType.getName().equals("boolean")) {
                                field.set(object, Boolean.parseBoolean(parser.getElementText()));
                            } else if (fieldType.getName().equals("char")) {
                                field.set(object, parser.getElementText().charAt(0));
                            }
                        } else if (isPrimitiveWrapper(fieldType)) {
                            field.set(object, getWrapperFromPrimitiveString(fieldType, parser.getElementText()));
                        } else if (fieldType == String.class) {
                            field.set(object, parser.getElementText());
                        }

                        // This is for array types.
                        else if (fieldType.isArray()) {
                            final Class contentClass = fieldType.getComponentType();
                            // arrayFromXml returns after consuming this field's end tag.
                            field.set(object, arrayFromXml(parser, contentClass, references));
                        } else if (Collection.class.isAssignableFrom(fieldType)) {
                            // Determine the Collection class to use: if specified interface then create default concrete class.
                            Class collectionClass = fieldType;
                            // Set interfaces get HashSet, and every other collection interface
                            // gets ArrayList.
                            if (fieldType.isInterface()) {
                                if (Set.class.isAssignableFrom(fieldType)) {
                                    collectionClass = m_defaultClasses.get(SET_DEFAULT_CLASS);
                                } else {
                                    collectionClass = m_defaultClasses.get(LIST_DEFAULT_CLASS);
                                }
                            }

                            // Determine the contents class and create the collection after which
                            // insert the contents into the generated collection.
                            final Type genType = field.getGenericType();
                            Class contentClass = null;
                            if (genType instanceof ParameterizedType) {
                                final Type[] actualTypes = ((ParameterizedType) genType).getActualTypeArguments();
                                // The type argument must be a plain class, as in List<Foo>. A
                                // wildcard, type variable or nested generic argument is not a
                                // Class and fails this cast.
                                contentClass = (Class) actualTypes[0];
                            } else {
                                contentClass = genType.getClass();
                            }

                            // A concrete collection type needs a zero-argument constructor.
                            final Collection collection = (Collection) collectionClass.newInstance();
                            collectionFromXml(parser, collection, contentClass, references);
                            field.set(object, collection);
                        }

                        // This is for Map types.
                        else if (Map.class.isAssignableFrom(fieldType)) {
                            // Maps specified as interfaces are created with the default map class.
                            final Class mapClass = fieldType.isInterface() ? m_defaultClasses.get(MAP_DEFAULT_CLASS) : fieldType;

                            // Determine the key and value classes from the field's generic type.
                            final Type genType = field.getGenericType();
                            Class keyClass = null;
                            Class valueClass = null;
                            if (genType instanceof ParameterizedType) {
                                final Type[] actualTypes = ((ParameterizedType) genType).getActualTypeArguments();
                                // As for collections, both type arguments must be plain classes.
                                keyClass = (Class) actualTypes[0];
                                valueClass = (Class) actualTypes[1];
                            }

                            // Now we have the components we can build the map and download the value entries.
                            final Map map = (Map) mapClass.newInstance();

                            mapFromXml(parser, map, keyClass, valueClass, references);
                            field.set(object, map);
                        } else {
                            if (fieldType.isEnum()) {
                                field.set(object, Enum.valueOf(fieldType, parser.getElementText()));
                            } else if (Time.class.isAssignableFrom(fieldType)) {
                                // Time is tested ahead of Date because it is a Date subclass with
                                // its own text form.
                                field.set(object, Time.valueOf(parser.getElementText()));
                            } else if (Date.class.isAssignableFrom(fieldType)) {
                                field.set(object, getTemporalFromString(fieldType, parser.getElementText()));
                            } else {
                                Object newObject = null;
                                // The actual-type attribute is used only for interface fields. A
                                // field of class type is always created as its declared class.
                                if ((fieldType.isInterface()) && (null != actualType)) {
                                    newObject = loadActualType(actualType, fieldType).newInstance();
                                } else {
                                    newObject = fieldType.newInstance();
                                }
                                // Registered before the fields are read, so references inside this
                                // object's own branch that point back to it resolve.
                                if (null != referenceId) {
                                    references.put(referenceId, newObject);
                                }
                                // The recursion ends at the end tag carrying this field's name, so
                                // the parent resumes with the next sibling.
                                xmlToObject(parser, newObject.getClass(), newObject, fieldName, references);
                                field.set(object, newObject);
                            }
                        }
                    } catch (final NoSuchFieldException nsfx) {
                        nsfx.printStackTrace();
                        // Skip the element's content: it holds no fields of this object.
                        for (int depth = 1; 0 < depth;) {
                            final int skipped = parser.next();
                            depth += (XMLEvent.START_ELEMENT == skipped) ? 1 : ((XMLEvent.END_ELEMENT == skipped) ? -1 : 0);
                        }
                    }
                    break;

                case XMLEvent.END_ELEMENT:
                    fieldName = parser.getLocalName();

                    // REALLY GROSS RETURN, EXITS RECURSIVE CALLS TO THIS METHOD,
                    // EXCEPT FOR COLLECTION HANDLING WHERE IT ONLY SKIPS DOWN A LEVEL.
                    if (fieldName.equals(classFieldName) || fieldName.equals(COLLECTION_ENTRY_MARKER)) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * A null object gives an empty string, which every reader treats as blank input.
     */
    public static final String objectToXml(final Object object) throws WebServiceException {
        if (null == object) {
            return "";
        }

        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final XMLOutputFactory factory = XMLOutputFactory.newInstance();
            final XMLStreamWriter writer = factory.createXMLStreamWriter(out, UNICODE);

            // If root is a collection then use the standard collection root tag otherwise use the class name as the root tag.
            if ((object.getClass().isArray()) || (object instanceof Collection)) {
                writer.writeStartElement(COLLECTION_ROOT_MARKER);
                // An IdentityHashMap matches objects by identity. Two equal but distinct objects
                // are therefore each written in full, and the objects' own equals and hashCode are
                // never called.
                objectToXml(object, writer, new IdentityHashMap<Object, String>());
                writer.writeEndElement();
            } else if (object instanceof Map) {
                writer.writeStartElement(MAP_ROOT_MARKER);
                objectToXml(object, writer, new IdentityHashMap<Object, String>());
                writer.writeEndElement();
            } else {
                // Readers use this name only as the closing tag of the root object.
                writer.writeStartElement(object.getClass().getSimpleName());
                objectToXml(object, writer, new IdentityHashMap<Object, String>());
                writer.writeEndElement();
            }

            writer.flush();
            writer.close();

            return out.toString(UNICODE);
        } catch (final Throwable t) {
            throw new WebServiceException("Unable to convert object to XML: " + t.getMessage(), t);
        }
    }

    public static final <T> T xmlToObject(final String xml, final Class<T> objectType) throws WebServiceException {
        if ((null == xml) || (0 == xml.trim().length())) {
            return null;
        }
        if (null == objectType) {
            throw new WebServiceException("Object class must be specified");
        }

        try {
            T object = null;
            final ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(UNICODE));
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // Do not process DTDs or external entities from the input.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader parser = factory.createXMLStreamReader(input);

            if (!parser.hasNext()) {
                throw new InstantiationException("No root element in XML");
            }

            // If root is a collection then use the collection specific API.
            if ((objectType.isArray()) || (Collection.class.isAssignableFrom(objectType)) || (Map.class.isAssignableFrom(objectType))) {
                throw new WebServiceException("Object requires use of collection, array or map specific API");
            }

            // Move to the root element and initialize references map.
            parser.next();
            final Map<String, Object> references = new HashMap<String, Object>();
            String actualType = null;
            String referenceId = null;

            // Generate the first reference for the primary object being reconstructed
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                final String attrName = parser.getAttributeLocalName(i);
                if (ACTUAL_TYPE_MARKER.equals(attrName)) {
                    actualType = parser.getAttributeValue(i);
                } else if (ID_MARKER.equals(attrName)) {
                    referenceId = parser.getAttributeValue(i);
                }
            }

            // A root actual-type must be assignable to objectType.
            if (null != actualType) {
                final Class objectClass = loadActualType(actualType, objectType);
                object = (T) objectClass.newInstance();
            } else {
                object = objectType.newInstance();
            }
            references.put(referenceId, object);
            // The created object's own class is passed so that fields of a subclass named by
            // actual-type are found. Reading ends at the root's own end tag.
            xmlToObject(parser, object.getClass(), object, parser.getLocalName(), references);

            parser.close();

            return object;
        } catch (final Throwable t) {
            t.printStackTrace();
            throw new WebServiceException("Unable to convert XML to Object: " + t.getMessage(), t);
        }
    }

    public static final <T> T[] xmlToArray(final String xml, final Class<T> contentClass) throws WebServiceException {
        if ((null == xml) || (0 == xml.trim().length())) {
            return null;
        }
        if (null == contentClass) {
            throw new WebServiceException("Content class must be specified");
        }

        try {
            final ArrayList<T> array = new ArrayList<T>();

            // Convert it to a Collection and then to an array.
            xmlToCollection(xml, array, contentClass);

            final T[] result = (T[]) Array.newInstance(contentClass, array.size());
            array.toArray(result);

            return result;
        } catch (final Throwable t) {
            throw new WebServiceException("Unable to convert XML to Object: " + t.getMessage(), t);
        }
    }

    /**
     * Entries are added to the given collection, and its existing content is kept.
     */
    public static final <C extends Collection<T>, T> void xmlToCollection(final String xml, final C collection, final Class<T> contentClass) throws WebServiceException {
        if ((null == xml) || (0 == xml.trim().length())) {
            return;
        }
        if (null == collection) {
            throw new WebServiceException("Non-null Collection must be specified");
        }
        if (null == contentClass) {
            throw new WebServiceException("Content class must be specified");
        }

        try {
            final ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(UNICODE));
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader parser = factory.createXMLStreamReader(input);

            if (!parser.hasNext()) {
                throw new InstantiationException("No root element in XML");
            }

            // Skip collection marker, this assumes that the presence of a collection tag is valid.
            parser.next();

            collectionFromXml(parser, collection, contentClass, new HashMap<String, Object>());

            parser.close();
        } catch (final Throwable t) {
            throw new WebServiceException("Unable to convert XML to Object: " + t.getMessage(), t);
        }
    }

    public static final <C extends Collection<T>, T> C xmlToCollection(final String xml, final Class<C> collectionClass, final Class<T> contentClass)
            throws WebServiceException {
        if ((null == xml) || (0 == xml.trim().length())) {
            return null;
        }
        if (null == collectionClass) {
            throw new WebServiceException("Collection class must be specified");
        }
        if (null == contentClass) {
            throw new WebServiceException("Content class must be specified");
        }

        try {
            final ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(UNICODE));
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader parser = factory.createXMLStreamReader(input);

            if (!parser.hasNext()) {
                throw new InstantiationException("No root element in XML");
            }

            // Skip collection marker, this assumes that the presence of a collection tag is valid.
            parser.next();

            // collectionClass needs a zero-argument constructor.
            final C collection = collectionClass.newInstance();
            collectionFromXml(parser, collection, contentClass, new HashMap<String, Object>());

            parser.close();

            return collection;
        } catch (final Throwable t) {
            throw new WebServiceException("Unable to convert XML to Object: " + t.getMessage(), t);
        }
    }

    /**
     * Entries are put into the given map, so an existing key's value is replaced and other entries
     * stay.
     */
    public static final <M extends Map<K, V>, K, V> void xmlToMap(final String xml, final M map, final Class<K> keyClass, final Class<V> valueClass)
            throws WebServiceException {
        if ((null == xml) || (0 == xml.trim().length())) {
            return;
        }
        if (null == map) {
            throw new WebServiceException("Non-null Map must be specified");
        }
        if (null == keyClass) {
            throw new WebServiceException("Map KEY class must be specified");
        }
        if (null == valueClass) {
            throw new WebServiceException("Map VALUE class must be specified");
        }

        try {
            final ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(UNICODE));
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader parser = factory.createXMLStreamReader(input);

            if (!parser.hasNext()) {
                throw new InstantiationException("No root element in XML");
            }

            // Skip the root marker, this assumes that the presence of a root tag is valid.
            parser.next();

            mapFromXml(parser, map, keyClass, valueClass, new HashMap<String, Object>());

            parser.close();
        } catch (final Throwable t) {
            throw new WebServiceException("Unable to convert XML to Object: " + t.getMessage(), t);
        }
    }

    public static final <M extends Map<K, V>, K, V> M xmlToMap(final String xml, final Class<M> mapClass, final Class<K> keyClass, final Class<V> valueClass)
            throws WebServiceException {
        if ((null == xml) || (0 == xml.trim().length())) {
            return null;
        }
        if (null == mapClass) {
            throw new WebServiceException("Map class must be specified");
        }
        if (null == keyClass) {
            throw new WebServiceException("Map KEY class must be specified");
        }
        if (null == valueClass) {
            throw new WebServiceException("Map VALUE class must be specified");
        }

        try {
            final ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(UNICODE));
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader parser = factory.createXMLStreamReader(input);

            if (!parser.hasNext()) {
                throw new InstantiationException("No root element in XML");
            }

            // Skip the root marker, this assumes that the presence of a root tag is valid.
            parser.next();

            // mapClass needs a zero-argument constructor.
            final M map = mapClass.newInstance();
            mapFromXml(parser, map, keyClass, valueClass, new HashMap<String, Object>());

            parser.close();

            return map;
        } catch (final Throwable t) {
            throw new WebServiceException("Unable to convert XML to Object: " + t.getMessage(), t);
        }
    }
}
