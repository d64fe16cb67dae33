/*
 * Runs HTTPS requests for React Native JavaScript on background threads and returns the results
 * through callbacks or promises. The constructor sets up state that every request shares: the app
 * data directory, one PTHttpsClient built over the app assets, a copy of the pt_ca.cer asset
 * written into that directory when it is absent, the ptcore REST layer initialised with that
 * directory, and package name, label and version details. fetch and fetchPromise pass the URL and
 * an options map to FetchTask, which turns the options into an HttpRequest on a pool thread, sends
 * it through the shared client and reports back on the main thread. obfsRequest instead empties
 * obfs-pt.conf, fills RestDownloadOptions and calls ptcore_rest_download on a new thread, settling
 * its promise from that thread.
 */
package net.alrolin.unified;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableMap;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import net.alrolin.openvpn.FileUtil;
import net.alrolin.openvpn.PT_PROXY_TYPE;
import net.alrolin.openvpn.PT_REST_CODE;
import net.alrolin.openvpn.RestDownloadOptions;
import net.alrolin.openvpn.ReturnData;
import net.alrolin.openvpn.ptcore;

import org.json.JSONException;

public class PTHttpsReactModule extends ReactContextBaseJavaModule {

    /**
     * Keys read from the options map given to fetch and fetchPromise; the username and password
     * keys are looked up both inside the proxy map and at the top level of the options.
     */
    private static final String OPT_BODY_KEY = "body";
    private static final String OPT_HEADER_KEY = "headers";
    private static final String OPT_PROXY_KEY = "proxy";
    private static final String OPT_PROXY_HOST_KEY = "host";
    private static final String OPT_PROXY_PORT_KEY = "port";
    private static final String OPT_PROXY_USER_KEY = "username";
    private static final String OPT_PROXY_PASSWORD_KEY = "password";
    private static final String OPT_HOSTNAME_KEY = "hostname";
    private static final String OPT_METHOD_KEY = "method";
    private static final String OPT_SSL_PINNING_KEY = "sslPinning";
    private static final String OPT_TIMEOUT_KEY = "timeoutInterval";
    /**
     * One client is reused by every FetchTask, including tasks that run at the same time on the
     * pool executor.
     */
    private PTHttpsClient httpUtil;
    /**
     * Holds pt_ca.cer and obfs-pt.conf, and is the directory handed to ptcore_rest_init.
     */
    private String dataDir;
    /**
     * These four fields stay null when the package lookup in the constructor fails.
     */
    private String packageName = null;
    private String displayName = null;
    private String version = null;
    private String versionCode = null;

    public PTHttpsReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        dataDir = reactContext.getApplicationContext().getApplicationInfo().dataDir;
        httpUtil = new PTHttpsClient(reactContext.getAssets());
        /* Create pt_ca.cer from asset */
        try {
            // Opening a reader serves only as an existence test: if the file opens, it is closed
            // at once and left as it is, so an existing copy is never overwritten.
            FileReader fr = new FileReader(dataDir + "/" + "pt_ca.cer");
            try {
                fr.close();
            } catch (Exception ecloser) {
                Log.d("OpenVPN", "PTHttpsReactModule: failed closing reader");
            }
        } catch (FileNotFoundException e) {
            // Reached only when the file cannot be opened; the whole asset is written with append
            // false. A failure is logged and construction continues, so the module is still built
            // without the certificate file.
            try {
                FileUtil futil = new FileUtil();
                FileWriter fw = new FileWriter(dataDir + "/" + "pt_ca.cer", false);
                try {
                    fw.write(futil.readStream(reactContext.getApplicationContext().getAssets().open("pt_ca.cer"), 0, "pt_ca.cer"));
                } finally {
                    fw.close();
                }
            } catch (IOException ioe) {
                Log.d("OpenVPN", "PTHttpsReactModule: failed to create pt_ca.cer file");
            }
        }

