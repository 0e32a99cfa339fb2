package com.dalratix.jp.dataviewer.util;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes the machine settings that the ECU reports in the CAN frames 0x226, 0x227, 0x511 and
 * 0x51B of a log as a settings file for the companion setting app:
 * {@code <MachineSetting Date="..."><CAN ID="0226">00 11 22 33 44 55 66 77</CAN>...</MachineSetting>}.
 */
public class SettingDataExport {

	private static final int CAN_DATA_LENGTH = 8; // CANデータフィールドのバイト数
	private static final String[] CAN_IDS = { "0226", "0227", "0511", "051B" };

	private final Date mDate = new Date();
	private byte[][] mCanData;

	/**
	 * The four frames are all needed, each a full 8-byte data field. A frame the log did not
	 * record is null.
	 */
	public boolean IsEffectiveData(byte[] can0226, byte[] can0227, byte[] can0511, byte[] can051B) {
		for (byte[] data : new byte[][] { can0226, can0227, can0511, can051B }) {
			if (data == null || data.length != CAN_DATA_LENGTH) {
				return false;
			}
		}
		return true;
	}

	public void SetData(byte[] can0226, byte[] can0227, byte[] can0511, byte[] can051B) {
		mCanData = new byte[][] { can0226, can0227, can0511, can051B };
	}

	public String ExportFileName() {
		return new SimpleDateFormat("'Setting_'yyyyMMdd_HHmmss'.xml'", Locale.ENGLISH).format(mDate);
	}

	public void Export(Context context, String fullPath) throws ParserConfigurationException, TransformerException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("MachineSetting");
		root.setAttribute("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(mDate));
		document.appendChild(root);
		for (int i = 0; i < CAN_IDS.length; i++) {
			StringBuilder hex = new StringBuilder();
			for (byte b : mCanData[i]) {
				hex.append(hex.length() > 0 ? " " : "").append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
			}
			Element can = document.createElement("CAN");
			can.setAttribute("ID", CAN_IDS[i]);
			can.setTextContent(hex.toString());
			root.appendChild(can);
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(new File(fullPath)));
	}
}
