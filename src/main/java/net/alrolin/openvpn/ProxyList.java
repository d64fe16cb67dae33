/*
 * Keeps proxy entries keyed by friendly name in insertion order and mirrors them to a JSON file.
 * set_backing_file must be called before load or save. load replaces memory from the file, save
 * rewrites the whole file from memory, and put, remove and clear change memory only until the next
 * save.
 */
package net.alrolin.openvpn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's proxies by name, kept as a JSON array in the backing file.
 */
public class ProxyList {
  private static final String TAG = "ProxyList";

  public static class Item {
    public String friendly_name;
    public String host;
    public String port;
    public String username;
    public String password;
    public boolean remember_creds;
    public boolean allow_cleartext_auth;
  }

  /**
   * Insertion order is what save writes and what an unsorted get_name_list returns; putting an
   * existing name replaces its item in its old place.
   */
  private final Map<String, Item> items = new LinkedHashMap<>();
  private File backing_file;

  public void set_backing_file(Context context, String name) {
    backing_file = new File(context.getFilesDir(), name);
  }

  /**
   * Replaces the list with the backing file's content. A missing file gives an empty list.
   */
  public void load() {
    items.clear();
    if (!backing_file.exists()) return;
    try {
      JSONArray array = new JSONArray(new FileUtil().readStream(new FileInputStream(backing_file), 0, backing_file.getName()));
      for (int i = 0; i < array.length(); i++) {
        JSONObject json = array.getJSONObject(i);
        Item item = new Item();
        // friendly_name is required: an entry without it throws, and entries read before it stay
        // loaded while later ones are skipped.
        item.friendly_name = json.getString("friendly_name");
        // Missing fields read back as null or false.
        item.host = json.optString("host", null);
        item.port = json.optString("port", null);
        item.username = json.optString("username", null);
        item.password = json.optString("password", null);
        item.remember_creds = json.optBoolean("remember_creds");
        item.allow_cleartext_auth = json.optBoolean("allow_cleartext_auth");
        items.put(item.friendly_name, item);
      }
    } catch (IOException | JSONException e) {
      Log.e(TAG, "load failed: " + e);
    }
  }

  public void save() {
    try (FileWriter out = new FileWriter(backing_file, false)) {
      JSONArray array = new JSONArray();
      for (Item item : items.values()) {
        // A null field is left out of the object, since JSONObject.put with a null value removes
        // the key; load reads it back as null.
        array.put(new JSONObject()
          .put("friendly_name", item.friendly_name)
          .put("host", item.host)
          .put("port", item.port)
          .put("username", item.username)
          .put("password", item.password)
          .put("remember_creds", item.remember_creds)
          .put("allow_cleartext_auth", item.allow_cleartext_auth));
      }
      out.write(array.toString());
    } catch (IOException | JSONException e) {
      Log.e(TAG, "save failed: " + e);
    }
  }

  public String[] get_name_list(boolean sorted) {
    String[] names = items.keySet().toArray(new String[0]);
    // String natural order, so the sort is case-sensitive.
    if (sorted) Arrays.sort(names);
    return names;
  }

  public Item get(String name) {
    return items.get(name);
  }

  public void put(Item item) {
    items.put(item.friendly_name, item);
  }

  public void remove(String name) {
    items.remove(name);
  }

  public void clear() {
    items.clear();
  }
}
