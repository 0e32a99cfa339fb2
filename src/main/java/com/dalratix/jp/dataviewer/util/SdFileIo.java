/*
 * File-system helpers: filtered directory listing, deletion, folder creation, copying, saving and
 * loading strings, and stamping a JSON attribute block into a downloaded log file. Every listFiles
 * overload adds matches to one shared TreeSet and returns the whole set. Results therefore build
 * up across calls until clear() is run, and the returned arrays come out in File's path order
 * without duplicates. addFile holds the type and extension rules that all listings share.
 */
package com.dalratix.jp.dataviewer.util;

import com.dalratix.jp.dataviewer.model.DownLoadData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdFileIo {

	private final static String TAG = "SdFileIo";

	/**
	 * TYPE_FILE_OR_DIR passes both type checks in addFile, so files and directories are both kept.
	 */
	public final static int TYPE_FILE_OR_DIR = 1;
	public final static int TYPE_FILE = 2;
	public final static int TYPE_DIR = 3;
	
	/**
	 * Recursive calls add into this same set; their return values are ignored.
	 */
	private TreeSet<File> set = new TreeSet<>();

	//特定拡張子以外を無視するか
    public File[] listFiles(String path, String[] fileFilter, int getType, boolean withFolder) {
	    
		// Returns null when path is not a directory; otherwise scans its entries and, with
		// withFolder, every subdirectory below. Directories are added too when getType allows,
		// since the extension filter applies only to files.
		File baseDir = new File(path);
		
	    if (!baseDir.isDirectory()) {
	        return null;
	    }
	    	    
        File[] files = baseDir.listFiles();
        
        // An unreadable directory makes listFiles return null, which is handled as an empty one.
        if (files == null) {
            files = new File[0];
        }
	    
        for (int i=0; i<files.length; i++) {
            final File fileInfo = files[i];
            
            addFile(getType, fileFilter, fileInfo);           
            if (withFolder && fileInfo.isDirectory()) {
                listFiles(fileInfo.getAbsolutePath(), fileFilter, getType, withFolder);
            }
        }
        
        return set.toArray(new File[set.size()]);
        
    }

	//ディレクトリ単位で探索対象とするか
	public File[] listFiles(String path, SearchCondition[] conditions, int getType, boolean withFolder) {

		// The extensions are recomputed at every level: each condition contributes its extensions
		// unless path starts with one of its ignore prefixes. Example: conditions {csv, ignore
		// /data/raw} and {log, no ignores} give csv and log in /data but only log in /data/raw/a.
		File baseDir = new File(path);

		if (!baseDir.isDirectory()) {
			return null;
		}

		boolean ignore;
		List<String> fileFilterList = new ArrayList<>();
		for (SearchCondition condition : conditions) {

			ignore = false;
			for (String ignorePath : condition.ignoreDirPaths) {

				if (path.startsWith(ignorePath)) {
					ignore = true;
					break;
				}
			}

			if (!ignore) {
				Collections.addAll(fileFilterList, condition.fileExtensions);
			}
		}

		if (fileFilterList.isEmpty()) {
			// With no extensions left the directory is not scanned, and a recursive call's null
			// result leaves that subtree out.
			return null;
		}

		String[] fileFilter = fileFilterList.toArray(new String[fileFilterList.size()]);


		File[] files = baseDir.listFiles();

		if (files == null) {
			files = new File[0];
		}

		for (int i = 0; i < files.length; i++) {
			final File fileInfo = files[i];

			addFile(getType, fileFilter, fileInfo);
			if (withFolder && fileInfo.isDirectory()) {
				listFiles(fileInfo.getAbsolutePath(), conditions, getType, withFolder);
			}
		}

		return set.toArray(new File[set.size()]);

	}

	/**
	 * Pairs a set of extensions with directory path prefixes under which those extensions are not
	 * searched.
	 */
	public static class SearchCondition {

		String[] fileExtensions;
		String[] ignoreDirPaths;

		public SearchCondition(String[] exts, String[] ignore) {
			fileExtensions = exts;
			ignoreDirPaths = ignore;
		}
	}

	/**
	 * Adds the given paths themselves under the same type and extension rules, without scanning
	 * inside directories.
	 */
	public File[] listFiles(String[] pathList, String[] fileFilter, int getType, boolean withFolder) {

		for(int i = 0; i < pathList.length; i++) {
			final File baseDir = new File(pathList[i]);

			addFile(getType, fileFilter, baseDir);
		}

		return set.toArray(new File[set.size()]);
	}

	/**
	 * Type is checked first, then files are matched on the text after their last dot, ignoring
	 * case. A name with no dot is compared whole, because lastIndexOf gives -1 and substring(0)
	 * keeps it all. "run.CSV" passes a "csv" filter, and a null fileFilter lets every file
	 * through.
	 */
	private void addFile(int getType, String[] fileFilter, final File fileInfo)
	{
		// 種別が合わない場合は除外
		if (getType == TYPE_FILE && !fileInfo.isFile()) {
			return;
		}

		if (getType == TYPE_DIR && !fileInfo.isDirectory()) {
			return;
		}

		// 設定されたファイル形式以外を除外
		boolean filterOut = false;
		if (fileInfo.isFile() && fileFilter != null) {
			final int index = fileInfo.getName().lastIndexOf(".");
			final String extension = fileInfo.getName().substring(index + 1);

			filterOut = true;
			for (int j=0; j<fileFilter.length; j++) {
				if (fileFilter[j].equalsIgnoreCase(extension)) {
					// フィルタリング対象
					filterOut = false;
					break;
				}
			}
		}

		if (!filterOut) {
			set.add(fileInfo);
		}

	}

    /**
     * リストを保存しているTreeSetをクリアする.
     */
    public void clear() {
        set.clear();
    }
    
    
	// ファイル削除
	public boolean deleteFile(String path) {
     
		// Returns false only if an exception is thrown; the result of delete itself does not
		// change the return value.
		try {
			File file = new File(path);
            
           	// ファイルを削除
		    file.delete();		    

        } catch(Exception e) {     
            return false;
        }
        
    	return true;
	
	}
	
	//ファイルを再帰的に削除
    public boolean deleteFileRecursively(String path) {

        // Children are deleted depth-first before their directory because File.delete fails on a
        // non-empty directory. The return value is delete's result for the top path, so any child
        // left behind makes it false.
        try {
            File file = new File(path);

            // ディレクトリの場合は中身を先に削除
            if(file.isDirectory()){
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteFileRecursively(child.getAbsolutePath());
                    }
                }
            }

            // ファイルを削除
            return file.delete();

        } catch(Exception e) {
            return false;
        }
    }
   	
	// フォルダ作成
	public void createFolder(String folderPath) {
	  	
		// Creates each missing directory along the path in turn. Example: "/sdcard/app/logs"
		// splits into "", "sdcard", "app", "logs"; the empty first part moves start to 1 with path
		// "/sdcard", then mkdir runs on /sdcard, /sdcard/app and /sdcard/app/logs. A relative path
		// such as "a/b" starts from "a".
		String paths[] = folderPath.split("/");    
		String path = paths[0];
		int start = 0;
      
		if(path.equals("")) {
	    	start++;
	    	path += ("/" + paths[start]);
	    }
      
		for(int index = start; index < paths.length; index++) {
			 
			File file = new File(path);
          
			if(!file.exists()) {			    
				// A failed mkdir is not reported; later parts are still tried.
				file.mkdir();			    
			}
			
			if(index != paths.length - 1) {
				path += ("/" + paths[index + 1]);			
			}
	    }
	    
	}
	
	private static final String MODE = "rw"; //読み書き
	
	public void createFile(String SSID, String userName, String folderPath, DownLoadData data) throws IOException {
		// Opens an existing downloaded file for reading and writing; it must already hold at least
		// 20 bytes, or readLong throws EOFException.
		String filePath = folderPath + "/" + data.getFileName();
		try (RandomAccessFile raf = new RandomAccessFile(filePath, MODE)) {
			raf.seek(12);
			// The long stored at byte 12, plus 20, is the offset where the attribute JSON is
			// written, over whatever lies there.
			raf.seek(20 + raf.readLong());

			//属性データ書き込み
			String fileName = data.getFileName();
			// The name is the text before the first dot, so the file name must contain a dot or
			// substring throws StringIndexOutOfBoundsException.
			String name = fileName.substring(0, fileName.indexOf("."));
			// Weather is fixed at 1, and temperature, tire, lap count and circuit are left empty.
			writeAttributeData(raf, SSID, name, data.getFileStamp(), 1, "", "", userName, "", "");

			//ファイルヘッダの書き込み
			raf.seek(0);
			// Last of all, the four bytes of INIT_HEAD overwrite the start of the file.
			raf.write(INIT_HEAD.getBytes(), 0, INIT_HEAD.length());
		}
	}
	
	//属性データをJSONで書き込む
	public void writeAttributeData(RandomAccessFile raf, String ssid, String name, String fileStamp, int weather, String temperature, String tire, String user, String lapCount, String circuit) throws IOException {

        // Writes {"Attribute":[{"Key":"SSID","Value":...}, ...]} with nine key/value objects in a
        // fixed order at raf's current position, which the caller sets. On JSONException the stack
        // trace is printed and nothing is written.
        try {

            JSONObject jsonAttribute = new JSONObject();
            JSONArray attributes = new JSONArray();

            JSONObject attrSSID = new JSONObject();
            attrSSID.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_SSID);
            attrSSID.put(LOGFILE_ATTRIBUTE_VALUE, ssid);
            attributes.put(attrSSID);

            JSONObject attrName = new JSONObject();
            attrName.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_NAME);
            attrName.put(LOGFILE_ATTRIBUTE_VALUE, name);
            attributes.put(attrName);

            JSONObject attrTimeStamp = new JSONObject();
            attrTimeStamp.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_DATE);
            attrTimeStamp.put(LOGFILE_ATTRIBUTE_VALUE, fileStamp);
            attributes.put(attrTimeStamp);

            JSONObject attrWeather = new JSONObject();
            attrWeather.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_WEATHER);
            attrWeather.put(LOGFILE_ATTRIBUTE_VALUE, weather);
            attributes.put(attrWeather);

            JSONObject attrTemp = new JSONObject();
            attrTemp.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_TEMPERATURE);
            attrTemp.put(LOGFILE_ATTRIBUTE_VALUE, temperature);
            attributes.put(attrTemp);

            JSONObject attrTire = new JSONObject();
            attrTire.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_TIRE);
            attrTire.put(LOGFILE_ATTRIBUTE_VALUE, tire);
            attributes.put(attrTire);

            JSONObject attrUser = new JSONObject();
            attrUser.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_USER);
            attrUser.put(LOGFILE_ATTRIBUTE_VALUE, user);
            attributes.put(attrUser);

            JSONObject attrLapCount = new JSONObject();
            attrLapCount.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_LAP_COUNT);
            attrLapCount.put(LOGFILE_ATTRIBUTE_VALUE, lapCount);
            attributes.put(attrLapCount);

            JSONObject attrCircuit = new JSONObject();
            attrCircuit.put(LOGFILE_ATTRIBUTE_KEY, LOGFILE_ATTRIBUTE_KEY_CIRCUIT_NAME);
            attrCircuit.put(LOGFILE_ATTRIBUTE_VALUE, circuit);
            attributes.put(attrCircuit);

            jsonAttribute.put(LOGFILE_ATTRIBUTE, attributes);
            String log = jsonAttribute.toString();
            // Bytes use the platform default charset; an empty trimmed text skips the write.
            long len = log.trim().getBytes().length;
            if (0 < len) {
                raf.write(log.getBytes(), 0, (int) len);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/** 文字列をファイルに保存 */
	public boolean saveStrToFile(String dirname, String fname, String data) {
		// Creates or overwrites dirname/fname with data in the default charset; an IOException
		// gives false.
		File file = null;
    file = new File(dirname, fname);

		try (FileOutputStream out = new FileOutputStream(file)) {
			byte[] buf = data.getBytes();
			out.write(buf);
		} catch (IOException e) {
			return false;
		}
    return true;
		
	}
	
	/** ファイル読み込み */
  public String loadStrFromFile(String dirname, String fname) {
      String data = null;
      try (FileInputStream file = new FileInputStream(new File(dirname, fname)))
      {
      	
      	// The buffer is sized from available() and filled by a single read call; any exception,
      	// such as a missing file, gives null.
      	int byteNum = file.available();  // ＜ファイルのバイト数＞
      	byte[] bytes = new byte[byteNum];   // バイト配列を作成
      	file.read(bytes);      // byte配列にファイルを読み込む
      	data = new String(bytes);    // バイト配列を文字列に
      }
      catch (Exception e)
      {
          return null;
      }
      return data;
  }
  
  
	//ソートしてファイル取得
	public File[] listFiles(String path, String[] fileFilter, int getType, boolean withFolder, boolean isAsc) {

		// Shares the accumulated set; ascending order matches the TreeSet's own order, and
		// descending reverses it.
		File[] files = listFiles(path, fileFilter, getType, withFolder);

		if (files != null) {
			if (isAsc) {
				Arrays.sort(files);
			} else {
				Arrays.sort(files, Collections.reverseOrder());
			}
		}

		return files;
	}
  
  //ファイル名をディレクトリを含めて拡張子を除いて取得
  public String getFileNameWithoutExt(String path) {
      // Strip off any extension
      int extIndex = path.lastIndexOf(".");
      // Only the last dot anywhere in the path counts: "/logs/run.01.csv" gives "/logs/run.01",
      // and a path with no dot is returned unchanged.
      String name = (extIndex != -1) ? path.substring(  0, extIndex) : path;
      return name;
  }


    public static final String INIT_HEAD = "HEAD";
    public static final String INIT_INIT = "INIT";

    public static final String LOGFILE_ATTRIBUTE = "Attribute";
    public static final String LOGFILE_ATTRIBUTE_KEY = "Key";
    public static final String LOGFILE_ATTRIBUTE_KEY_SSID = "SSID";
    public static final String LOGFILE_ATTRIBUTE_KEY_NAME = "Name";
    public static final String LOGFILE_ATTRIBUTE_KEY_DATE = "Date";
    public static final String LOGFILE_ATTRIBUTE_KEY_WEATHER = "Weather";
    public static final String LOGFILE_ATTRIBUTE_KEY_TEMPERATURE = "Temperature";
    public static final String LOGFILE_ATTRIBUTE_KEY_TIRE = "Tire";
    public static final String LOGFILE_ATTRIBUTE_KEY_USER = "User";
    public static final String LOGFILE_ATTRIBUTE_KEY_LAP_COUNT = "LapCount";
    public static final String LOGFILE_ATTRIBUTE_KEY_CIRCUIT_NAME = "CircuitName";
    public static final String LOGFILE_ATTRIBUTE_VALUE = "Value";
    
//ファイルコピー
    public boolean copyFile(String source, String destination) {
        // Copies in 1024-byte chunks, replacing any existing destination; on any exception the
        // stack trace is printed and false is returned.
        File src = new File (source);
        File dest = new File(destination);

        //ファイルをコピーする
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
