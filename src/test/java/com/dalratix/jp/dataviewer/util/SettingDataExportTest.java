/*
 * Tests of SettingDataExport: which sets of four frames it accepts, and the XML it writes. The
 * written file is parsed back with the DOM to check each CAN element's ID attribute and its hex
 * text.
 */
package com.dalratix.jp.dataviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class SettingDataExportTest {

    /**
     * Eight bytes, the length of a full CAN data field. 0xFF needs a cast because Java bytes are
     * signed.
     */
    private static final byte[] FRAME = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, (byte) 0xFF};

    @Test
    public void onlyFourFullFramesAreExportable() {
        SettingDataExport export = new SettingDataExport();

        // All four frames present and eight bytes long, so the data is exportable.
        assertTrue(export.IsEffectiveData(FRAME, FRAME, FRAME, FRAME));
        // A frame the log lacks is null; a short one is not a CAN data field.
        assertFalse(export.IsEffectiveData(FRAME, null, FRAME, FRAME));
        // A seven-byte fourth frame is enough to make the set unexportable.
        assertFalse(export.IsEffectiveData(FRAME, FRAME, FRAME, new byte[7]));
    }

    @Test
    public void exportWritesEachFrameUnderItsId() throws Exception {
        SettingDataExport export = new SettingDataExport();
        // Only the second frame is non-zero, so its element is easy to tell apart from the other
        // three.
        export.SetData(new byte[8], FRAME, new byte[8], new byte[8]);
        // The file goes into the app's files folder under the name ExportFileName returns.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), export.ExportFileName());

        export.Export(RuntimeEnvironment.getApplication(), file.getPath());

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // item(1) is the second CAN element, the one written for the second frame passed to
        // SetData.
        Element can = (Element) document.getElementsByTagName("CAN").item(1);
        assertEquals("0227", can.getAttribute("ID"));
        // Each byte is written as two upper-case hex digits, separated by single spaces, so 0xFF
        // becomes "FF".
        assertEquals("00 11 22 33 44 55 66 FF", can.getTextContent());
        // One CAN element for each of the four frames.
        assertEquals(4, document.getElementsByTagName("CAN").getLength());
    }
}
