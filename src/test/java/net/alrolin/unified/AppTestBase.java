/*
 * Gives each test a launched app under Robolectric. The service is created directly and its binder
 * registered for the bind intent, then MainActivity is built and set up, so the React context and
 * the ReactBridge module exist before the test body runs. Since nothing else plays the system's
 * part, idle() drains the main looper and delivers every started-service intent to that same
 * service instance. The waiting helpers poll through idle() so background work can post back, and
 * close() undoes the launch and waits for the core thread to end before the next test starts.
 */
package net.alrolin.unified;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alrolin.openvpn.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the app as Android would, doing only the system's part: the service's binder is
 * registered for the bind intent, and intents started for the service are handed to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /**
   * A minimal profile with one remote (localhost 1194 udp), username/password auth, a static
   * challenge Enter PIN with echo flag 1, and an inline key block; tests compare imported content
   * with it exactly.
   */
  protected static final String PROFILE = "client\nremote localhost 1194 udp\nauth-user-pass\n"
    + "static-challenge \"Enter PIN\" 1\n<key>\nkey\n</key>\n";

  protected Application app;
  protected OpenVPNService service;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected ReactContext reactContext;
  protected ReactBridge bridge;

  @Before
  public void launch() {
    app = RuntimeEnvironment.getApplication();
    // The service is created before the activity so that its binder is registered by the time
    // MainActivity binds.
    service = Robolectric.buildService(OpenVPNService.class).create().get();
    Intent bind = new Intent(app, OpenVPNService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      bind, new ComponentName(app, OpenVPNService.class), service.onBind(bind));
    launch(new Intent(app, MainActivity.class));
  }

  protected void launch(Intent intent) {
    // Replaces controller, activity, reactContext and bridge, so later calls act on the newest
    // activity; the React context is read from the static manager only after idle() lets startup
    // finish.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle();
    reactContext = MainActivity.mReactInstanceManager.getCurrentReactContext();
    bridge = reactContext.getNativeModule(ReactBridge.class);
    assertNotNull(bridge);
  }

  @After
  public void close() {
    activity.finialize();
    controller.pause().stop().destroy();
    service.onDestroy();
    // The core runs on threads named OpenVPNClientThread; polling every 10 ms until none remain,
    // with no limit, keeps a connection from outliving its test.
    while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("OpenVPNClientThread"))) {
      sleep();
    }
    idle();
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent started;
    // Each started intent is handled and the looper idled again, because handling one intent can
    // start another; the loop ends only when none is pending.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      service.onStartCommand(started, 0, 0);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** What JS got under the event name, in order. */
  protected List<ReadableMap> emitted(String eventName) {
    List<ReadableMap> maps = new ArrayList<>();
    for (Map.Entry<String, Object> event : reactContext.getJSModule(RCTNativeAppEventEmitter.class).emitted) {
      if (event.getKey().equals(eventName)) maps.add((ReadableMap) event.getValue());
    }
    return maps;
  }

  /** Waits for the EVENT with this status and returns it. */
  protected ReadableMap awaitEvent(String status) {
    // Polls up to 1000 times with 10 ms sleeps and returns the first matching EVENT ever emitted,
    // so an earlier emission with the same status also satisfies a later wait.
    for (int i = 0; i < 1000; i++) {
      idle();
      for (ReadableMap event : emitted("EVENT")) {
        if (status.equals(event.getString("status"))) return event;
      }
      sleep();
    }
    fail("no " + status + " event in " + emitted("EVENT"));
    return null;
  }

  protected File write(String name, String content) throws IOException {
    // Writes into the cache dir, overwriting any file of the same name.
    File file = new File(app.getCacheDir(), name);
    Files.write(file.toPath(), content.getBytes());
    return file;
  }

  protected static void sleep() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** The JS side of a promise. */
  public class JsPromise implements Promise {
    /**
     * volatile because resolve or reject can run on a background thread while await polls on the
     * test thread.
     */
    public volatile boolean done;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    public Object await() {
      // Uses the same 1000 × 10 ms budget as awaitEvent; a rejection also ends the wait and await
      // then returns null, so tests read code and message afterwards.
      for (int i = 0; i < 1000 && !done; i++) {
        idle();
        sleep();
      }
      if (!done) fail("promise not settled");
      return value;
    }

    @Override
    public void resolve(Object value) {
      // value is written before done, so a reader that sees done true also sees the value.
      this.value = value;
      done = true;
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
      this.message = message;
      done = true;
    }

    @Override
    public void reject(String code, Throwable throwable) {
      // The throwable's toString, its class name and message, becomes the recorded message.
      reject(code, throwable.toString());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      // The throwable is dropped; only code and message are recorded.
      reject(code, message);
    }

    @Override
    public void reject(Throwable throwable) {
      // code stays null for this overload.
      reject(null, throwable.toString());
    }
  }
}
