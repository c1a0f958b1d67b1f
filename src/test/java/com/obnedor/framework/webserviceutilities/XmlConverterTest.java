/*
 * Round-trip tests for XmlConverter: each test writes values with objectToXml, reads them back
 * with xmlToObject, xmlToCollection, xmlToArray or xmlToMap, and compares the result field by
 * field. The nested fixture classes cover primitives, boxed values, enums, util and SQL dates,
 * arrays, lists, sets, maps with object or null keys, inherited fields, interface-typed fields and
 * cycles. assertSame checks that one instance referenced twice comes back as one object, while
 * equal but separate objects stay separate. Errors are expected as WebServiceException, whose
 * fault detail carries the message that assertRefused and badInputIsRefused inspect.
 */
package com.obnedor.framework.webserviceutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

public class XmlConverterTest {

    public enum Colour {
        RED, GREEN
    }

    /**
     * The fields are private with no accessors, so these round trips can only pass if the
     * converter reads and sets the fields themselves.
     */
    public static class Item {
        private String name;
        private int count;

        public Item() {
        }

        Item(final String name, final int count) {
            this.name = name;
            this.count = count;
        }
    }

    /**
     * One field of each kind the converter has to handle; main and same are later pointed at one
     * Item and self at the Order itself, so the copy must rebuild a shared reference and a cycle.
     */
    public static class Order {
        private int number;
        private long total;
        private double rate;
        private boolean paid;
        private char grade;
        private Integer priority;
        private String note;
        private Colour colour;
        private java.sql.Date day;
        private Time time;
        private int[] sizes;
        private String[] tags;
        private List<String> lines;
        private Set<Integer> codes;
        private List<Item> items;
        private Map<String, Integer> stock;
        private Item main;
        private Item same;
        private Order self;
    }

    /**
     * Drawing declares its field with this interface type, so reading it back needs the concrete
     * class carried in the XML.
     */
    public interface Shape {
    }

    public static class Square implements Shape {
        private int side;
    }

    public static class Drawing {
        private Shape shape;
    }

    /**
     * Adds a field on top of Item's two private fields, so the copy also shows that superclass
     * fields are written and read.
     */
    public static class Special extends Item {
        private String extra;

        public Special() {
        }

        Special(final String name, final int count, final String extra) {
            super(name, count);
            this.extra = extra;
        }
    }

    /**
     * equals and hashCode use only name, so two Nodes named "x" are equal; the twins check shows
     * that equality does not merge them into one instance.
     */
    public static class Node {
        private Node next;
        private String name;

        public Node() {
        }

        Node(final String name) {
            this.name = name;
        }

