/*
 * Round-trip tests of XMLProc. createXMLString writes a list of attribute maps as child elements
 * of a named root. parseXMLString reads them back in document and attribute order, and returns
 * null for unusable text.
 */
package com.dalratix.jp.dataviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class XMLProcTest {

    /**
     * Builds a map from alternating keys and values in argument order. For example, node("a", "1",
     * "b", "2") gives {a=1, b=2}. An odd count throws at keyValues[i + 1].
     */
    private static LinkedHashMap<String, String> node(String... keyValues) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void createdXmlParsesBackToTheSameNodesWithAttributesInMapOrder() {
        XMLProc xmlProc = new XMLProc();
        // The NODE_NAME entry names the element and the other entries become attributes. The
        // second node's latitude holds <, & and quotes to test escaping, and "1.0E-4" must come
        // back as the same text.
        ArrayList<LinkedHashMap<String, String>> nodes = new ArrayList<>(Arrays.asList(
                node("NODE_NAME", "record-line-node", "longitude", "139.1", "latitude", "35.1"),
                node("NODE_NAME", "record-line-node", "longitude", "1.0E-4", "latitude", "a<b&\"c\"")));

        // The first argument names the root element.
        String xml = xmlProc.createXMLString("configurations", nodes);

        // The logger reads the start point before the end point and longitude before latitude.
        assertTrue(xml, xml.contains("<configurations><record-line-node longitude=\"139.1\" latitude=\"35.1\""));
        ArrayList<LinkedHashMap<String, String>> parsed = xmlProc.parseXMLString(xml);
        // LinkedHashMap equality ignores order, so the key order is checked separately on the next
        // line.
        assertEquals(nodes, parsed);
        // NODE_NAME comes first, then the attributes in the order they were written.
        assertEquals(Arrays.asList("NODE_NAME", "longitude", "latitude"), new ArrayList<>(parsed.get(1).keySet()));
    }

    @Test
    public void parsingGivesNullForTextThatIsNoXmlOrHasNoElementBelowTheRoot() {
        XMLProc xmlProc = new XMLProc();

        // Text that is not XML at all gives null.
        assertNull(xmlProc.parseXMLString("not found"));
        // Unclosed elements do not parse, so the result is null.
        assertNull(xmlProc.parseXMLString("<configurations><logging-mode select=\"manual\">"));
        // A well-formed root with no child element also gives null.
        assertNull(xmlProc.parseXMLString("<configurations/>"));
        // The XML declaration is accepted, and each attribute of the first child is keyed by its
        // name.
        assertEquals("sd", xmlProc.parseXMLString(
                "<?xml version=\"1.0\"?><configurations><logging-mode select=\"manual\" mode=\"sd\"/></configurations>")
                .get(0).get("mode"));
    }
}
