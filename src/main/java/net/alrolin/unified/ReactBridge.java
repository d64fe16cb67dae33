/*
 * Exposes VPN control, profile import and lookup, proxy list edits, traffic statistics, settings,
 * shortcuts and log access to React Native JavaScript as a native module. Most methods forward to
 * the static MainActivity.mBoundService service, MainActivity.Instance or
 * OpenVPNClientBase.Instance, then resolve the supplied Promise with a value converted into
 * WritableMap or WritableArray form. Both profile-import entry points build their result through
 * getProfileDataMap, which nests the maps from getEvalConfigMap, getMergedConfigMap and
 * getConfigMap. Many methods dereference the bound service or activity instance without a check,
 * so JavaScript must call them only after both exist.
 */
package net.alrolin.unified;

import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

import net.alrolin.openvpn.ClientAPI_Config;
import net.alrolin.openvpn.ClientAPI_EvalConfig;
import net.alrolin.openvpn.ClientAPI_LLVector;
import net.alrolin.openvpn.ClientAPI_MergeConfig;
import net.alrolin.openvpn.ClientAPI_ServerEntry;
import net.alrolin.openvpn.ClientAPI_ServerEntryVector;
import net.alrolin.openvpn.HttpsClient;
import net.alrolin.openvpn.OpenVPNClientBase;
import net.alrolin.openvpn.OpenVPNService;
import net.alrolin.openvpn.service.Challenge;
import net.alrolin.openvpn.service.ConnectionStats;

public class ReactBridge extends ReactContextBaseJavaModule {
  /**
   * Holds the promise from the most recent requestVPNRights call. Each call replaces it, so only
   * the latest caller's promise is kept here.
   */
  public static Promise mVPNPromise;

  public ReactBridge(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript finds this module as NativeModules.ReactBridge, so renaming this string breaks
    // every JS call site.
    return "ReactBridge";
  }

  @ReactMethod
  public void connectPT(
    String region,
    String protocol,
    String connectionTimeout,
    ReadableArray regionServers,
    ReadableArray httpProxies,
    ReadableArray obfsProxies,
    ReadableArray obfsAltProxies
  ) {
    // The tunnel settings are stored on the bound service before the connect call below, so they
    // are already in place when the "PrivateTunnel" profile connect begins.
    MainActivity.mBoundService.ptConnection = new PTConnection(
      region,
      protocol,
      connectionTimeout,
      regionServers,
      httpProxies,
      obfsProxies,
      obfsAltProxies
    );
    // Of the 20 positional arguments, all are null except the profile name, cache_password=false,
    // proxy_allow_cleartext_auth=true, the fixed true also passed by connectUsingProfile, and an
    // empty ipv6 string.
    MainActivity.connectUsingProfile("PrivateTunnel", null, null, null, null, null, false, null, null, null, null, null, null, null, null,
      null,
      null, true, true, "");
  }
  

  @ReactMethod
  public void connectUsingProfile(
    final String profileName,
    final String server,
    final String vpn_proto,
    final String timeout,
    final String username,
    final String password,
    final boolean cache_password,
    final String pk_password,
    final String response,
    boolean external_pki,
    final String compression_mode,
    final String proxy_name,
    final String proxy_username,
    final String proxy_password,
    final String proxy_host,
    final String proxy_port,
    final String proxy_type,
    final boolean proxy_allow_cleartext_auth,
    final String ipv6

  ){
    // An external PKI alias has to be resolved before connecting, and that resolution is
    // asynchronous, so the connect runs inside the callback with the resolved alias. When
    // external_pki is true but no service is bound, the else branch connects with a null alias.
    if (external_pki && MainActivity.mBoundService != null) {
      final OpenVPNService.Profile profile = MainActivity.mBoundService.get_profile_list().get_profile_by_name(profileName);
      MainActivity.resolveExternalPkiAlias(profile, new OpenVPNClientBase.EpkiPost(){
        @Override
        public void post_dispatch(String alias) {
          MainActivity.connectUsingProfile(
            profileName,
            server,
            vpn_proto, timeout, username, password, cache_password, pk_password, response, alias, compression_mode, proxy_name, proxy_username, proxy_password, proxy_host, proxy_port, proxy_type, proxy_allow_cleartext_auth, true, ipv6
          );
        }
      });
    }else {
      MainActivity.connectUsingProfile(
        profileName,
        server,
        vpn_proto, timeout, username, password, cache_password, pk_password, response, null, compression_mode, proxy_name, proxy_username, proxy_password, proxy_host, proxy_port, proxy_type, proxy_allow_cleartext_auth, true, ipv6
      );
    }
  }

