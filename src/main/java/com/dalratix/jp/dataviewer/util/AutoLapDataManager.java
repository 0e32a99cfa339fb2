/*
 * Keeps auto-lap settings as XML files, one record per file, in the Data folder under CCU Config
 * inside the app's default directory. Loading parses each XML file into an AutoLapData named after
 * its file, and saving writes one record back under the record's own file name. Default-name
 * saving picks the first free name and then delegates to save. Import copies XML files from the
 * same two-level folder on external storage into the app's folder. Each call that resolves the
 * app-side path first creates any missing folder, so callers need no setup step.
 */
package com.dalratix.jp.dataviewer.util;

import android.content.Context;
import android.os.Environment;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.model.AutoLapData;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class AutoLapDataManager {
	private static final String DIR_DATA = "Data";
	private static final String DIR_CCUCONFIG = "CCU Config";
	private static final String FILE_EXTENSION = "xml";

	/**
	 * Files that cannot be read or parsed are skipped without notice, so the list can be shorter
	 * than the directory listing; an empty list means nothing was loaded.
	 */
	public static ArrayList<AutoLapData> loadFileList() {
		final ArrayList<AutoLapData> autoLapDataList = new ArrayList<AutoLapData>();
		SdFileIo fileIo = new SdFileIo();
		// Load file list from the target directory.
		String[] exts = { FILE_EXTENSION };
		File[] files = fileIo.listFiles(getAutoLapDirectoryPath(), exts,
				SdFileIo.TYPE_FILE, false, true);
		if (files != null) {
			// Analyze files writing in XML format.
			XMLProc xmlProc = new XMLProc();
			for (File file : files) {
				String xml = fileIo.loadStrFromFile(file.getParent(),
						file.getName());
				if (xml != null) {
					ArrayList<LinkedHashMap<String, String>> parsedData = xmlProc
							.parseXMLString(xml);
					if (parsedData != null) {
						AutoLapData autoLapData = new AutoLapData();
						String fileName = fileIo.getFileNameWithoutExt(file
								.getName());
						// Only the first parsed record is used, and the file name without its
						// extension becomes the record's name, so "Track.xml" gives "Track".
						autoLapData
								.setDataFromXML(parsedData.get(0), fileName);
						autoLapDataList.add(autoLapData);
					}
				}
			}
		}
		return autoLapDataList;
	}

	public static boolean save(AutoLapData autoLapData) {
		LinkedHashMap<String, String> xmlData = autoLapData.getDataForXML();
		ArrayList<LinkedHashMap<String, String>> xmlDataList = new ArrayList<LinkedHashMap<String, String>>();
		xmlDataList.add(xmlData);
		XMLProc xmlProc = new XMLProc();
		// The single record is wrapped in a list because createXMLString takes a list of records;
		// the root tag comes from AutoLapData.
		String xml = xmlProc.createXMLString(AutoLapData.XML_TAG_ROOT, xmlDataList);
		if (xml != null) {
			// The target is the record's file name plus ".xml" in the auto-lap folder, so the name
			// set on the record decides which file is written.
			return new SdFileIo().saveStrToFile(getAutoLapDirectoryPath(),
					autoLapData.getFileNameStr() + "." + FILE_EXTENSION, xml);
		}
		return false;
	}

	public static boolean saveAsDefaultName(Context context,
			AutoLapData autoLapData) {
		String defaultName = context.getString(R.string.file_name_receive);

		// Save with the default file name.
		// If this file name cannot be used, try another file names with number
		// added.
		for (int i = 0; i < Integer.MAX_VALUE; i++) {
			// Set file name.
			String fileName = (i > 0) ? String.format(Locale.ENGLISH,
					"%s %d", defaultName, i) : defaultName;
			// Save.
			File file = new File(getAutoLapDirectoryPath(), fileName + "."
					+ FILE_EXTENSION);
			// Tries the default name, then the name followed by " 1", " 2" and so on; if the first
			// two are taken, the record is saved under the " 2" name. Only existence is checked,
			// and the chosen name is stored on the record before saving so the caller sees it
			// afterwards.
			if (!file.exists()) {
				autoLapData.setFileNameStr(fileName);
				return save(autoLapData);
			}
		}
		// Reached only when every candidate name was already taken.
		return false;
	}

	public static boolean delete(String fileName) {
		SdFileIo fileIo = new SdFileIo();
		return fileIo.deleteFile(getAutoLapDirectoryPath() + File.separator
				+ fileName + "." + FILE_EXTENSION);
	}

	public static boolean importFilesFromCCUConfig() {
		SdFileIo fileIo = new SdFileIo();
		// Get source file path.
		String[] exts = { FILE_EXTENSION };
		File[] importFiles = fileIo.listFiles(getCCUConfigDirectoryPath(),
				exts, SdFileIo.TYPE_FILE, false, true);
		// A missing source folder or one with no XML files counts as success, not as a failure.
		if ((importFiles == null) || (importFiles.length <= 0)) {
			return true;
		}
		// Import.
		boolean ret = true;
		String destDir = getAutoLapDirectoryPath();
		for (File importFile : importFiles) {
			// Copy
			if (!fileIo.copyFile(importFile.getPath(), destDir
					+ File.separator + importFile.getName())) {
				// A failed copy makes the result false, but the loop still goes on to copy the
				// remaining files.
				ret = false;
			}
		}
		return ret;
	}

	public static boolean isFileExists(String fileName) {
		File file = new File(getAutoLapDirectoryPath(), fileName + "."
				+ FILE_EXTENSION);
		return file.exists();
	}

	private static String getAutoLapDirectoryPath() {
		StringBuilder path = new StringBuilder(
				JNISupport.getDefaultDirectoryPath());
		// The order matters because mkdir creates only the last level: CCU Config must exist
		// before Data is made inside it, which gives the default directory, then CCU Config, then
		// Data.
		final String[] dirs = { DIR_CCUCONFIG, DIR_DATA };
		for (String dir : dirs) {
			path.append(String.format("%s%s", File.separator, dir));
			File file = new File(path.toString());
			if (!file.exists()) {
				file.mkdir();
			}
		}
		return path.toString();
	}

	/**
	 * Builds the same CCU Config/Data layout under the external storage root, but unlike the
	 * auto-lap path it creates nothing.
	 */
	private static String getCCUConfigDirectoryPath() {
		StringBuilder path = new StringBuilder(Environment
				.getExternalStorageDirectory().getPath());
		final String[] dirs = { DIR_CCUCONFIG, DIR_DATA };
		for (String dir : dirs) {
			path.append(String.format("%s%s", File.separator, dir));
		}
		return path.toString();
	}

}
