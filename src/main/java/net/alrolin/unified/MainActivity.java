/*
 * Hosts the React Native UI and connects it to a bound OpenVPN service. Lifecycle callbacks bind
 * the service and pass resume, pause and destroy on to the React host. Service events and log
 * lines are turned into WritableMaps and emitted to JavaScript as "EVENT" and "LOG". Launch
 * intents carry shortcut extras, which saveStartOptions reads and checkStartupParams returns once
 * and then clears, and data URIs, which are read as imported configs. The static Instance,
 * mReactInstanceManager and the inherited static mBoundService are shared by the static helpers,
 * so onCreate must run before those helpers are used.
 */
package net.alrolin.unified;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nullable;

import net.alrolin.openvpn.ClientAPI_DynamicChallenge;
import net.alrolin.openvpn.ClientAPI_OpenVPNClient;
import net.alrolin.openvpn.FileUtil;
import net.alrolin.openvpn.OpenVPNClientBase;
import net.alrolin.openvpn.OpenVPNService;
import net.alrolin.openvpn.PasswordUtil;
import net.alrolin.openvpn.PrefUtil;
import net.alrolin.openvpn.ProxyList;
import net.alrolin.openvpn.service.EventMsg;
import net.alrolin.openvpn.service.LogMsg;

/**
 * The listener interfaces are implemented as no-ops further down, and UI behaviour lives on the
 * JavaScript side.
 */