        @Override
        public boolean equals(final Object other) {
            return (other instanceof Node) && name.equals(((Node) other).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    /**
     * Dates appear as plain fields, as elements of a Date[] array, and as both key and value of a
     * map.
     */
    public static class Diary {
        private Date when;
        private Timestamp stamp;
        private Date[] days;
        private Map<Time, java.sql.Date> plan;
    }

    /**
     * prices has object keys, and sorted is declared as the concrete TreeMap, so only a TreeMap
     * can be assigned to it on reading.
     */
    public static class Catalog {
        private Map<Item, String> prices;
        private String owner;
        private TreeMap<String, Integer> sorted;
    }

    /**
     * An object array, used to check that a repeated element comes back as one instance.
     */
    public static class Box {
        private Item[] items;
    }

    private static void assertItem(final String name, final int count, final Item item) {
        assertEquals(name, item.name);
        assertEquals(count, item.count);
    }

    /**
     * Order matters here: pen must come first, so this also checks that list order survives.
     */
    private static void assertPenAndInk(final List<Item> items) {
        assertEquals(2, items.size());
        assertItem("pen", 2, items.get(0));
        assertItem("ink", 3, items.get(1));
    }

    @Test
    public void objectComesBackWithItsFieldsAndSharedAndCyclicReferences() throws Exception {
        final Order order = new Order();
        order.number = 7;
        order.total = 12345678901L;
        order.rate = 0.25;
        order.paid = true;
        order.grade = 'B';
        order.priority = 3;
        // The text holds < and &, which XML text must escape, so an equal copy shows escaping and
        // unescaping both worked.
        order.note = "a < b & c";
        order.colour = Colour.GREEN;
        order.day = java.sql.Date.valueOf("2026-12-11");
        order.time = Time.valueOf("10:15:30");
        order.sizes = new int[] {1, 2, 3};
        order.tags = new String[] {"x", "y"};
        order.lines = Arrays.asList("one", "two");
        order.codes = new HashSet<Integer>(Arrays.asList(5, 6));
        order.items = Arrays.asList(new Item("pen", 2), new Item("ink", 3));
        order.stock = Collections.singletonMap("pen", 4);
        order.main = new Item("pad", 1);
        order.same = order.main;
        // With self pointing back at order, the copy must close the same loop, checked by
        // assertSame at the end.
        order.self = order;

        final Order copy = XmlConverter.xmlToObject(XmlConverter.objectToXml(order), Order.class);

        assertEquals(7, copy.number);
        assertEquals(12345678901L, copy.total);
        // A delta of 0 demands exact equality, which holds because 0.25 is exactly representable
        // as a double.
        assertEquals(0.25, copy.rate, 0);
        assertTrue(copy.paid);
        assertEquals('B', copy.grade);
        assertEquals(Integer.valueOf(3), copy.priority);
        assertEquals("a < b & c", copy.note);
        assertEquals(Colour.GREEN, copy.colour);
        assertEquals(order.day, copy.day);
        assertEquals(order.time, copy.time);
        assertArrayEquals(order.sizes, copy.sizes);
        assertArrayEquals(order.tags, copy.tags);
        assertEquals(order.lines, copy.lines);
        // HashSet equality ignores order, so the set may be written in any iteration order.
        assertEquals(order.codes, copy.codes);
        assertPenAndInk(copy.items);
        assertEquals(order.stock, copy.stock);
        assertItem("pad", 1, copy.main);
        assertSame(copy.main, copy.same);
        assertSame(copy, copy.self);
    }

    @Test
    public void nestedCyclesAndEqualObjectsKeepTheirIdentity() throws Exception {
        final Node first = new Node("a");
        first.next = new Node("b");
        // b points back to a, a two-node cycle one level down rather than a direct self-reference.
        first.next.next = first;
        final Node copy = XmlConverter.xmlToObject(XmlConverter.objectToXml(first), Node.class);
        assertEquals("a", copy.name);
        assertEquals("b", copy.next.name);
        assertSame(copy, copy.next.next);

        // The two Nodes are equal by equals but distinct objects; the copy must keep them as two
        // instances.
        final String twins = XmlConverter.objectToXml(Arrays.asList(new Node("x"), new Node("x")));
        final List<Node> twinsCopy = XmlConverter.xmlToCollection(twins, ArrayList.class, Node.class);
        assertNotSame(twinsCopy.get(0), twinsCopy.get(1));
    }

    @Test
    public void inheritedFieldsComeBack() throws Exception {
        final Special copy = XmlConverter.xmlToObject(XmlConverter.objectToXml(new Special("pen", 2, "gift")), Special.class);
        assertItem("pen", 2, copy);
        assertEquals("gift", copy.extra);
    }

    @Test
    public void datesComeBackInFieldsAndEntries() throws Exception {
        // The millisecond part is 345, so equality also checks that sub-second precision is kept.
        final Date when = new Date(1796983212345L);
        final Diary diary = new Diary();
        diary.when = when;
        diary.stamp = new Timestamp(when.getTime());
        // Mixes a plain Date with a java.sql.Date inside the Date[] array.
        diary.days = new Date[] {when, java.sql.Date.valueOf("2026-12-11")};
        diary.plan = Collections.singletonMap(Time.valueOf("10:15:30"), java.sql.Date.valueOf("2026-12-11"));

        final Diary copy = XmlConverter.xmlToObject(XmlConverter.objectToXml(diary), Diary.class);
        assertEquals(when, copy.when);
        assertEquals(diary.stamp, copy.stamp);
        assertArrayEquals(diary.days, copy.days);
        assertEquals(diary.plan, copy.plan);
        // A Date directly inside a list, where only the element class passed in gives its type.
        assertEquals(Arrays.asList(when), XmlConverter.xmlToCollection(XmlConverter.objectToXml(Arrays.asList(when)), ArrayList.class, Date.class));
    }

    @Test
    public void collectionsAndArraysComeBack() throws Exception {
        final String xml = XmlConverter.objectToXml(Arrays.asList(new Item("pen", 2), new Item("ink", 3)));

        final List<Item> filled = new ArrayList<Item>();
        // The same XML is read three ways: into the caller's list, into a list created from a
        // class, and into an array.
        XmlConverter.xmlToCollection(xml, filled, Item.class);
        assertPenAndInk(filled);
        assertPenAndInk(XmlConverter.xmlToCollection(xml, ArrayList.class, Item.class));
        assertPenAndInk(Arrays.asList(XmlConverter.xmlToArray(xml, Item.class)));

        // XML written from an int[] is read back as Integer[] with the same values 4 and 5.
        assertArrayEquals(new Integer[] {4, 5}, XmlConverter.xmlToArray(XmlConverter.objectToXml(new int[] {4, 5}), Integer.class));
    }

    @Test
    public void mapsComeBack() throws Exception {
        final Map<String, Item> map = new LinkedHashMap<String, Item>();
        map.put("a", new Item("pen", 2));
        map.put("b", new Item("ink", 3));
        final String xml = XmlConverter.objectToXml(map);

        final Map<String, Item> filled = new LinkedHashMap<String, Item>();
        // Both the filled map and the one created from LinkedHashMap.class keep insertion order,
        // which assertPenAndInk needs to see pen before ink.
        XmlConverter.xmlToMap(xml, filled, String.class, Item.class);
        final Map<String, Item> created = XmlConverter.xmlToMap(xml, LinkedHashMap.class, String.class, Item.class);
        for (final Map<String, Item> copy : Arrays.asList(filled, created)) {
            assertEquals(map.keySet(), copy.keySet());
            assertPenAndInk(new ArrayList<Item>(copy.values()));
        }
    }

    @Test
    public void nullEntriesAndConcreteMapFieldsComeBack() throws Exception {
        final Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        // A HashMap accepts one null key and null values; both the null key mapped to 1 and the
        // null value under key 2 must survive.
        map.put(null, 1);
        map.put(2, null);
        assertEquals(map, XmlConverter.xmlToMap(XmlConverter.objectToXml(map), HashMap.class, Integer.class, Integer.class));
        // A null array element must come back as null in its place, not be dropped.
        assertArrayEquals(new Integer[] {1, null}, XmlConverter.xmlToArray(XmlConverter.objectToXml(new Integer[] {1, null}), Integer.class));

        final Catalog catalog = new Catalog();
        catalog.sorted = new TreeMap<String, Integer>(Collections.singletonMap("pen", 4));
        assertEquals(catalog.sorted, XmlConverter.xmlToObject(XmlConverter.objectToXml(catalog), Catalog.class).sorted);
    }

    @Test
    public void objectKeysComeBack() throws Exception {
        final Map<Item, Item> map = new LinkedHashMap<Item, Item>();
        // Item does not override equals, so map lookups on the copy work only with the exact key
        // instances; the test reads keys through keySet instead.
        map.put(new Item("k", 1), new Item("pen", 2));
        map.put(new Item("k2", 3), new Item("ink", 3));
        final Map<Item, Item> copy = XmlConverter.xmlToMap(XmlConverter.objectToXml(map), LinkedHashMap.class, Item.class, Item.class);
        final List<Item> keys = new ArrayList<Item>(copy.keySet());
        assertEquals(2, keys.size());
        assertItem("k", 1, keys.get(0));
        assertItem("k2", 3, keys.get(1));
        assertPenAndInk(new ArrayList<Item>(copy.values()));

        final Catalog catalog = new Catalog();
        catalog.prices = Collections.singletonMap(new Item("pen", 2), "1.50");
        // owner is set next to the object-keyed map and must come back unchanged.
        catalog.owner = "shop";
        final Catalog catalogCopy = XmlConverter.xmlToObject(XmlConverter.objectToXml(catalog), Catalog.class);
        final Map.Entry<Item, String> entry = catalogCopy.prices.entrySet().iterator().next();
        assertEquals(1, catalogCopy.prices.size());
        assertItem("pen", 2, entry.getKey());
        assertEquals("1.50", entry.getValue());
        assertEquals("shop", catalogCopy.owner);
    }

    @Test
    public void repeatedObjectsInEntriesComeBackAsTheSameInstance() throws Exception {
        final Item pen = new Item("pen", 2);
        final Item ink = new Item("ink", 3);
        // pen sits at index 0 and 2, so those two list slots must hold one instance in the copy.
        final List<Item> list = XmlConverter.xmlToCollection(XmlConverter.objectToXml(Arrays.asList(pen, ink, pen)), ArrayList.class, Item.class);
        assertItem("pen", 2, list.get(0));
        assertSame(list.get(0), list.get(2));

        final Box box = new Box();
        box.items = new Item[] {pen, pen};
        final Box boxCopy = XmlConverter.xmlToObject(XmlConverter.objectToXml(box), Box.class);
        assertItem("pen", 2, boxCopy.items[0]);
        assertSame(boxCopy.items[0], boxCopy.items[1]);

        final Map<Item, Item> map = new LinkedHashMap<Item, Item>();
        // Each Item is both a key and a value, so each key instance must also be reused as the
        // other entry's value.
        map.put(pen, ink);
        map.put(ink, pen);
        final Map<Item, Item> mapCopy = XmlConverter.xmlToMap(XmlConverter.objectToXml(map), LinkedHashMap.class, Item.class, Item.class);
        final List<Item> keys = new ArrayList<Item>(mapCopy.keySet());
        assertItem("pen", 2, keys.get(0));
        assertItem("ink", 3, keys.get(1));
        // get works here because the keys are the copy's own instances; the value found under ink
        // must be the same object as the pen key.
        assertSame(keys.get(0), mapCopy.get(keys.get(1)));
        assertSame(keys.get(1), mapCopy.get(keys.get(0)));
    }

    @Test
    public void interfaceTypedObjectsComeBackWithTheirFields() throws Exception {
        final Drawing drawing = new Drawing();
        final Square square = new Square();
        square.side = 4;
        drawing.shape = square;
        assertEquals(4, ((Square) XmlConverter.xmlToObject(XmlConverter.objectToXml(drawing), Drawing.class).shape).side);

        // A hand-written root whose requested type is the Shape interface; the actual-type
        // attribute names Square, which the read is expected to create.
        final String root = "<Square actual-type=\"" + Square.class.getName() + "\" id=\"1\"><side>5</side></Square>";
        assertEquals(5, ((Square) XmlConverter.xmlToObject(root, Shape.class)).side);
    }

    /**
     * Passes only if xmlToObject throws WebServiceException whose fault-detail message contains
     * the fragment; any other exception propagates and fails the test.
     */
    private static void assertRefused(final String xml, final Class type, final String message) {
        try {
            XmlConverter.xmlToObject(xml, type);
            fail("No WebServiceException for " + xml);
        } catch (final WebServiceException wsx) {
            assertTrue(wsx.getFaultInfo().getExceptionMessage(), wsx.getFaultInfo().getExceptionMessage().contains(message));
        }
    }

    @Test
    public void badInputIsRefused() throws Exception {
        // Blank input yields null rather than an error.
        assertNull(XmlConverter.xmlToObject("  ", Item.class));
        assertRefused("<Item/>", null, "Object class must be specified");
        // A collection root read through xmlToObject is refused with a message pointing to the
        // collection, array or map methods.
        assertRefused("<collection/>", ArrayList.class, "collection, array or map specific API");

        try {
            // The closing tag </nam> does not match <name>, so parsing fails; the fault detail
            // must carry the parser's exception as cause, its message, and stack text starting
            // with its class name.
            XmlConverter.xmlToObject("<Item><name>pen</nam></Item>", Item.class);
            fail("No WebServiceException for broken XML");
        } catch (final WebServiceException wsx) {
            final ServiceFaultDetail detail = wsx.getFaultInfo();
            assertEquals(wsx.getCause().getMessage(), detail.getCauseMessage());
            assertTrue(detail.getExceptionMessage().contains(detail.getCauseMessage()));
            assertTrue(detail.getCauseStackInfo(), detail.getCauseStackInfo().startsWith(wsx.getCause().getClass().getName()));
        }
    }
}