  @ReactMethod
  public void requestVPNRights(Promise promise) {
    // The promise is kept in the static field and also passed on, so the activity can settle it
    // once the VPN permission result arrives.
    mVPNPromise = promise;
    MainActivity.Instance.requestVPNRights(mVPNPromise);
  }

  @ReactMethod
  public void disconnect(){
    // The tunnel settings are cleared before stopping, so a later profile connect does not inherit
    // them from an earlier connectPT call.
    MainActivity.mBoundService.ptConnection = null;
    MainActivity.stop_openvpn();
  }

  @ReactMethod
  public void getStats(Promise promise){
    WritableMap params = Arguments.createMap();
    // Names and values are matched by position: index i of the name array labels index i of the
    // value vector.
    String[] statNames = OpenVPNService.stat_names();
    ClientAPI_LLVector stats = MainActivity.mBoundService.stat_values_full();
    // When no values are available, the promise still resolves, but with an empty map rather than
    // a rejection.
    if(stats == null){
      promise.resolve(params);
      return;
    }

    for(int i = 0; i < statNames.length; ++i){
      // The values go to JS as doubles, which hold byte counts above the int range exactly.
      params.putDouble(statNames[i], stats.get(i));
    }

    promise.resolve(params);
  }


  @ReactMethod
  public void loadProxies(String proxies, Promise promise){
    // Only this proxy method checks for a bound service. It resolves true even when nothing was
    // loaded.
    if(MainActivity.mBoundService != null)
      MainActivity.mBoundService.load_proxy_list(proxies);

    promise.resolve(true);
  }

  @ReactMethod
  public void addProxy(String proxyUrl, Promise promise){
    MainActivity.mBoundService.add_proxy(proxyUrl);

    promise.resolve(true);
  }

  @ReactMethod
  public void removeProxy(String proxyUrl, Promise promise){
    MainActivity.mBoundService.remove_proxy(proxyUrl);

    promise.resolve(true);
  }

  @ReactMethod
  public void editProxy(String newProxy, String oldProxy, Promise promise){
    // An edit is done as a removal of the old entry followed by an addition of the new one. The
    // promise resolves true whatever either call does.
    MainActivity.mBoundService.remove_proxy(oldProxy);
    MainActivity.mBoundService.add_proxy(newProxy);

    promise.resolve(true);
  }

  @ReactMethod
  public void deleteProfile(String profileName, Promise promise){
    // JavaScript receives whatever delete_profile returns, unchanged.
    promise.resolve(MainActivity.mBoundService.delete_profile(profileName));
  }