public class MainActivity extends OpenVPNClientBase
        implements View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener,
        DefaultHardwareBackBtnHandler
{
    /**
     * Set in onCreate. checkConnectionStatus and ovpnServiceEvent dereference it with no null
     * check, so calling them before onCreate throws. stop_openvpn and delete_profile catch that
     * failure and log it.
     */
    public static MainActivity Instance;

    /**
     * Static so the static helpers can reach it. When it is null, it is fetched lazily from
     * getReactInstanceManager in onCreate, onResume, onNewIntent and checkStartupParams.
     */
    public static ReactInstanceManager mReactInstanceManager;

    private int OVERLAY_PERMISSION_REQ_CODE;

    private static final String TAG = "MainActivity";
    /**
     * Passed to startActivityForResult by requestVPNRights and matched in onActivityResult to
     * route the consent result to ReactBridge.
     */
    private static final int REQUEST_VPN_ACTOR_RIGHTS = 1;

    /**
     * Filled by saveStartOptions from the launch intent's extras and reset to false by
     * checkStartupParams after they are reported.
     */
    public boolean autoconnect = false, autodisconnect = false;
    public String shortcutProfileName = null;
    public String shortcutSectionName = null;
    /**
     * Matched in onRequestPermissionsResult to retry handleExternalImport after the storage
     * permission is granted.
     */
    private final int EXTERNAL_STORAGE_PERMISSON_CODE = 101;

    /**
     * Unbinds through the static Instance rather than this, and clears the connectedToActivity
     * flag that onCreate sets.
     */
    public void finialize() {
        log("finialize", "");
        Instance.doUnbindService();
        OpenVPNService.connectedToActivity = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bind may have been lost while paused, so it is redone here, and post_bind will then
        // emit a DID_BIND event.
        if (mBoundService == null) {
            doBindService();
        }

        if (mReactInstanceManager != null) {
            // The status snapshot is sent before onHostResume. It is dropped if no React context
            // exists yet, because emitReactEvent emits only when a context is present.
            checkConnectionStatus();
            mReactInstanceManager.onHostResume(this, this);
        } else {
            // In this branch onHostResume is not called. Only the manager is fetched and the
            // status is emitted.
            mReactInstanceManager = getReactInstanceManager();
            checkConnectionStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is unbound before the React context is told the host is gone. The context is
        // skipped if it was never created.
        doUnbindService();

        if (mReactInstanceManager != null) {
            ReactContext context = mReactInstanceManager.getCurrentReactContext();
            if (context != null) {
                context.onHostDestroy();
            }
        }
    }

    @Override
    public PendingIntent get_configure_intent(int req_code) {
        // Wraps the activity's current intent, so the PendingIntent reopens the activity with
        // whatever intent it last received through setIntent. FLAG_IMMUTABLE keeps the sender from
        // filling in the intent.
        Intent intent = getIntent();
        return PendingIntent.getActivity(this, req_code, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        
        // Runs before super.onCreate and before the disconnect branch, so the autodisconnect extra
        // is captured from the original intent before it is replaced below.
        saveStartOptions();
        
        // A disconnect launch is redirected to OpenVPNService. The activity's intent is then
        // swapped for a plain one so later getIntent readers no longer see ACTION_DISCONNECT.
        if (action != null && action.equals(OpenVPNService.ACTION_DISCONNECT)) {
            intent.setClass(this, OpenVPNService.class);
            startService(intent);
            intent = new Intent(this, MainActivity.class);
            setIntent(intent);
        }   
        super.onCreate(savedInstanceState);

        Instance = this;
        OpenVPNService.connectedToActivity = true;
        mReactInstanceManager = getReactInstanceManager();

    }

    @Override
    protected String getMainComponentName() {
      // The build flavor picks which registered JavaScript component the React host loads. Any
      // flavor other than "full" gets "PrivateTunnelApp".
      if ("full".equals(BuildConfig.FLAVOR)) {
        return "OpenVPNUnifiedApp";
      }
      return "PrivateTunnelApp";
    }

    /**
     * Logs at info level under TAG with a short date and medium time, as "[<timestamp>] prefix =
     * message".
     */
    public static void log(String prefix, String message) {
        Date date = new Date();
        String timeStamp = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM).format(date);
        Log.i(TAG, "[" + timeStamp + "] " + prefix + " = " + message);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        log("onActivityResult", String.valueOf(request));

        // Only the VPN consent request is handled here. Every other request code goes to the base
        // class.
        if(request != REQUEST_VPN_ACTOR_RIGHTS){
            super.onActivityResult(request,result,data);
        } else {
            // The promise is resolved with true only when the user approved. It is then nulled so
            // a later result cannot resolve it twice. With no pending promise, the result is
            // dropped.
            if(ReactBridge.mVPNPromise != null) {
                if(result == RESULT_OK)
                    ReactBridge.mVPNPromise.resolve(true);
                else
                    ReactBridge.mVPNPromise.resolve(false);
                ReactBridge.mVPNPromise = null;
            }
        }
    }

    /**
     * Created in saveStartOptions and importLegacyConfigs. saveSettingString and
     * saveSettingBoolean dereference it, so they need onCreate to have run.
     */
    private PrefUtil prefs;

    /**
     * Set by connectUsingProfile to true only for a profile named exactly "PrivateTunnel". It tags
     * each log line sent to JavaScript as isPTLog.
     */
    private static boolean privateTunnelProfileActive;

    public void saveSettingString(String key, String Value) {
        prefs.set_string(key, Value);
    }

    public void saveSettingBoolean(String key, boolean Value) {
        prefs.set_boolean(key, Value);
    }

    public static void checkConnectionStatus() {
        Instance.emitReactEvent("EVENT", getConnectionStatus());
    }

    /**
     * Emits the config named by the intent's data URI as an EXTERNAL_IMPORT event. It is called
     * from onNewIntent, checkStartupParams and the permission callback. It returns without
     * emitting when there is no intent, URI or scheme, when reading fails, or when the scheme is
     * not one of the handled ones.
     */
    public void handleExternalImport() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();

        if (uri == null) {
            return;
        }

        String configContent = null;
        FileUtil fileUtil = new FileUtil();

        String scheme = uri.getScheme();

        if (scheme == null) {
            return;
        }

        if (scheme.equals("file") || scheme.equals("content") || scheme.equals("android.resource")) {
            // Without read permission the method only asks and returns. The URI stays on the
            // intent because setData(null) is not reached, so onRequestPermissionsResult can call
            // this method again and find it.
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        EXTERNAL_STORAGE_PERMISSON_CODE
                );

                return;
            }

            try {
                // The content resolver opens file, content and android.resource URIs alike. An
                // IOException ends the import silently.
                AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(uri, "r");
                InputStream in = afd.createInputStream();
                configContent = fileUtil.readStream(in, 0, uri.getLastPathSegment());
            } catch (IOException e) {
                return;
            }
        } else if (scheme.equals("http") || scheme.equals("https")) {
            // The main thread may not use the network, so from there the import runs again on a
            // worker thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The worker thread is not the main looper, so its call goes straight to the
                // download. The event emission and setData(null) then also run on that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleExternalImport();
                    }
                }).start();
                return;
            }
            try {
                // Any failure, from a malformed URL to a network error, abandons the import
                // without an event.
                URL handle = new URL(uri.toString());
                configContent = fileUtil.readStream(handle.openStream(), 0, uri.getLastPathSegment());
            } catch (Exception e) {
                return;
            }
        }

        if (configContent == null) {
            return;
        }

        // The last path segment becomes the display name, so a URI ending in "/configs/home.ovpn"
        // yields "home.ovpn".
        String friendlyName = uri.getLastPathSegment();

        WritableMap info = Arguments.createMap();
        WritableMap configData = Arguments.createMap();

        configData.putString("name", friendlyName);
        configData.putString("content", configContent);


        info.putString("status", "EXTERNAL_IMPORT");
        info.putMap("info", configData);

        emitReactEvent("EVENT", info);

        // Clearing the data keeps the same config from being emitted again by the next caller of
        // this method.
        intent.setData(null);
    }

    @Nullable
    public static WritableMap getConnectionStatus() {
        WritableMap info = Arguments.createMap();

        info.putString("status", "DISCONNECTED");
        info.putString("info", "");

        if(mBoundService == null) {
            
            info.putString("status", "SERVICE_NOT_BOUND");
            return info;
        } 

        EventMsg msg = mBoundService.last_core_event;

        if (msg != null) {
           
            if (msg.name.equals("CONNECTED")) {
                // A stale CONNECTED event on an inactive service returns the DISCONNECTED defaults
                // early, without connection details or currentProfile.
                if (!mBoundService.is_active()) return info;
                
                info.putString("username", msg.conn_info.getUser());
                info.putString("tunName", msg.conn_info.getTunName());
                info.putString("vpnIP4", msg.conn_info.getVpnIp4());
                info.putString("vpnIP6", msg.conn_info.getVpnIp6());
                info.putString("clientIP", msg.conn_info.getClientIp());
                info.putString("gateway4", msg.conn_info.getGw4());
                info.putString("gateway6", msg.conn_info.getGw6());
                info.putString("serverHost", msg.conn_info.getServerHost());
                info.putString("serverIP", msg.conn_info.getServerIp());
                info.putString("serverPort", msg.conn_info.getServerPort());
                info.putString("serverProto", msg.conn_info.getServerProto());
            }

            // The event's own name and info overwrite the defaults. For CONNECTED, the connection
            // fields above are kept alongside them.
            info.putString("status", msg.name);
            info.putString("info", msg.info);

            // The service is still active, so the DISCONNECTED event is treated as outdated and
            // reported as NO_EVENT.
            if(msg.name.equals("DISCONNECTED") && mBoundService.is_active()) {
                info.putString("status", "NO_EVENT");
            }
        } else {
            info.putString("status", "NO_EVENT");
            info.putString("info", "");

            if(!mBoundService.is_active()) {
                info.putString("status", "DISCONNECTED");
                info.putString("info", "");
            }
        }

        OpenVPNService.Profile current_profile = mBoundService.get_current_profile();

        if(current_profile != null) {
            info.putString("currentProfile", current_profile.get_name());
        }

        Log.d(TAG, "Get conn status: " + info.getString("status"));

        return info;
    }

    /**
     * VpnService.prepare returns null when consent was already given, and the promise resolves
     * true at once. Otherwise the system consent screen is started, and its outcome arrives
     * through ReactBridge.mVPNPromise in onActivityResult, not through this promise argument.
     */
    public void requestVPNRights(Promise promise) {
        try {
            final Intent intent = VpnService.prepare(this);
            if(intent != null) {
                try {
                    startActivityForResult(intent, REQUEST_VPN_ACTOR_RIGHTS);
                } catch (ActivityNotFoundException vpnFoundException) {
                    promise.reject("noActivityFound", vpnFoundException);
                }
            } else {
                // VPN rights are already given
                promise.resolve(true);
            }
        } catch (Exception e) {
            // other exceptions while trying to grant VPN permission
            promise.reject("VPNPrepareException", e);
        }
    }

    /**
     * Forwards the connection settings to submitConnectIntent, moving ipv6 from last place to
     * fourth and appending the gui_version string. Any exception, including a null profileName, is
     * only logged.
     */
    public static void connectUsingProfile(String profileName, String server, String vpn_proto,
                                           String timeout, String username, String password, boolean cache_password,
                                           String pk_password, String response, String epki_alias,
                                           String compression_mode, String proxy_name, String proxy_username, String proxy_password, String proxy_host,
                                           String proxy_port, String proxy_type, boolean proxy_allow_cleartext_auth, boolean interactive,
                                           String ipv6) {
        try {
            submitConnectIntent(profileName, server, vpn_proto, ipv6,
                    timeout, username, password, cache_password,
                    pk_password, response, epki_alias,
                    compression_mode, proxy_name, proxy_username, proxy_password, proxy_host,
                    proxy_port, proxy_type, proxy_allow_cleartext_auth, interactive,
                    MainApplication.context.getResources().getString(R.string.gui_version));
            // Runs only after the submit succeeds, so a failed connect leaves the log tag from the
            // previous profile.
            privateTunnelProfileActive = profileName.equals("PrivateTunnel");

        } catch (Exception e) {
            log("onConnect error", e.toString());
        }
    }

    public static void stop_openvpn() {
        try {
            // Goes through the static Instance. A null Instance or a submit failure is caught and
            // logged, not rethrown.
            Instance.submitDisconnectIntent(true);
        } catch (Exception e) {
            log("onDisconnect error", e.toString());
        }
    }

    public static void delete_profile(String profileFileName) {
        try {
            // Same pattern as stop_openvpn: the static Instance submits the request and any
            // failure is only logged.
            Instance.submitDeleteProfileIntent(profileFileName);
        } catch (Exception e) {
            log("onDelete error", e.toString());
        }
    }

    /**
     * Converts a service EventMsg into an "EVENT" map. CONNECTED starts speed-data saving and adds
     * connection details. DISCONNECTED stops that saving. DYNAMIC_CHALLENGE replaces info with the
     * parsed challenge text. DID_BIND first emits a full status snapshot. The current profile name
     * is added when the service is bound.
     */
    public static void ovpnServiceEvent(EventMsg msg) {
        WritableMap info = Arguments.createMap();
        info.putString("status", msg.name);
        info.putString("info", msg.info);

        if (mBoundService == null) {
            // Rebinding happens before the manager check, so an event that is then dropped still
            // triggers a bind.
            Instance.doBindService();
        }

        // With no React host yet, the event is dropped, and there is no queue for later delivery.
        if(mReactInstanceManager == null) {
            return;
        }

        if (msg.name.equals("CONNECTED")) {
            if (mBoundService != null) mBoundService.startSaveSpeedData();
            
            info.putString("username", msg.conn_info.getUser());
            info.putString("tunName", msg.conn_info.getTunName());
            info.putString("vpnIP4", msg.conn_info.getVpnIp4());
            info.putString("vpnIP6", msg.conn_info.getVpnIp6());
            info.putString("clientIP", msg.conn_info.getClientIp());
            info.putString("gateway4", msg.conn_info.getGw4());
            info.putString("gateway6", msg.conn_info.getGw6());
            info.putString("serverHost", msg.conn_info.getServerHost());
            info.putString("serverIP", msg.conn_info.getServerIp());
            info.putString("serverPort", msg.conn_info.getServerPort());
            info.putString("serverProto", msg.conn_info.getServerProto());
        }

        if (msg.name.equals("DISCONNECTED") && mBoundService != null) {
            mBoundService.stopSavingSpeedData();
        }

        if(msg.name.equals("DYNAMIC_CHALLENGE")) {
          ClientAPI_DynamicChallenge dc = new ClientAPI_DynamicChallenge();
          // The raw info string is parsed into dc. Only the challenge text reaches JavaScript, in
          // place of the raw info.
          ClientAPI_OpenVPNClient.parse_dynamic_challenge(msg.info, dc);
          info.putString("info", dc.getChallenge());
        }

        // The snapshot goes out before this DID_BIND event, so JavaScript receives two EVENTs in
        // that order.
        if(msg.name.equals("DID_BIND")) checkConnectionStatus();

        if(mBoundService != null) {
            OpenVPNService.Profile current_profile = mBoundService.get_current_profile();
            if(current_profile != null) info.putString("currentProfile", current_profile.get_name());
        }

        Instance.emitReactEvent("EVENT", info);

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Forwards each service log line to JavaScript as "LOG". Lines are dropped while no React
     * context exists.
     */
    @Override
    public void log(@Nullable LogMsg msg) {
        if (mReactInstanceManager != null) {
            ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
            if (reactContext != null) {
                WritableMap params = Arguments.createMap();
                params.putBoolean("isPTLog", privateTunnelProfileActive);
                params.putString("content", msg.line);

                reactContext
                        .getJSModule(RCTNativeAppEventEmitter.class)
                        .emit("LOG", params);
            }
        }
    }


    /**
     * Emits only when both the manager and a current React context exist. Events raised earlier,
     * such as before the JavaScript side has loaded, are lost.
     */
    public void emitReactEvent(String eventName, @Nullable WritableMap params) {
        if (mReactInstanceManager != null) {
            ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
            if (reactContext != null) {
                reactContext
                        .getJSModule(RCTNativeAppEventEmitter.class)
                        .emit(eventName, params);
            }
        }
    }

    /**
     * Does nothing where the launcher cannot pin shortcuts. The shortcut id also serves as both
     * the short and the long label.
     */
    private void createShortcut(String shortcutId, Intent intent, int iconRes) {

        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(getApplicationContext()))
            return;

        ShortcutInfoCompat pinShortcutInfo =
                new ShortcutInfoCompat.Builder(this, shortcutId).setShortLabel(shortcutId)
                        .setLongLabel(shortcutId).setIcon(
                                IconCompat.createWithResource(
                                        getApplicationContext(),
                                        iconRes)
                        )
                        .setIntent(intent)
                        .build();

        // No callback intent is passed, so the activity is not told whether the user accepted the
        // pin.
        ShortcutManagerCompat.requestPinShortcut(getApplicationContext(), pinShortcutInfo, null);
    }

    public void createConnectShortcut(String profileName, String shortcutText, String appSection) {

        // The extras are read back by saveStartOptions and cleared by checkStartupParams.
        Intent shortcutIntent =
                new Intent(this, MainActivity.class)
                        .setAction(OpenVPNService.ACTION_CONNECT)
                        .putExtra(shortcutProfileNameKey, profileName)
                        .putExtra(autoConnectKey, true)
                        .putExtra(shortcutSectionNameKey, appSection);

        createShortcut(shortcutText, shortcutIntent, R.drawable.icon);
    }

    @Override
    public void createDisconnectShortcut(String shortcutText) {
        Intent shortcutIntent =
                new Intent(this, MainActivity.class)
                        .setAction(OpenVPNService.ACTION_DISCONNECT)
                        .putExtra(autoDisconnectKey, true);

        createShortcut(shortcutText, shortcutIntent, R.drawable.icon);
    }

    /**
     * These extra names are written into pinned shortcut intents and read back by
     * saveStartOptions. Changing one means shortcuts already pinned with the old name are no
     * longer recognised.
     */
    String autoConnectKey = "net.alrolin.openvpn.AUTOCONNECT";

    String autoDisconnectKey = "net.alrolin.openvpn.STOP";

    String shortcutProfileNameKey = "net.alrolin.openvpn.AUTOSTART_PROFILE_NAME";

    String shortcutSectionNameKey = "net.alrolin.openvpn.APP_SECTION";

    private void saveStartOptions() {
        // Also recreates prefs, which is why onCreate calls this before anything that saves
        // settings.
        prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));

        Intent intent = getIntent();

        // ignore shortcut extras when the activity is relaunched from recent apps
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            return;

        // Missing extras give false for the flags and null for the names. On the history-launch
        // return above, the fields keep their earlier values instead.
        autoconnect = intent.getBooleanExtra(autoConnectKey, false);
        shortcutProfileName = intent.getStringExtra(shortcutProfileNameKey);
        shortcutSectionName = intent.getStringExtra(shortcutSectionNameKey);

        autodisconnect = intent.getBooleanExtra(autoDisconnectKey, false);

        Log.d(TAG, "Autoconnect: " + autoconnect + ", " + shortcutProfileName);
    }
    
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == EXTERNAL_STORAGE_PERMISSON_CODE) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        handleExternalImport();
    }
  }
    
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, String.format("CLI: onNewIntent intent=%s", intent.toString()));

        setIntent(intent);

        saveStartOptions();

        handleExternalImport();

        if (autoconnect) {
            // Binding and fetching the manager first give the event a chance to be delivered,
            // though emitReactEvent still drops it if no React context exists yet.
            if (mBoundService == null)
                doBindService();

            if (mReactInstanceManager == null)
                mReactInstanceManager = getReactInstanceManager();

            WritableMap params = Arguments.createMap();
            WritableMap info = Arguments.createMap();
            
            info.putString("shortcutProfileName", shortcutProfileName);
            info.putString("shortcutSectionName", shortcutSectionName);
            info.putBoolean("autoConnect", autoconnect);

            params.putString("status", "AUTOCONNECT");
            params.putMap("info", info);

            Instance.emitReactEvent("EVENT", params);
        }

        if (autodisconnect) {
            if (mBoundService == null)
                doBindService();

            if (mReactInstanceManager == null)
                mReactInstanceManager = getReactInstanceManager();

            WritableMap params = Arguments.createMap();
            
            params.putString("status", "AUTODISCONNECT");

            Instance.emitReactEvent("EVENT", params);
        }

        String action = intent.getAction();
        if (action != null && action.equals(OpenVPNService.ACTION_DISCONNECT)) {
            intent.setClass(this, OpenVPNService.class);
            startService(intent);
            intent = new Intent(this, MainActivity.class);
            setIntent(intent);
        }
    }

    /**
     * One-time migration of settings, proxies and profiles into a map with keys proxyList,
     * profiles and preferences. It needs the stored should_migrate flag and a bound service, and
     * returns null otherwise. Any exception also returns null and leaves the flag set, so the
     * migration is tried again on the next call.
     */
    public WritableMap importLegacyConfigs() {

        prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));

        boolean should_migrate = prefs.get_boolean("should_migrate", false);

        if(!should_migrate || mBoundService == null)
            return null;

        try {
            WritableMap backupdataSet = Arguments.createMap();

            WritableArray proxiesData = Arguments.createArray();
            WritableArray profilesData = Arguments.createArray();

            WritableMap preferencesData = Arguments.createMap();

            preferencesData.putBoolean("pause_vpn_on_blanked_screen", prefs.get_boolean("pause_vpn_on_blanked_screen", false));
            preferencesData.putBoolean("tun_persist", prefs.get_boolean("tun_persist", false));
            // Several values are stored under new names, e.g. the stored "autostart" becomes
            // "reconnectOnReboot" and "conn_timeout" becomes "connectionTimeout".
            preferencesData.putBoolean("reconnectOnReboot", prefs.get_boolean("autostart", false));
            preferencesData.putBoolean("autoKeyboard", prefs.get_boolean("auto_keyboard", false));
            preferencesData.putBoolean("shortcutMinimize", prefs.get_boolean("autostart_finish_on_connect", true));
            preferencesData.putBoolean("google_dns_fallback", prefs.get_boolean("google_dns_fallback", true));
            preferencesData.putBoolean("cert_profile_insecure", prefs.get_boolean("cert_profile_insecure", true));
            preferencesData.putBoolean("enable_notifications", prefs.get_boolean("enable_notifications", false));
            preferencesData.putBoolean("force_aes_cbc_ciphersuites_v2", prefs.get_boolean("force_aes_cbc_ciphersuites_v2", false));
            preferencesData.putBoolean("force_aes_cbc_ciphersuites", prefs.get_boolean("force_aes_cbc_ciphersuites_v2", false));
            preferencesData.putBoolean("forceAESCBSciphersuites", prefs.get_boolean("force_aes_cbc_ciphersuites_v2", false));

            preferencesData.putString("vpn_proto", prefs.get_string("vpn_proto"));
            preferencesData.putString("connectionTimeout", prefs.get_string("conn_timeout"));
            preferencesData.putString("ipv6", prefs.get_string("ipv6"));
            preferencesData.putString("compression_mode", prefs.get_string("compression_mode"));
            preferencesData.putString("tls_version_min_override", prefs.get_string("tls_version_min_override"));
            preferencesData.putString("minimumTLSVersion", prefs.get_string("tls_version_min_override"));

            ProxyList proxy_list = get_proxy_list();

            if(proxy_list != null) {

                // The list is pointed at proxies.json in app storage and loaded before its names
                // are read.
                proxy_list.set_backing_file(getApplicationContext(), "proxies.json");
                proxy_list.load();
                String[] names = proxy_list.get_name_list(false);

                for (String name : names) {
                    ProxyList.Item item = proxy_list.get(name);

                    WritableMap proxyViewData = Arguments.createMap();
                    proxyViewData.putString("friendly_name", item.friendly_name);
                    proxyViewData.putString("host", item.host);
                    proxyViewData.putString("port", item.port);
                    proxyViewData.putString("username", item.username);
                    proxyViewData.putString("password", item.password);
                    proxyViewData.putBoolean("remember_creds", item.remember_creds);
                    proxyViewData.putBoolean("allow_cleartext_auth", item.allow_cleartext_auth);

                    proxiesData.pushMap(proxyViewData);
                }
            }

            OpenVPNService.ProfileList profiles_list = mBoundService.get_profile_list();
            PasswordUtil passwordUtil = new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));

            for (String profile_name : profiles_list.profile_names()) {

                OpenVPNService.Profile current_profile = profiles_list.get_profile_by_name(profile_name);

                String profFileName  = null;
                OpenVPNService.ImportResult result;

                // The path is the files directory joined with the profile's file name, e.g.
                // "/x/files" and "a.ovpn" give "/x/files/a.ovpn". A profile that fails to import
                // is skipped while the others are still migrated.
                try {
                    File file = getFilesDir();
                    profFileName = String.format("%s/%s", file.getPath(), current_profile.get_filename());
                    result = mBoundService.get_profile_config_from_file(profFileName);
                } catch (OpenVPNService.ImportException e) {
                    continue;
                }

                WritableMap profileData = ReactBridge.getProfileDataMap(result);

                if(profFileName != null) profileData.putString("filePath", profFileName);

                profileData.putString("fileName", current_profile.get_filename());
                profileData.putString("profileName", current_profile.get_name());
                profileData.putString("originalFilename", current_profile.orig_filename);

                // Credentials are added only when stored. The username comes from per-profile
                // prefs, and the auth and private-key passwords come from PasswordUtil keyed by
                // profile name.
                String profile_username = prefs.get_string_by_profile(profile_name,"username");

                if(profile_username != null) profileData.putString("username", profile_username);

                String profile_password = passwordUtil.get("auth", current_profile.get_name());
                if(profile_password != null) profileData.putString("savedPassword", profile_password);

                String profile_pk_pass = passwordUtil.get("pk", current_profile.get_name());
                if(profile_pk_pass != null) profileData.putString("privateKeyPassword", profile_pk_pass);

                profilesData.pushMap(profileData);
            }

            backupdataSet.putArray("proxyList", proxiesData);
            backupdataSet.putArray("profiles", profilesData);
            backupdataSet.putMap("preferences", preferencesData);

            // Cleared only after the whole map is built, so the migration runs at most once after
            // a success.
            prefs.set_boolean("should_migrate", false);

            return backupdataSet;

        } catch (Exception e) {
            Log.d(TAG, "Migration failed");
            return null;
        }
    }

    /**
     * Reports the launch options once. Absent flags and names are left out rather than set to
     * false or null. The fields and the intent extras are then cleared, so later calls return only
     * the version values. It also runs handleExternalImport, which may emit an import event.
     */
    public WritableMap checkStartupParams() {
                WritableMap params = Arguments.createMap();

        if (mReactInstanceManager == null)
            mReactInstanceManager = getReactInstanceManager();

        handleExternalImport();

        if (autoconnect)
            params.putBoolean("autoConnect", autoconnect);
        
        if (autodisconnect)
            params.putBoolean("autoDisconnect", autodisconnect);

        if (shortcutProfileName != null)
            params.putString("shortcutProfileName", shortcutProfileName);

        if (shortcutSectionName != null)
            params.putString("shortcutSectionName", shortcutSectionName);
        
        // The version values come from BuildConfig and are not read from the package.
        params.putInt("versionCode", BuildConfig.VERSION_CODE);
        params.putString("versionName", BuildConfig.VERSION_NAME);
        
        shortcutProfileName = null;
        shortcutSectionName = null;
        autoconnect = false;
        autodisconnect = false;

        Intent intent = getIntent();
        // Removing the extras means a later saveStartOptions reading this same intent finds no
        // shortcut options.
        intent.removeExtra(autoConnectKey);
        intent.removeExtra(autoDisconnectKey);
        intent.removeExtra(shortcutProfileNameKey);
        intent.removeExtra(shortcutSectionNameKey);

        return params;
    }
    
    /**
     * Chooses which service history to clear. Nothing happens when the service is not bound.
     */
    public void clearLogs(Boolean isPrivateTunnelLog) {
        if(mBoundService == null) return;

        if (isPrivateTunnelLog) {
            mBoundService.clear_log_history_pt();
        } else {
            mBoundService.clear_log_history();
        }
    }

    /**
     * Returns null when unbound. Otherwise it copies the line text of both service log histories,
     * in the service's iteration order, into "ptLog" and "log".
     */
    public WritableMap getLogData() {
        if(mBoundService == null) return null;

        WritableMap params = Arguments.createMap();

        WritableArray ptLogData = Arguments.createArray();
        WritableArray logData = Arguments.createArray();

        for (LogMsg msg : mBoundService.log_history_pt()) {
            ptLogData.pushString(msg.line);
        }

        for (LogMsg msg : mBoundService.log_history()) {
            logData.pushString(msg.line);
        }

        params.putArray("ptLog", ptLogData);
        params.putArray("log", logData);

        return params;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the React context only when one exists, mirroring onDestroy.
        if (mReactInstanceManager != null) {
            ReactContext context = mReactInstanceManager.getCurrentReactContext();
            if (context != null) {
                context.onHostPause();
            }
        }
    }

    /**
     * Called after the service binds. It copies the base class's last event into the service so
     * getConnectionStatus can read it, then emits a synthetic DID_BIND through ovpnServiceEvent,
     * which also sends a status snapshot.
     */
    @Override
    protected void post_bind() {
        Log.d(TAG, "CLI: post bind");
    
        if(mBoundService != null) {
            mBoundService.last_core_event = get_last_event();
        }

        EventMsg msg = new EventMsg();
        msg.name = "DID_BIND";
        msg.info = ""; 

        ovpnServiceEvent(msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the React developer options dialog and is consumed. Every other key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
