/*
 * Hosts the Capacitor bridge web view and puts the live-update layer in front of it. onCreate
 * registers the native plugin, creates CanliGuncelleme and installs a web view client. That client
 * tries the layer for localhost paths, falls back to the bridge, then adds cross-origin isolation
 * headers. onResume asks for an update check, and full-screen mode is applied at creation and on
 * every focus gain.
 */
package tr.zalrebex.salon;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BridgeActivity {

  /**
   * Null until onCreate builds it, hence the null check in onResume.
   */
  private CanliGuncelleme canli;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Yerel eklentiyi köprü kurulmadan önce kaydet.
    registerPlugin(YerelEklenti.class);
    super.onCreate(savedInstanceState);

    // Metin ölçeğini sistemin yazı boyutu ayarından bağımsız olarak %100'e sabitle.
    getBridge().getWebView().getSettings().setTextZoom(100);

    // Canlı güncelleme katmanı: localhost isteklerini önce canlı klasörden yanıtla.
    canli = new CanliGuncelleme(this);
    getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // Kabuğun kendi varlıkları (localhost) canlı katmandan gelsin; canlı
        // katmanda yoksa null → Bridge paketlenmiş varlığa düşer.
        WebResourceResponse y = "localhost".equals(req.getUrl().getHost())
            ? canli.yanit(req.getUrl().getPath()) : null;
        // The superclass handles non-localhost requests and any localhost file the layer does not
        // list.
        if (y == null) y = super.shouldInterceptRequest(view, req);
        // The headers are copied into a new map, so a null or existing header map is never changed
        // directly.
        if (y != null) {
          // COOP/COEP/CORP başlıklarını her yanıta koy (SharedArrayBuffer bunlara bağlı).
          Map<String, String> h = y.getResponseHeaders() == null
              ? new HashMap<>() : new HashMap<>(y.getResponseHeaders());
          h.put("Cross-Origin-Opener-Policy", "same-origin");
          h.put("Cross-Origin-Embedder-Policy", "require-corp");
          h.put("Cross-Origin-Resource-Policy", "same-origin");
          y.setResponseHeaders(h);
        }
        return y;
      }
    });

    // Full-screen mode is applied here at creation and again below each time focus returns.
    tamEkran();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Uygulamaya her dönüşte güncel mi diye bak (en çok 30 dk'da bir gerçek iş yapar).
    if (canli != null) canli.denetle();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) tamEkran();
  }

  private void tamEkran() {
    // Durum ve gezinti çubuklarını gizle; kaydırınca geçici olarak görünürler.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    c.hide(WindowInsetsCompat.Type.systemBars());
    c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
