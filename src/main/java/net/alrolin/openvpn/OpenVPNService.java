/*
 * Holds all VPN state for the app and serves both the system VPN bind and the local bind used by
 * OpenVPNClientBase. onStartCommand turns intents into connect, stop or delete. connect builds a
 * ClientAPI_Config from the stored profile plus overrides and runs the core on its own thread,
 * while the core field marks the live attempt. Core callbacks are posted to a main-thread handler,
 * so log lists, last_core_event and timestamps change only there. Profiles are cached in
 * profile_list and dropped after every import, rename or delete. save_speed samples byte counters
 * once a second into two ring buffers.
 */
package net.alrolin.openvpn;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.alrolin.openvpn.service.Challenge;
import net.alrolin.openvpn.service.ConnectionStats;
import net.alrolin.openvpn.service.EventMsg;
import net.alrolin.openvpn.service.LogMsg;
import net.alrolin.unified.MainActivity;
import net.alrolin.unified.PTConnection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's VpnService. Keeps the profiles as files in the files dir and the proxies in
 * proxies.json, and runs one connection at a time through the VPN core on a thread of its own.
 * Core events and log lines are handed on from the main thread.
 */
public class OpenVPNService extends VpnService {
  private static final String TAG = "OpenVPNService";

  public static final String ACTION_CONNECT = "net.alrolin.openvpn.CONNECT";
  public static final String ACTION_DISCONNECT = "net.alrolin.openvpn.DISCONNECT";
  public static final String ACTION_DELETE_PROFILE = "net.alrolin.openvpn.DELETE_PROFILE";
  static final String EXTRA_PREFIX = "net.alrolin.openvpn.";

  /** The profile that connectPT connects with. */
  private static final String PT_PROFILE_NAME = "PrivateTunnel";
  private static final String PROFILE_EXT = ".ovpn";
  /** Seconds of speed data kept, one sample a second. */
  private static final int SPEED_SAMPLES = 60;

  /**
   * When true, on_event forwards each event to MainActivity.ovpnServiceEvent.
   */
  public static boolean connectedToActivity;

  /**
   * When set, supplies the content for each attempt of the PT profile.
   */
  public PTConnection ptConnection;
  /**
   * Most recent core event, kept even when no activity is attached, so one that binds later can
   * read it.
   */
  public EventMsg last_core_event;

  final ProxyList proxy_list = new ProxyList();
  /**
   * The attached activity, set on bind and cleared on unbind; log lines go to it only while it is
   * non-null.
   */
  OpenVPNClientBase client;
  /**
   * The live attempt's core, or null. Volatile because the connection thread compares it with its
   * own attempt to learn whether it has been stopped or replaced.
   */
  volatile ClientAPI_OpenVPNClient core;

  private final IBinder binder = new LocalBinder();
  /**
   * Bound to the main looper, so core callbacks and the speed sampler all run on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Lines of normal and PT connections are kept apart; both lists grow until cleared.
   */
  private final List<LogMsg> log_history = new ArrayList<>();
  private final List<LogMsg> log_history_pt = new ArrayList<>();
  /**
   * Built lazily from the files dir; set to null wherever the files change so the next read
   * rebuilds it.
   */
  private ProfileList profile_list;
  private Profile current_profile;
  /**
   * The PTConnection that last got the PT profile's initial content, so that handover happens once
   * per PTConnection.
   */
  private PTConnection pt_content_owner;
  /**
   * Ring buffers of bytes per second, newest entry at last_saved_speed_index.
   */
  private final int[] download_speed = new int[SPEED_SAMPLES];
  private final int[] upload_speed = new int[SPEED_SAMPLES];
  private int last_saved_speed_index;
  private long last_bytes_in;
  private long last_bytes_out;
  /**
   * elapsedRealtime of the CONNECTED event, or 0 before it; get_connection_stats treats 0 as not
   * yet connected.
   */
  private long connected_at;
  private long last_packet_at;

  public class LocalBinder extends Binder {
    public OpenVPNService getService() {
      return OpenVPNService.this;
    }
  }

  /**
   * status is the core's merge status, or PROFILE_ERROR or PROFILE_WRITE_ERROR set in this class.
   */
  public static class ImportException extends Exception {
    public final String status;
    public final String message;

    public ImportException(String status, String message) {
      super(message);
      this.status = status;
      this.message = message;
    }
  }

  public static class ImportResult {
    public String profileName;
    public String fileName;
    public ClientAPI_Config config;
    public ClientAPI_MergeConfig merged_config;
    public ClientAPI_EvalConfig eval_config;
  }

