/*
 * The host's part, for the tests and Baslat: what Android gives a device and Robolectric does not
 * (a WebView package, a service-worker controller, an external storage volume), and the page's two
 * routes into the app: a request of the web view to https://localhost and a message that
 * native-bridge.js posts to the bridge's androidBridge interface.
 */
package tr.zalrebex.salon;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

final class Cihaz {
  private Cihaz() {}

  /** Gives the device a current WebView package and a storage volume, whose root it returns. */
  static File hazirla() {
    PackageInfo w = new PackageInfo();
    w.packageName = "com.google.android.webview";
    w.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(w);
    ShadowEnvironment.addExternalDir("emulated/0");
    return Environment.getExternalStoragePublicDirectory("");
  }

  /** Starts MainActivity as Android does: created, started, resumed and visible. */
  static ActivityController<MainActivity> baslat() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The web view's request for https://localhost + yol, through the client MainActivity set. */
  static WebResourceResponse iste(MainActivity a, String yol) {
    WebView v = a.getBridge().getWebView();
    Uri u = Uri.parse("https://localhost" + yol);
    return shadowOf(v).getWebViewClient().shouldInterceptRequest(v, new WebResourceRequest() {
      public Uri getUrl() { return u; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    });
  }

  /** Posts the page's message to androidBridge and returns the script the bridge sends back. */
  static String gonder(MainActivity a, String mesaj) throws InterruptedException {
    Bridge b = a.getBridge();
    ShadowWebView v = shadowOf(b.getWebView());
    String once = v.getLastEvaluatedJavascript();
    ((MessageHandler) v.getJavascriptInterface("androidBridge")).postMessage(mesaj);
    CountDownLatch bitti = new CountDownLatch(1);
    b.execute(bitti::countDown);
    if (!bitti.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("no answer: " + mesaj);
    shadowOf(Looper.getMainLooper()).idle();
    String yanit = v.getLastEvaluatedJavascript();
    return yanit == once ? null : yanit;
  }

  /** Writes a file with its folders, as a user or an earlier run would have left it. */
  static File yaz(File f, String icerik) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), icerik.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** Waits until the running live-update check, if any, has ended. */
  static void canliBekle() throws InterruptedException {
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("bam-canli")) t.join(60000);
  }

  /** A service-worker controller of a device: it only takes the client that the bridge sets. */
  @Implements(ServiceWorkerController.class)
  public static class SahteServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
      };
    }
  }
}
