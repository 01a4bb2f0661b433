/*
 * Holds the application's settings in one static Properties table, which is loaded once from
 * xdoc.ini in the application directory when the class initializes and is written back only by
 * save(). Four file histories are kept as public lists that are stored as comma-joined properties.
 * Changes made through the lists, putString or putInt stay in memory until save() runs.
 */
package com.report.doc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AppSettings
{
  private static Properties properties = new Properties();
  public static ArrayList recentFiles = new ArrayList();
  public static ArrayList importFiles = new ArrayList();
  public static ArrayList tempFiles = new ArrayList();
  public static ArrayList xdataFiles = new ArrayList();

  
  private static String settingsPath = new StringBuffer().
    append(PathProvider.getAppDir()).append("/xdoc.ini").toString(); //$NON-NLS-1$

  
  static {
    // Any failure, including a missing file on first run, is swallowed so that class loading goes
    // on with empty settings.
    FileInputStream is = null;
    try {
      is = new FileInputStream(settingsPath);
      properties.load(is);
      loadList("recentFiles", recentFiles); //$NON-NLS-1$
      loadList("impFiles", importFiles); //$NON-NLS-1$
      loadList("tempFiles", tempFiles); //$NON-NLS-1$
      loadList("xdatas", xdataFiles); //$NON-NLS-1$
    }
    catch (Exception e) {
      // ignore: keep the defaults
    }
    finally {
      if (is != null) {
        try { is.close(); } catch (Exception e) {}
      }
    }
  }

  
  public static void addRecentFile(String path) {
    addToHistory(recentFiles, path);
  }
  
  
  public static void addImportFile(String file) {
    addToHistory(importFiles, file);
  }
  
  
  public static void addTempFile(String file) {
    addToHistory(tempFiles, file);
  }
  
  
  public static void addXdataFile(String file) {
    addToHistory(xdataFiles, file);
  }
  
  
  /**
   * Moves path to the front, drops one older copy and caps the list at eight entries. Example:
   * adding b to [a, b, c] gives [b, a, b, c]; the loop removes index 2, leaving [b, a, c]. The
   * loop breaks after the first match, so at most one earlier copy is removed.
   */
  public static void addToHistory(List history, String path) {
    // Paths that start with a colon are never recorded.
    if (path.startsWith(":")) { //$NON-NLS-1$
      return;
    }
    history.add(0, path);
    for (int i = 1; i < history.size(); i++) {
      if (history.get(i).equals(path)) {
        history.remove(i--);
        break;
      }
    }
    while (history.size() > 8) {
      history.remove(history.size() - 1);
    }
  }

  
  private static String joinList(List list) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) {
        result.append(","); //$NON-NLS-1$
      }
      result.append(list.get(i));
    }
    return result.toString();
  }

  
  public static String getString(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  
  public static String getString(String key) {
    return getString(key, ""); //$NON-NLS-1$
  }

  
  public static boolean getBoolean(String key, boolean defaultValue) {
    // The default is converted to its string form, so an absent key parses back to defaultValue.
    return com.hg.util.NumberUtil.parseBoolean(getString(key, String.valueOf(defaultValue)));
  }

  
  public static int getInt(String key, int defaultValue) {
    // An absent key reaches parseInt as an empty string, together with defaultValue.
    return com.hg.util.NumberUtil.parseInt((Object)getString(key), defaultValue);
  }

  
  public static void putString(String key, String value) {
    properties.put(key, value);
  }
  
  
  public static void putInt(String key, int value) {
    putString(key, String.valueOf(value));
  }
  
  
  /**
   * The four list properties are refreshed from the in-memory lists before storing, so the file
   * reflects the current histories. Any I/O failure is ignored.
   */
  public static void save() {
    FileOutputStream os = null;
    try {
      properties.put("recentFiles", joinList(recentFiles)); //$NON-NLS-1$
      properties.put("impFiles", joinList(importFiles)); //$NON-NLS-1$
      properties.put("tempFiles", joinList(tempFiles)); //$NON-NLS-1$
      properties.put("xdatas", joinList(xdataFiles)); //$NON-NLS-1$
      os = new FileOutputStream(settingsPath);
      properties.store(os, ""); //$NON-NLS-1$
    }
    catch (Exception e) {
    }
    finally {
      if (os != null) {
        try { os.close(); } catch (Exception e) {}
      }
    }
  }

  
  /**
   * Unlike putString, this keeps any value that was already loaded or set.
   */
  public static void putDefault(String key, String value) {
    if (!properties.containsKey(key)) {
      properties.put(key, value);
    }
  }
  
  
  /**
   * Appends the comma-separated entries of key to result. An absent or empty value adds nothing.
   */
  private static void loadList(String key, ArrayList result) {
    String files = properties.getProperty(key, ""); //$NON-NLS-1$
    if (files.length() > 0) {
      String[] fileArray = files.split(","); //$NON-NLS-1$
      for (int i = 0; i < fileArray.length; i++) {
        result.add(fileArray[i]);
      }
    }
  }
  
  
}