  public static class ServerList {
    private final ClientAPI_ServerEntryVector servers;

    ServerList(ClientAPI_ServerEntryVector servers) {
      this.servers = servers;
    }

    public String[] display_names() {
      // size() returns a long, so it is cast to size the array.
      String[] names = new String[(int) servers.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = servers.get(i).getFriendlyName();
      }
      return names;
    }
  }

  public static class Profile {
    private final String name;
    private final String filename;
    private final String content;
    private final ClientAPI_EvalConfig eval;
    public String orig_filename;

    Profile(File file, String content) {
      filename = file.getName();
      // Drops the .ovpn suffix, e.g. "work.ovpn" gives "work"; get_profile_list passes only files
      // that end with it.
      name = filename.substring(0, filename.length() - PROFILE_EXT.length());
      orig_filename = filename;
      this.content = content;
      // Evaluated once at load; every getter below reads this one result.
      eval = ClientAPI_OpenVPNClient.eval_config_static(make_config(content));
    }

    public String get_name() {
      return name;
    }

    public String get_filename() {
      return filename;
    }

    /** Null when the profile has no static challenge. */
    public Challenge get_challenge() {
      if (eval.getStaticChallenge().isEmpty()) return null;
      return new Challenge(eval.getStaticChallenge(), eval.getStaticChallengeEcho());
    }

    public ServerList get_server_list() {
      return new ServerList(eval.getServerList());
    }

    public boolean get_allow_password_save() {
      return eval.getAllowPasswordSave();
    }

    public boolean get_autologin() {
      return eval.getAutologin();
    }

    /** Null when the profile is usable. */
    public String get_error() {
      return eval.getError() ? eval.getMessage() : null;
    }

    public boolean need_external_pki_alias() {
      return eval.getExternalPki();
    }

    public boolean get_private_key_password_required() {
      return eval.getPrivateKeyPasswordRequired();
    }

    public String get_userlocked_username() {
      return eval.getUserlockedUsername();
    }
  }

  public static class ProfileList {
    /**
     * TreeMap keeps names sorted, so profile_names() lists them in order.
     */
    private final Map<String, Profile> profiles = new TreeMap<>();

    public Profile get_profile_by_name(String name) {
      return profiles.get(name);
    }

    public Iterable<String> profile_names() {
      return profiles.keySet();
    }
  }

  /**
   * The VPN core for one connection. Its callbacks come on the connection's thread and are handed
   * on from the main thread.
   */
  private class Client extends ClientAPI_OpenVPNClient {
    /**
     * Picks which log list gets this connection's lines.
     */
    private final boolean pt;

    Client(boolean pt) {
      this.pt = pt;
    }

    @Override
    public void event(ClientAPI_Event event) {
      final EventMsg msg = new EventMsg();
      msg.name = event.getName();
      msg.info = event.getInfo();
      // Connection info is read on the core's thread as the event arrives, before the post.
      if (msg.name.equals("CONNECTED")) msg.conn_info = connection_info();
      handler.post(new Runnable() {
        @Override
        public void run() {
          on_event(msg);
        }
      });
    }