  @ReactMethod
  public void getSpeedStats(Promise promise){
    WritableMap params = Arguments.createMap();
    OpenVPNService ovpnService = MainActivity.mBoundService;

    // With no service bound, JavaScript gets two empty arrays and lastSavedIndex 0. The duration
    // and lastPacketRecieved keys are left out.
    if (ovpnService == null) {
      params.putArray("downloadSpeed", Arguments.createArray());
      params.putArray("uploadSpeed", Arguments.createArray());
      params.putInt("lastSavedIndex", 0);

      promise.resolve(params);
      return;
    }

    // A put into a WritableMap replaces any earlier value under the same key. For example, if
    // get_connection_stats returns null, the duration line throws after both speed arrays and
    // lastSavedIndex are set. The catch then swaps in empty arrays but keeps lastSavedIndex.
    try {
      params.putArray("downloadSpeed", Arguments.fromArray(ovpnService.getDownloadSpeed()));
      params.putArray("uploadSpeed", Arguments.fromArray(ovpnService.getUploadSpeed()));
      params.putInt("lastSavedIndex", ovpnService.getLastSavedSpeedIndex());
      ConnectionStats connectionStats = ovpnService.get_connection_stats();
      params.putInt("duration", connectionStats.duration);
      // JavaScript reads this exact key spelling.
      params.putInt("lastPacketRecieved", connectionStats.last_packet_received);
    } catch (NullPointerException e) {
      Log.d("ReactBridge", "Error:> " + e.getMessage());
      params.putArray("downloadSpeed", Arguments.createArray());
      params.putArray("uploadSpeed", Arguments.createArray());
    }
    promise.resolve(params);
  }

  @ReactMethod
  public void importProfileFromPath(String path, String profileName, Promise promise) {
    try {
      // Failures are resolved, not rejected: the map carries error=true plus status and message,
      // so callers must test the error flag instead of catching.
      OpenVPNService.ImportResult result = MainActivity.mBoundService.import_profile_via_react_bridge(path, profileName);
      WritableMap params = getProfileDataMap(result);
      params.putString("filePath", path);
      promise.resolve(params);
    } catch (OpenVPNService.ImportException ie) {
      WritableMap params = Arguments.createMap();
      params.putString("status", ie.status);
      params.putString("message", ie.message);
      params.putBoolean("error", true);
      promise.resolve(params);
    }
  }

  @ReactMethod
  public void importPKCS12(String filePath) {
    MainActivity.Instance.import_pkcs12(filePath);
  }