        // Runs after the certificate step, whatever that step's outcome was.
        ptcore.ptcore_rest_init(dataDir);
        try {
            PackageManager packageManager = reactContext.getPackageManager();
            PackageInfo packageInfo;

            packageName = reactContext.getPackageName();

            packageInfo = packageManager.getPackageInfo(packageName, 0);

            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence applicationName = packageManager.getApplicationLabel(applicationInfo);
            displayName = applicationName.toString();

            version = packageInfo.versionName;
            // versionCode is kept as a decimal string, so 42 becomes "42".
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException err) {
            // On this path the name and version fields keep their null defaults.
            System.out.println("RNAppInfo: package name not found");
        }
    }

    /**
     * fetch and fetchPromise use the thread pool executor, so concurrent fetches run in parallel
     * instead of queuing on AsyncTask's default serial executor. They have two names because the
     * bridge refuses two exported methods of one name.
     */
    @ReactMethod
    public void fetch(String url, final ReadableMap opts, Callback callback) {
        // The URL is the single AsyncTask parameter and is read back as params[0].
        new FetchTask(opts, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @ReactMethod
    public void obfsRequest(final String url, final String host, final String hostname,
                            final String username, final String password,
                            final String proxyAddr, final int proxyPort, final Promise promise) {
        try {
            // The file is truncated to empty before each request; if it cannot be written, the
            // promise is rejected and no request thread starts.
            FileWriter fw = new FileWriter(dataDir + "/" + "obfs-pt.conf");
            fw.write("");
            fw.close();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // The server common name defaults to host and is replaced by hostname whenever the
                // caller passes a non-null value.
                String svr_cn = host;
                if (hostname != null) {
                    svr_cn = hostname;
                }
                RestDownloadOptions opt = new RestDownloadOptions();
                opt.setPrx_type(PT_PROXY_TYPE.PT_PROXY_TYPE_OBFS);
                opt.setUri(url);
                opt.setNoSSL(false);
                // host is used as the server address, as the registration name and, by default, as
                // the common name.
                opt.setSrv_ipaddr(host);
                opt.setSrv_cn(svr_cn);
                opt.setUse_auth(true);
                opt.setUname(username);
                opt.setPasswd(password);
                opt.setProxy_addr(proxyAddr);
                opt.setRegName(host);
                opt.setProxy_port(proxyPort);
                opt.setObfs_path(dataDir + "/obfs-pt.conf");
                opt.setDirectMode(true);
                opt.setProfileMode(false);
                opt.setCallingFunc("pt");
                // The call is synchronous, so this thread waits here until ptcore returns its
                // ReturnData.
                ReturnData retData = ptcore.ptcore_rest_download(opt);

                WritableMap respMap = Arguments.createMap();
                respMap.putInt("resultCode", retData.getResultCode());
                respMap.putString("bodyString", retData.getRet());
                respMap.putInt("extra", retData.getExtra());
                // Rejection happens for an auth-failed extra code and also for any resultCode of
                // zero or below, so resultCode 0 with extra 0 still rejects. In that case respMap
                // is discarded and only the ret text is passed on.
                if (retData.getExtra() == PT_REST_CODE.PT_REST_CODE_AUTH_FAILED.swigValue() || retData.getResultCode() <= 0) {
                    promise.reject("PT_REST_AUTH_FAILED", retData.getRet());
                } else {
                    promise.resolve(respMap);
                }
            }
        }).start();
    }

    @ReactMethod
    public void fetchPromise(String url, final ReadableMap opts, Promise promise) {
        // Follows the same path as fetch; which FetchTask constructor runs decides how the result
        // is delivered.
        new FetchTask(opts, promise).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    public String getName() {
        return "PTHttpsReactModule";
    }

    /**
     * Exactly one of callback and promise is set per task, and onPostExecute uses callback == null
     * to choose the promise.
     */
    private class FetchTask extends AsyncTask<String, Void, WritableMap> {

        private ReadableMap opts;
        private Callback callback;
        private Promise promise;

        public FetchTask(ReadableMap opts, Callback callback) {
            this.opts = opts;
            this.callback = callback;
        }

        public FetchTask(ReadableMap opts, Promise promise) {
            this.opts = opts;
            this.promise = promise;
        }

        @Override
        protected WritableMap doInBackground(String... params) {
            try {
                WritableMap respMap = Arguments.createMap();

                // Each option is applied only when its key is present, so absent keys leave those
                // request fields as the constructor set them.
                HttpRequest req = new HttpRequest(params[0]);

                if (opts.hasKey(OPT_BODY_KEY)) {
                    req.body = opts.getString(OPT_BODY_KEY);
                }

                if (opts.hasKey(OPT_METHOD_KEY)) {
                    req.method = opts.getString(OPT_METHOD_KEY);
                }

                if (opts.hasKey(OPT_HEADER_KEY)) {
                    req.headers = JsonUtil.convertReadableMapToJson(opts.getMap(OPT_HEADER_KEY));
                }

                if (opts.hasKey(OPT_SSL_PINNING_KEY)) {
                    // A single cert string takes precedence over the certs array. Without it,
                    // certs is read and each entry is copied in order, so ["a.cer","b.cer"] gives
                    // a two-element array.
                    String cert = opts.getMap(OPT_SSL_PINNING_KEY).hasKey("cert")
                        ? opts.getMap(OPT_SSL_PINNING_KEY).getString("cert") : null;
                    if (cert != null) {
                        req.certFilenames = new String[]{cert};
                    } else {
                        // return array of paths
                        ReadableArray certs = opts.getMap(OPT_SSL_PINNING_KEY).getArray("certs");
                        String[] certPaths = new String[certs.size()];
                        for (int i = 0; i < certs.size(); i++) {
                            certPaths[i] = certs.getString(i);
                        }
                        req.certFilenames = certPaths;
                    }

                    // caHost is optional and is read only inside the sslPinning map.
                    if (opts.getMap(OPT_SSL_PINNING_KEY).hasKey("caHost")) {
                        req.caHost = opts.getMap(OPT_SSL_PINNING_KEY).getString("caHost");
                    }
                }

                if (opts.hasKey(OPT_TIMEOUT_KEY)) {
                    // The timeout is read as an int, in whatever unit the client applies.
                    req.timeout = opts.getInt(OPT_TIMEOUT_KEY);
                }

                if (opts.hasKey(OPT_PROXY_KEY)) {
                    ReadableMap proxyMap = opts.getMap(OPT_PROXY_KEY);

                    // The proxy is applied only when both host and port are present. Credentials
                    // are then read from the same proxy map, and stay null where it has none.
                    if (proxyMap.hasKey(OPT_PROXY_HOST_KEY) && proxyMap.hasKey(OPT_PROXY_PORT_KEY)) {
                        req.proxyHost = proxyMap.getString(OPT_PROXY_HOST_KEY);
                        req.proxyPort = proxyMap.getInt(OPT_PROXY_PORT_KEY);
                        req.proxyPassword = proxyMap.hasKey(OPT_PROXY_PASSWORD_KEY) ? proxyMap.getString(OPT_PROXY_PASSWORD_KEY) : null;
                        req.proxyUsername = proxyMap.hasKey(OPT_PROXY_USER_KEY) ? proxyMap.getString(OPT_PROXY_USER_KEY) : null;
                    }
                }

                if (opts.hasKey(OPT_HOSTNAME_KEY)) {
                    req.hostname = opts.getString(OPT_HOSTNAME_KEY);
                }

                // This is separate from the proxy map: a top-level username and password, both
                // required, become a Basic Authorization header over base64 of "user:pass" with no
                // line wraps. For example, a and b give "Basic YTpi".
                if (opts.hasKey(OPT_PROXY_USER_KEY) && opts.hasKey(OPT_PROXY_PASSWORD_KEY)) {
                    String credentials = opts.getString(OPT_PROXY_USER_KEY) + ":" + opts.getString(OPT_PROXY_PASSWORD_KEY);
                    req.headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                }

                // Checked exceptions thrown while building or sending the request fall into the
                // catch below.
                HttpResponse res = httpUtil.sendHttpRequest(req);

                respMap.putInt("status", res.statusCode);
                respMap.putString("statusText", res.statusText);
                respMap.putString("bodyString", res.bodyString);
                respMap.putMap("headers", res.headers);

                return respMap;
            } catch (JSONException | IOException | UnexpectedNativeTypeException | KeyStoreException | CertificateException | KeyManagementException | NoSuchAlgorithmException e) {
                WritableMap respMap = Arguments.createMap();
                respMap.putString("errorMessage", e.toString());

                return respMap;
            }
        }

        @Override
        protected void onPostExecute(WritableMap resp) {
            // A response with a null statusText is also treated as a failure, and is reported as
            // Unknown error when there is no errorMessage.
            if (resp.hasKey("errorMessage") || resp.getString("statusText") == null) {
                String errorText = "Unknown error";

                if (resp.hasKey("errorMessage")) {
                    errorText = resp.getString("errorMessage");
                }

                // The callback receives (error, null) on failure and (null, response) on success;
                // promise users get an ERR_FETCH rejection or the response map.
                if (callback == null) {
                    promise.reject("ERR_FETCH", errorText, new Exception(errorText));
                } else {
                    callback.invoke(errorText, null);
                }
            } else {
                if (callback == null) {
                    promise.resolve(resp);
                } else {
                    callback.invoke(null, resp);
                }
            }
        }
    }
}