    @Override
    public void log(ClientAPI_LogInfo log) {
      final LogMsg msg = new LogMsg(log.getText());
      // Posted so the log lists and client are touched only on the main thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          (pt ? log_history_pt : log_history).add(msg);
          if (client != null) client.log(msg);
        }
      });
    }
  }

  private final Runnable save_speed = new Runnable() {
    @Override
    public void run() {
      // Null once no attempt is live; the method then returns without rescheduling, which stops
      // the sampling.
      ClientAPI_LLVector stats = stat_values_full();
      if (stats == null) return;
      // The first two counters are BYTES_IN and BYTES_OUT.
      long bytes_in = stats.get(0);
      long bytes_out = stats.get(1);
      // Any change in inbound bytes counts as a received packet for last_packet_received.
      if (bytes_in != last_bytes_in) last_packet_at = SystemClock.elapsedRealtime();
      // Advanced before writing, so the index always names the newest sample; after 59 it wraps to
      // 0.
      last_saved_speed_index = (last_saved_speed_index + 1) % SPEED_SAMPLES;
      // The difference since the previous sample, e.g. counters of 15000 then 18000 store 3000.
      download_speed[last_saved_speed_index] = (int) (bytes_in - last_bytes_in);
      upload_speed[last_saved_speed_index] = (int) (bytes_out - last_bytes_out);
      last_bytes_in = bytes_in;
      last_bytes_out = bytes_out;
      // Reschedules itself, so one start gives a sample every second until stopped or
      // disconnected.
      handler.postDelayed(this, 1000);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Loaded before any intent is handled, since connect looks proxies up by name.
    proxy_list.set_backing_file(this, "proxies.json");
    proxy_list.load();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The system binds with SERVICE_INTERFACE; the activity binds locally.
    if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an unknown action does nothing.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_CONNECT.equals(action)) {
      connect(intent);
    } else if (ACTION_DISCONNECT.equals(action)) {
      stop_core();
    } else if (ACTION_DELETE_PROFILE.equals(action)) {
      delete_profile(intent.getStringExtra(EXTRA_PREFIX + "profile_name"));
    }
    // NOT_STICKY means the system does not restart the service with a null intent after killing
    // it.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    stop_core();
    super.onDestroy();
  }

  private static ClientAPI_Config make_config(String content) {
    ClientAPI_Config config = new ClientAPI_Config();
    config.setContent(content);
    return config;
  }

  private static String extra(Intent intent, String name) {
    String value = intent.getStringExtra(EXTRA_PREFIX + name);
    // Missing extras become empty strings, so the setters below never get null.
    return value == null ? "" : value;
  }

  /**
   * Connects with the profile and overrides that OpenVPNClientBase.submitConnectIntent put in the
   * intent. For the PT profile while ptConnection is set, each attempt takes the next content of
   * ptConnection, and a failed attempt is followed by the next until it times out.
   */
  private void connect(Intent intent) {
    // Any running attempt is stopped first, so only one connection runs at a time.
    stop_core();
    String profile_name = intent.getStringExtra(EXTRA_PREFIX + "profile_name");
    final Profile profile = get_profile_list().get_profile_by_name(profile_name);
    if (profile == null) {
      EventMsg msg = new EventMsg();
      msg.name = "PROFILE_NOT_FOUND";
      msg.info = profile_name;
      // Reported like a core event, so the activity learns of it the same way.
      on_event(msg);
      return;
    }

    // Each connect starts from a fresh config made from the stored content; for PT the content is
    // replaced per attempt below.
    final ClientAPI_Config config = make_config(profile.content);
    config.setServerOverride(extra(intent, "server"));
    config.setProtoOverride(extra(intent, "vpn_proto"));
    config.setIpv6(extra(intent, "ipv6"));
    try {
      // A missing or non-numeric timeout, e.g. "" or "30s", sets 0.
      config.setConnTimeout(Integer.parseInt(extra(intent, "timeout")));
    } catch (NumberFormatException e) {
      config.setConnTimeout(0);
    }
    config.setPrivateKeyPassword(extra(intent, "pk_password"));
    config.setExternalPkiAlias(extra(intent, "epki_alias"));
    config.setCompressionMode(extra(intent, "compression_mode"));
    config.setGuiVersion(extra(intent, "gui_version"));
    // A saved proxy picked by name is applied first; a non-empty proxy_host then replaces all five
    // proxy values with the intent's own.
    ProxyList.Item proxy = proxy_list.get(extra(intent, "proxy_name"));
    if (proxy != null) {
      config.setProxyHost(proxy.host);
      config.setProxyPort(proxy.port);
      config.setProxyUsername(proxy.username);
      config.setProxyPassword(proxy.password);
      config.setProxyAllowCleartextAuth(proxy.allow_cleartext_auth);
    }
    if (!extra(intent, "proxy_host").isEmpty()) {
      config.setProxyHost(extra(intent, "proxy_host"));
      config.setProxyPort(extra(intent, "proxy_port"));
      config.setProxyUsername(extra(intent, "proxy_username"));
      config.setProxyPassword(extra(intent, "proxy_password"));
      config.setProxyAllowCleartextAuth(intent.getBooleanExtra(EXTRA_PREFIX + "proxy_allow_cleartext_auth", false));
    }

    final ClientAPI_ProvideCreds creds = new ClientAPI_ProvideCreds();
    creds.setUsername(extra(intent, "username"));
    creds.setPassword(extra(intent, "password"));
    creds.setResponse(extra(intent, "response"));
    // Stored under type "auth" and the profile name before connecting, whether or not the
    // connection later succeeds.
    if (intent.getBooleanExtra(EXTRA_PREFIX + "cache_password", false)) {
      new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this))
        .set("auth", profile.get_name(), extra(intent, "password"));
    }

    // Only the profile named by PT_PROFILE_NAME uses ptConnection; any other gets null and a
    // single attempt.
    final PTConnection pt = profile.get_name().equals(PT_PROFILE_NAME) ? ptConnection : null;
    // Reconnects with the same PTConnection skip this, so it keeps whatever content it has moved
    // on to.
    if (pt != null && pt != pt_content_owner) {
      pt.setInitialProfileContent(profile.content);
      pt_content_owner = pt;
    }
    final Client attempt = new Client(pt != null);
    // Published before the thread starts, so stop_core and is_active see the new attempt at once.
    core = attempt;
    current_profile = profile;
    // Reset so get_connection_stats returns null until this attempt reports CONNECTED.
    connected_at = 0;
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean failed;
        // Retries only for PT, only while this attempt is still core (stop_core or a newer connect
        // ends it) and until pt reports a timeout.
        do {
          // Null content counts as a failed attempt without calling the core.
          String content = pt == null ? profile.content : pt.getUpdatedProfileContent();
          failed = content == null;
          if (!failed) {
            config.setContent(content);
            attempt.eval_config(config);
            attempt.provide_creds(creds);
            failed = attempt.connect().getError();
          }
        } while (failed && pt != null && core == attempt && !pt.didTimeout());
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Cleared only if no newer connect replaced it, so a finished attempt never nulls out
            // its successor.
            if (core == attempt) core = null;
          }
        });
      }
    }, "OpenVPNClientThread").start();
  }

  private void stop_core() {
    // Cleared before stop, so is_active turns false at once and the connection thread's core ==
    // attempt test ends its retries.
    ClientAPI_OpenVPNClient running = core;
    core = null;
    if (running != null) running.stop();
  }

  private void on_event(EventMsg msg) {
    if (msg.name.equals("CONNECTED")) {
      // Both clocks start here, so duration and time since the last packet count from CONNECTED.
      connected_at = last_packet_at = SystemClock.elapsedRealtime();
    }
    last_core_event = msg;
    if (connectedToActivity) MainActivity.ovpnServiceEvent(msg);
  }

  public boolean is_active() {
    return core != null;
  }

  public Profile get_current_profile() {
    return is_active() ? current_profile : null;
  }

  // Profiles

  private File profile_file(String profile_name) {
    return new File(getFilesDir(), profile_name + PROFILE_EXT);
  }

  public ProfileList get_profile_list() {
    if (profile_list == null) {
      profile_list = new ProfileList();
      File[] files = getFilesDir().listFiles();
      // listFiles returns null when the dir can't be read, which gives an empty list.
      for (File file : files == null ? new File[0] : files) {
        if (!file.getName().endsWith(PROFILE_EXT)) continue;
        try {
          // Keyed by the name taken from the file name, so names are unique; unreadable files are
          // logged and left out.
          Profile profile = new Profile(file, new FileUtil().readStream(new FileInputStream(file), 0, file.getName()));
          profile_list.profiles.put(profile.get_name(), profile);
        } catch (IOException e) {
          Log.e(TAG, "can't read profile " + file + ": " + e);
        }
      }
    }
    return profile_list;
  }

  /** Reads the files dir again, for profiles that changed since the list was made. */
  public ProfileList get_existing_profile_list() {
    profile_list = null;
    return get_profile_list();
  }

  public ImportResult get_profile_config_from_file(String path) throws ImportException {
    ClientAPI_MergeConfig merged = ClientAPI_OpenVPNClient.merge_config_static(path, true);
    // Any status other than MERGE_SUCCESS is thrown with the core's status and error text.
    if (!merged.getStatus().equals("MERGE_SUCCESS")) {
      throw new ImportException(merged.getStatus(), merged.getErrorText());
    }
    ImportResult result = new ImportResult();
    result.merged_config = merged;
    result.config = make_config(merged.getProfileContent());
    result.eval_config = ClientAPI_OpenVPNClient.eval_config_static(result.config);
    if (result.eval_config.getError()) {
      throw new ImportException("PROFILE_ERROR", result.eval_config.getMessage());
    }
    result.fileName = merged.getBasename();
    // Strips only the last extension, e.g. "a.b.ovpn" gives "a.b"; a name with no dot stays as is.
    result.profileName = result.fileName.replaceFirst("\\.[^.]*$", "");
    return result;
  }

  public ImportResult import_profile_via_react_bridge(String path, String profile_name) throws ImportException {
    ImportResult result = get_profile_config_from_file(path);
    // Saved under the caller's name, not the merged base name, overwriting any profile of that
    // name.
    File file = profile_file(profile_name);
    try (FileWriter out = new FileWriter(file, false)) {
      out.write(result.merged_config.getProfileContent());
    } catch (IOException e) {
      throw new ImportException("PROFILE_WRITE_ERROR", e.toString());
    }
    result.profileName = profile_name;
    result.fileName = file.getName();
    // The next get_profile_list re-reads the files dir and so includes the new file.
    profile_list = null;
    return result;
  }

  public boolean rename_profile(String old_name, String new_name) {
    File to = profile_file(new_name);
    // Never overwrites: false when new_name already exists or the rename fails; the cache is
    // dropped either way.
    boolean renamed = !to.exists() && profile_file(old_name).renameTo(to);
    profile_list = null;
    return renamed;
  }

  public boolean delete_profile(String profile_name) {
    boolean deleted = profile_file(profile_name).delete();
    profile_list = null;
    return deleted;
  }

  // Stats

  public static String[] stat_names() {
    // Index i of these names matches entry i of stat_values_full, which is why save_speed reads
    // entries 0 and 1.
    String[] names = new String[ClientAPI_OpenVPNClient.stats_n()];
    for (int i = 0; i < names.length; i++) {
      names[i] = ClientAPI_OpenVPNClient.stats_name(i);
    }
    return names;
  }

  /** Null when there is no connection. */
  public ClientAPI_LLVector stat_values_full() {
    // Read once into a local so a concurrent stop_core can't null it between the check and the
    // call.
    ClientAPI_OpenVPNClient running = core;
    return running == null ? null : running.stats_bundle();
  }

  public void startSaveSpeedData() {
    handler.removeCallbacks(save_speed);
    ClientAPI_LLVector stats = stat_values_full();
    // A baseline, so the first sample holds one second of traffic rather than the whole total.
    last_bytes_in = stats == null ? 0 : stats.get(0);
    last_bytes_out = stats == null ? 0 : stats.get(1);
    handler.postDelayed(save_speed, 1000);
  }

  public void stopSavingSpeedData() {
    handler.removeCallbacks(save_speed);
  }

  public int[] getDownloadSpeed() {
    // Copies, so callers can't change the buffers the sampler writes.
    return download_speed.clone();
  }

  public int[] getUploadSpeed() {
    return upload_speed.clone();
  }

  public int getLastSavedSpeedIndex() {
    return last_saved_speed_index;
  }

  /** Null until a connection is up. */
  public ConnectionStats get_connection_stats() {
    if (!is_active() || connected_at == 0) return null;
    long now = SystemClock.elapsedRealtime();
    ConnectionStats stats = new ConnectionStats();
    // Whole seconds, e.g. 125400 ms gives 125.
    stats.duration = (int) ((now - connected_at) / 1000);
    stats.last_packet_received = (int) ((now - last_packet_at) / 1000);
    return stats;
  }

  // Proxies, each named by its URL: scheme://[user:password@]host:port

  /** Replaces the proxies with those of a JSON array of proxy URLs. */
  public void load_proxy_list(String proxies) {
    try {
      JSONArray urls = new JSONArray(proxies);
      // Cleared only after the JSON parses, so bad input leaves the old list; an element that
      // fails partway leaves the list partly rebuilt and unsaved.
      proxy_list.clear();
      for (int i = 0; i < urls.length(); i++) {
        proxy_list.put(proxy_item(urls.getString(i)));
      }
      proxy_list.save();
    } catch (JSONException e) {
      Log.e(TAG, "bad proxy list: " + e);
    }
  }

  public void add_proxy(String url) {
    proxy_list.put(proxy_item(url));
    proxy_list.save();
  }

  public void remove_proxy(String url) {
    proxy_list.remove(url);
    proxy_list.save();
  }

  private static ProxyList.Item proxy_item(String url) {
    Uri uri = Uri.parse(url);
    ProxyList.Item item = new ProxyList.Item();
    // The full URL is the key, so adding the same URL again replaces it and remove_proxy takes
    // that URL.
    item.friendly_name = url;
    item.host = uri.getHost();
    // getPort gives -1 when the URL has no port, stored as "-1".
    item.port = String.valueOf(uri.getPort());
    String user_info = uri.getUserInfo();
    if (user_info != null) {
      // Split at the first colon only, e.g. "bob:a:b" gives user "bob" and password "a:b"; with no
      // colon the password is null.
      String[] creds = user_info.split(":", 2);
      item.username = creds[0];
      item.password = creds.length > 1 ? creds[1] : null;
      item.remember_creds = true;
    }
    return item;
  }

  // Logs

  public List<LogMsg> log_history() {
    // Copies, so callers can iterate while the main thread adds lines.
    return new ArrayList<>(log_history);
  }

  public List<LogMsg> log_history_pt() {
    return new ArrayList<>(log_history_pt);
  }

  public void clear_log_history() {
    log_history.clear();
  }

  public void clear_log_history_pt() {
    log_history_pt.clear();
  }
}