  @ReactMethod
  public void profileExists(String profileName, Promise promise) {
    // Existence is checked against get_existing_profile_list, unlike getProfileByName, which
    // searches get_profile_list.
    OpenVPNService.Profile profile = MainActivity.mBoundService.get_existing_profile_list().get_profile_by_name(profileName);
    if (profile != null) {
      promise.resolve(true);

    } else {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void renameProfile(String oldProfileName, String newProfileName, Promise promise) {
    promise.resolve(MainActivity.mBoundService.rename_profile(oldProfileName, newProfileName));
  }

  @ReactMethod
  public void readProfileFromFile(String path, Promise promise) {
    try {
      // Besides ImportException, any other exception is also turned into an error map. Its message
      // fills both status and message and may be null.
      OpenVPNService.ImportResult result = MainActivity.mBoundService.get_profile_config_from_file(path);
      WritableMap params = getProfileDataMap(result);
      params.putString("filePath", path);
      promise.resolve(params);
    } catch (OpenVPNService.ImportException ie) {
      WritableMap params = Arguments.createMap();
      params.putString("status", ie.status);
      params.putString("message", ie.message);
      params.putBoolean("error", true);
      promise.resolve(params);
    } catch (Exception e) {
      WritableMap params = Arguments.createMap();
      params.putString("status", e.getMessage());
      params.putString("message", e.getMessage());
      params.putBoolean("error", true);
      promise.resolve(params);
    }
  }

  @ReactMethod
  public void getProfileByName(String profileName, Promise promise){
    // JavaScript receives either a profile map or the boolean false, never null.
    OpenVPNService.Profile profile = MainActivity.mBoundService.get_profile_list().get_profile_by_name(profileName);
    if(profile != null){
      promise.resolve(convertProfileObject(profile));
    }else {
      promise.resolve(false);
    }
  }

  /**
   * Converts a service profile into the map getProfileByName resolves with. The server list comes
   * from the display names, in their original order. The three challenge keys appear only when the
   * profile has a challenge, so JavaScript must treat them as optional.
   */
  private WritableMap convertProfileObject(OpenVPNService.Profile profile){
    Challenge pChallenge = profile.get_challenge();
    WritableMap params = Arguments.createMap();
    WritableArray serverList = Arguments.createArray();
    String[] displayNames = profile.get_server_list().display_names();

    // retrieve server list
    for (int i = 0; i < displayNames.length; i++)
    {
      serverList.pushString(displayNames[i]);
    }
    params.putBoolean("allowPasswordSave", profile.get_allow_password_save());
    params.putBoolean("autologin",  profile.get_autologin());
    params.putString("errorText", profile.get_error());
    params.putBoolean("externalPKI", profile.need_external_pki_alias());
    params.putString("name", profile.get_name());
    params.putString("originalFileName", profile.get_filename());
    params.putBoolean("privateKeyPasswordRequired", profile.get_private_key_password_required());

    if(pChallenge != null) {
      params.putString("challengeQuestion", pChallenge.get_challenge());
      params.putBoolean("challengeEcho", pChallenge.get_echo());
      params.putBoolean("challengeResponseRequired", pChallenge.get_response_required());
    }
    params.putString("userlockedUsername", profile.get_userlocked_username());
    params.putArray("serverList", serverList);
    return params;
  }

  @ReactMethod
  public void checkConnectionStatus() {
    MainActivity.checkConnectionStatus();
  }

  @ReactMethod
  public void getConnectionStatus(Promise promise) {
    promise.resolve(MainActivity.getConnectionStatus());
  }

  @ReactMethod
  public void checkStartupParams(Promise promise) {
    promise.resolve(MainActivity.Instance.checkStartupParams());
  }

  @ReactMethod
  public void getExternalFilesDirs(Promise promise) {
    WritableArray filesDirs = Arguments.createArray();
    // From KitKat on, every app-specific external directory is listed. Entries can be null for
    // storage that is not currently available, so those are skipped. Older versions fall back to
    // the root of shared external storage.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      for (File fileDir : getReactApplicationContext().getExternalFilesDirs(null)) {
        if (fileDir != null) {
          filesDirs.pushString(fileDir.getAbsolutePath());
        }
      }
    } else {
      File rootDir = Environment.getExternalStorageDirectory();
      if (rootDir != null) {
        filesDirs.pushString(rootDir.getAbsolutePath());
      }
    }
    promise.resolve(filesDirs);
  }

  @ReactMethod
  public void importLegacyConfigs(Promise promise) {
    promise.resolve(MainActivity.Instance.importLegacyConfigs());
  }

  @ReactMethod
  public void saveSettingString(String key, String value) {
    MainActivity.Instance.saveSettingString(key, value);
  }

  @ReactMethod
  public void saveSettingBoolean(String key, boolean value) {
    MainActivity.Instance.saveSettingBoolean(key, value);
  }

  @ReactMethod
  public void minimizeApp() {
    if (MainActivity.Instance != null) {
      // The activity is finished, not just moved to the background, and only when an instance
      // exists.
      MainActivity.Instance.finish();
    }
  }

  @ReactMethod
  public void createConnectShortcut(String profileName, String shortcutText, String appSection) {
    MainActivity.Instance.createConnectShortcut(profileName, shortcutText, appSection);
  }

  @ReactMethod
  public void createDisconnectShortcut(String shortcutText) {
    MainActivity.Instance.createDisconnectShortcut(shortcutText);
  }

  @ReactMethod
  public void clearLogFile(Boolean isPrivateTunnelLog) {
    MainActivity.Instance.clearLogs(isPrivateTunnelLog);
  }

  @ReactMethod
  public void getLogData(Promise promise) {
    promise.resolve(MainActivity.Instance.getLogData());
  }

