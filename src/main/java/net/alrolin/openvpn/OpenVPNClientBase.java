/*
 * Base for the React Native activity that drives OpenVPNService. onCreate publishes the activity
 * in the static Instance, and after doBindService the connection callback stores the service in
 * mBoundService, registers this activity as the service's client and calls post_bind. User actions
 * become intents started on the service, each extra named EXTRA_PREFIX plus a field name. It also
 * lets the user pick key chain aliases, hands PKCS#12 files to the system installer, and downloads
 * remote profiles on a background thread before importing them through the bound service.
 */
package net.alrolin.openvpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Promise;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import net.alrolin.openvpn.service.EventMsg;
import net.alrolin.openvpn.service.LogMsg;
import net.alrolin.unified.ReactBridge;

/**
 * The activity base: binds to OpenVPNService and hands it the user's requests as intents.
 */
public abstract class OpenVPNClientBase extends ReactActivity {
  private static final String TAG = "OpenVPNClientBase";

  /**
   * Set in onCreate; the static methods use it as their Context, so an activity must have been
   * created before they are called.
   */
  public static OpenVPNClientBase Instance;
  /**
   * Static and shared; set when the bind completes and cleared on disconnect or unbind, so every
   * use must allow for null.
   */
  public static OpenVPNService mBoundService;

  /**
   * True only if bindService reported success; doUnbindService uses it so unbindService is never
   * called on an unbound connection.
   */
  private boolean is_bound;

  /** Called with the key alias that the user picked, or null. */
  public interface EpkiPost {
    void post_dispatch(String alias);
  }

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Registering as client makes the service pass each log line to this activity's log method.
      mBoundService = ((OpenVPNService.LocalBinder) service).getService();
      mBoundService.client = OpenVPNClientBase.this;
      post_bind();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the service is lost unexpectedly; is_bound stays true, so doUnbindService
      // still unbinds later.
      mBoundService = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Instance = this;
  }

  public abstract void log(LogMsg msg);

  protected abstract void post_bind();

  public abstract PendingIntent get_configure_intent(int req_code);

  public abstract void createDisconnectShortcut(String shortcutText);

  public void doBindService() {
    is_bound = bindService(new Intent(this, OpenVPNService.class), connection, BIND_AUTO_CREATE);
  }

  public void doUnbindService() {
    if (!is_bound) return;
    // Detached before unbinding so the service stops posting log lines to this activity.
    if (mBoundService != null) mBoundService.client = null;
    unbindService(connection);
    is_bound = false;
    mBoundService = null;
  }

  protected EventMsg get_last_event() {
    // Both getters return null while no service is bound.
    return mBoundService == null ? null : mBoundService.last_core_event;
  }

  protected ProxyList get_proxy_list() {
    return mBoundService == null ? null : mBoundService.proxy_list;
  }

  /**
   * Asks the service to connect. The values are read there under these names.
   */
  public static void submitConnectIntent(String profile_name, String server, String vpn_proto, String ipv6,
                                         String timeout, String username, String password, boolean cache_password,
                                         String pk_password, String response, String epki_alias, String compression_mode,
                                         String proxy_name, String proxy_username, String proxy_password,
                                         String proxy_host, String proxy_port, String proxy_type,
                                         boolean proxy_allow_cleartext_auth, boolean interactive, String gui_version) {
    // OpenVPNService reads each value back under the same prefixed name, turning a missing string
    // into an empty one.
    String p = OpenVPNService.EXTRA_PREFIX;
    Intent intent = new Intent(Instance, OpenVPNService.class)
      .setAction(OpenVPNService.ACTION_CONNECT)
      .putExtra(p + "profile_name", profile_name)
      .putExtra(p + "server", server)
      .putExtra(p + "vpn_proto", vpn_proto)
      .putExtra(p + "ipv6", ipv6)
      .putExtra(p + "timeout", timeout)
      .putExtra(p + "username", username)
      .putExtra(p + "password", password)
      .putExtra(p + "cache_password", cache_password)
      .putExtra(p + "pk_password", pk_password)
      .putExtra(p + "response", response)
      .putExtra(p + "epki_alias", epki_alias)
      .putExtra(p + "compression_mode", compression_mode)
      .putExtra(p + "proxy_name", proxy_name)
      .putExtra(p + "proxy_username", proxy_username)
      .putExtra(p + "proxy_password", proxy_password)
      .putExtra(p + "proxy_host", proxy_host)
      .putExtra(p + "proxy_port", proxy_port)
      .putExtra(p + "proxy_allow_cleartext_auth", proxy_allow_cleartext_auth)
      .putExtra(p + "gui_version", gui_version);
    // Delivered to onStartCommand, which stops any running connection before starting this one.
    Instance.startService(intent);
  }

  public void submitDisconnectIntent(boolean stop) {
    // The service handles this by stopping the running core.
    startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DISCONNECT));
  }

  public void submitDeleteProfileIntent(String profile_name) {
    startService(new Intent(this, OpenVPNService.class)
      .setAction(OpenVPNService.ACTION_DELETE_PROFILE)
      .putExtra(OpenVPNService.EXTRA_PREFIX + "profile_name", profile_name));
  }

  /**
   * Lets the user pick a key from the system key chain for the profile's server.
   */
  public static void resolveExternalPkiAlias(OpenVPNService.Profile profile, final EpkiPost next) {
    // A null profile or one with no servers gives no host hint; otherwise the first server's
    // friendly name is offered as the host.
    String[] servers = profile == null ? new String[0] : profile.get_server_list().display_names();
    // Offers only RSA and EC keys, with no issuer filter, port -1 and no preselected alias; the
    // callback gets null when the user picks nothing.
    KeyChain.choosePrivateKeyAlias(Instance, new KeyChainAliasCallback() {
      @Override
      public void alias(String alias) {
        next.post_dispatch(alias);
      }
    }, new String[] {"RSA", "EC"}, null, servers.length > 0 ? servers[0] : null, -1, null);
  }

  /**
   * Hands the PKCS#12 file to the system's certificate installer.
   */
  public void import_pkcs12(String path) {
    try {
      Intent intent = KeyChain.createInstallIntent();
      // The whole file is read into the intent; a read failure is only logged and no installer
      // starts.
      intent.putExtra(KeyChain.EXTRA_PKCS12, Files.readAllBytes(new File(path).toPath()));
      startActivity(intent);
    } catch (IOException e) {
      Log.e(TAG, "import_pkcs12: " + e);
    }
  }

  /**
   * Downloads the profile on a thread of its own and imports it under the context's profile name.
   * The promise gets the imported profile's map; any failure runs onError instead.
   */
  public void importProfileRemote(final HttpsClient.AuthContext auth, boolean autologin, final Runnable onError,
                                  final String password, boolean interactive, boolean import_now,
                                  String external_pki, final Promise promise) {
    // A thread of its own because download does blocking network I/O.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Written to the cache dir as the profile name plus .ovpn, replacing any earlier file;
          // the service imports from this path.
          File file = new File(getCacheDir(), auth.profile_name + ".ovpn");
          try (FileWriter out = new FileWriter(file, false)) {
            out.write(HttpsClient.download(auth, password));
          }
          // Needs the service bound here: a null mBoundService throws, and that, like an import or
          // download error, ends in the catch.
          promise.resolve(ReactBridge.getProfileDataMap(
            mBoundService.import_profile_via_react_bridge(file.getPath(), auth.profile_name)));
        } catch (Exception e) {
          Log.e(TAG, "importProfileRemote: " + e);
          onError.run();
        }
      }
    }).start();
  }
}