  @ReactMethod
  public void downloadProfile(
    String profileUrl,
    String verificationCode,
    String profileName,
    String cachedPassword,
    final boolean autologin,
    boolean disableCache,
    String hostname,
    String externalPki,
    String ovConfig,
    final Promise promise
  ) {
    // The hostname is set only when one is given, so a null keeps whatever default AuthContext
    // uses.
    HttpsClient.AuthContext authCxt = new HttpsClient.AuthContext(profileName, profileUrl, verificationCode, disableCache);
    if(hostname != null) {
      authCxt.setHostname(hostname);
    }
    // onError rejects the same promise that is handed to importProfileRemote, so the failure path
    // settles it through this callback.
    Runnable onError = new Runnable() {
      @Override
      public void run() {
        promise.reject("Error", "Profile has not imported");
      }
    };
    OpenVPNClientBase.Instance.importProfileRemote(authCxt, autologin, onError, cachedPassword, true, true, externalPki, promise);
  }


  /**
   * Builds the success result for both profile-import entry points: name, file name, error=false,
   * and three nested maps. Each nested map becomes an explicit JavaScript null when its source
   * object is absent, so the keys are always present.
   */
  public static WritableMap getProfileDataMap(OpenVPNService.ImportResult result) {
    WritableMap params = Arguments.createMap();
    params.putString("profileName", result.profileName);
    params.putString("fileName", result.fileName);
    params.putBoolean("error", false);

    WritableMap profileConfigParams = getEvalConfigMap(result);
    if (profileConfigParams != null) {
      params.putMap("profileConfig", profileConfigParams);
    } else {
      params.putNull("profileConfig");
    }

    WritableMap mergedConfigParams = getMergedConfigMap(result);
    if (mergedConfigParams != null) {
      params.putMap("mergedConfig", mergedConfigParams);
    } else {
      params.putNull("mergedConfig");
    }

    WritableMap configParams = getConfigMap(result);
    if (configParams != null) {
      params.putMap("config", configParams);
    } else {
      params.putNull("config");
    }
    return params;
  }

  /**
   * Returns null when the import produced no config, which getProfileDataMap turns into a null
   * "config" entry. The key names, including "forceAesCbcCybersuites" and
   * "proxyAllowCleartextAut", are the exact strings JavaScript reads.
   */
  public static WritableMap getConfigMap(OpenVPNService.ImportResult result) {
    WritableMap configParams = Arguments.createMap();
    ClientAPI_Config config = result.config;
    if (config == null) {
      return null;
    }
    configParams.putString("compressionMode", config.getCompressionMode());
    configParams.putString("externalPkiAlias", config.getExternalPkiAlias());
    configParams.putString("ipv6", config.getIpv6());
    configParams.putString("privateKeyPassword", config.getPrivateKeyPassword());
    configParams.putString("protoOverride", config.getProtoOverride());
    configParams.putString("proxyHost", config.getProxyHost());
    configParams.putString("proxyPassword", config.getProxyPassword());
    configParams.putString("proxyPort", config.getProxyPort());
    configParams.putString("serverOverride", config.getServerOverride());
    configParams.putString("proxyUsername", config.getProxyUsername());
    configParams.putString("tlsCertProfileOverride", config.getTlsCertProfileOverride());
    configParams.putString("tlsVersionMinOverride", config.getTlsVersionMinOverride());
    configParams.putBoolean("altProxy", config.getAltProxy());
    configParams.putBoolean("autologinSessions", config.getAutologinSessions());
    // The timeout is the only numeric field and is sent as an int. Every other field is a string
    // or a boolean.
    configParams.putInt("connTimeout", config.getConnTimeout());
    configParams.putBoolean("disableClientCert", config.getDisableClientCert());
    configParams.putBoolean("echo", config.getEcho());
    configParams.putBoolean("forceAesCbcCybersuites", config.getForceAesCbcCiphersuites());
    configParams.putBoolean("googleDnsFallback", config.getGoogleDnsFallback());
    configParams.putBoolean("proxyAllowCleartextAut", config.getProxyAllowCleartextAuth());
    configParams.putBoolean("synchronousDnsLookup", config.getSynchronousDnsLookup());
    configParams.putBoolean("tunPersist", config.getTunPersist());

    return configParams;
  }

  /**
   * Copies the four merge outcome strings, or returns null when the import result has no merged
   * config.
   */
  public static WritableMap getMergedConfigMap(OpenVPNService.ImportResult result) {
    ClientAPI_MergeConfig mergedConfig = result.merged_config;
    WritableMap mergedConfigParams = Arguments.createMap();
    if (mergedConfig == null) {
      return null;
    }
    mergedConfigParams.putString("basename", mergedConfig.getBasename());
    mergedConfigParams.putString("errorText", mergedConfig.getErrorText());
    mergedConfigParams.putString("profileContent", mergedConfig.getProfileContent());
    mergedConfigParams.putString("status", mergedConfig.getStatus());

    return mergedConfigParams;
  }


  /**
   * Returns null when the import result has no evaluated config. The remote host and port are each
   * written under two keys ("remoteHost"/"hostname" and "remotePort"/"port"), so either name works
   * in JavaScript.
   */
  public static WritableMap getEvalConfigMap(OpenVPNService.ImportResult result) {
    ClientAPI_EvalConfig eval_config = result.eval_config;
    if (eval_config == null) {
      return null;
    }

    WritableMap profileConfigParams = Arguments.createMap();
    ClientAPI_ServerEntryVector serverList = eval_config.getServerList();
    profileConfigParams.putString("friendlyName", eval_config.getFriendlyName());
    profileConfigParams.putString("message", eval_config.getMessage());
    profileConfigParams.putString("originalProfileName", eval_config.getProfileName());
    profileConfigParams.putString("remoteHost", eval_config.getRemoteHost());
    profileConfigParams.putString("hostname", eval_config.getRemoteHost());
    profileConfigParams.putString("remotePort", eval_config.getRemotePort());
    profileConfigParams.putString("port", eval_config.getRemotePort());
    profileConfigParams.putString("remoteProto", eval_config.getRemoteProto());
    profileConfigParams.putString("staticChallange", eval_config.getStaticChallenge());
    profileConfigParams.putString("userLockedUsername", eval_config.getUserlockedUsername());

    profileConfigParams.putBoolean("allowPasswordSave", eval_config.getAllowPasswordSave());
    profileConfigParams.putBoolean("autologin", eval_config.getAutologin());
    profileConfigParams.putBoolean("error", eval_config.getError());
    profileConfigParams.putBoolean("externalPki", eval_config.getExternalPki());
    profileConfigParams.putBoolean("privateKeyPasswordRequired", eval_config.getPrivateKeyPasswordRequired());

    profileConfigParams.putArray("serverList", parseServerList(serverList));
    // The "challange" key holds the static challenge echo flag, not the challenge text, which is
    // under "staticChallange".
    profileConfigParams.putBoolean("challange", eval_config.getStaticChallengeEcho());


    return profileConfigParams;
  }

  /**
   * Turns each server entry into a map with "server" and "friendly_name" keys, keeping vector
   * order. An empty vector yields an empty array.
   */
  public static WritableArray parseServerList(ClientAPI_ServerEntryVector serverList) {
    WritableArray serverListParams = Arguments.createArray();

    // The vector size is not an int and is cast down to one for the loop bound.
    int serverListLen = (int) serverList.size();
    for (int i = 0; i < serverListLen; i++) {
      ClientAPI_ServerEntry serverEntry = serverList.get(i);
      WritableMap serverEntryParams = Arguments.createMap();
      serverEntryParams.putString("server", serverEntry.getServer());
      serverEntryParams.putString("friendly_name", serverEntry.getFriendlyName());
      serverListParams.pushMap(serverEntryParams);

    }

    return serverListParams;
  }

}
