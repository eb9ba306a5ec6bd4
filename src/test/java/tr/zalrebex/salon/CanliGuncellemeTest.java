package tr.zalrebex.salon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.GuncellemeSunucusu;

/** Jobs 3 and 4: MainActivity serving the live layer, and its update from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CanliGuncellemeTest {
  /**
   * Holds each published version folder under the version's own name; JUnit deletes it after every
   * test.
   */
  @Rule public TemporaryFolder gecici = new TemporaryFolder();
  /**
   * Kept between steps so yayinla can stop the previous server before binding the same port, and
   * durdur can stop the last one.
   */
  private HttpServer sunucu;
  private File canli;
  private String paketIndex;

  @Before
  public void hazirla() throws Exception {
    // Must run before any activity starts, so a WebView package and a storage volume exist.
    Cihaz.hazirla();
    Context c = RuntimeEnvironment.getApplication();
    canli = new File(c.getFilesDir(), "canli");
    // The packaged page's bytes; guncelleme republishes them unchanged to show that files equal to
    // the packaged ones are not recorded.
    paketIndex = new String(c.getAssets().open("public/index.html").readAllBytes(), "UTF-8");
  }

  @After
  public void durdur() {
    // Stays null in tests that never publish.
    if (sunucu != null) sunucu.stop(0);
  }

  /** Publishes a version folder named surum holding the given path, content pairs. */
  private File yayinla(String surum, Integer enAzKabuk, String... dosyalar) throws Exception {
    // newFolder throws if the folder already exists, so a test can publish each version string
    // only once.
    File k = gecici.newFolder(surum);
    // dosyalar alternates path and content, e.g. ("js/a.js", "a1", "b.css", "b1") writes two
    // files; an odd count throws on the last i + 1.
    for (int i = 0; i < dosyalar.length; i += 2) Cihaz.yaz(new File(k, dosyalar[i]), dosyalar[i + 1]);
    if (sunucu != null) sunucu.stop(0);
    // Only the port of the canli.sunucu URL is used; GuncellemeSunucusu binds the loopback address
    // itself.
    int port = URI.create(System.getProperty("canli.sunucu")).getPort();
    sunucu = GuncellemeSunucusu.baslat(port, k.toPath(), enAzKabuk);
    return k;
  }

  /** Writes an active version with one file, as an earlier run would have left it. */
  private void etkin(String kurulum, String surum, String ad, String icerik) throws Exception {
    // The version folder under canli is named by surum and holds the single file at relative path
    // ad.
    Cihaz.yaz(new File(canli, surum + "/" + ad), icerik);
    Cihaz.yaz(new File(canli, "aktif.json"), new JSONObject().put("surum", surum).put("kurulum", kurulum)
        .put("dosyalar", new JSONObject().put(ad, sha(icerik))).toString());
  }

  private static String sha(String s) throws Exception {
    StringBuilder h = new StringBuilder();
    for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")))
      h.append(String.format("%02x", b));
    return h.toString();
  }

  /**
   * versionName and lastUpdateTime joined by a dash; etkin stores this so the seeded layer counts
   * as made for this install.
   */
  private static String kurulum() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    return p.versionName + "-" + p.lastUpdateTime;
  }

  /**
   * Reread from disk on every call, so each assert sees what the check last wrote.
   */
  private JSONObject aktif() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(new File(canli, "aktif.json").toPath()), "UTF-8"));
  }

  /** Starts the app, whose onResume runs the check, and waits for it to end. */
  private ActivityController<MainActivity> denetle() throws Exception {
    ActivityController<MainActivity> a = Cihaz.baslat();
    // setup() has already run onResume, so the check thread exists; joining it makes the asserts
    // run after it ends.
    Cihaz.canliBekle();
    return a;
  }

  private static String govde(WebResourceResponse y) throws Exception {
    assertEquals("same-origin", y.getResponseHeaders().get("Cross-Origin-Opener-Policy"));
    assertEquals("require-corp", y.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
    assertEquals("same-origin", y.getResponseHeaders().get("Cross-Origin-Resource-Policy"));
    return new String(y.getData().readAllBytes(), "UTF-8");
  }

  private static String sonKayit() {
    List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("BamCanli");
    // Null when nothing was logged under BamCanli.
    return l.isEmpty() ? null : l.get(l.size() - 1).msg;
  }

  @Test
  public void sunum() throws Exception {
    etkin(kurulum(), "1.0.0", "oyun.js", "canli");
    Cihaz.yaz(new File(canli, "1.0.0/index.html"), "listede yok");
    MainActivity a = Cihaz.baslat().get();
    WebResourceResponse y = Cihaz.iste(a, "/oyun.js");
    assertEquals("text/javascript", y.getMimeType());
    assertEquals("canli", govde(y));
    assertTrue(govde(Cihaz.iste(a, "/index.html")).contains("<h1>Salon</h1>"));

    // Same version, but its kurulum does not match this install, so even "/" is expected to serve
    // the packaged page, not "baska".
    etkin("baska-kurulum", "1.0.0", "index.html", "baska");
    assertTrue(govde(Cihaz.iste(Cihaz.baslat().get(), "/")).contains("<h1>Salon</h1>"));
  }

  @Test
  public void guncelleme() throws Exception {
    yayinla("2.0.0", null, "index.html", paketIndex, "js/a.js", "a1", "b.css", "b1");
    ActivityController<MainActivity> a = denetle();
    assertEquals("2.0.0", aktif().getString("surum"));
    assertEquals(sha("a1"), aktif().getJSONObject("dosyalar").getString("js/a.js"));
    // index.html equals the packaged bytes, so it is not recorded. That leaves 2 differing files,
    // js/a.js and b.css, and both are downloaded because nothing was active before.
    assertFalse(aktif().getJSONObject("dosyalar").has("index.html"));
    assertEquals("canlı sürüm 2.0.0 hazır: 2 farklı dosya, 2 indirildi", sonKayit());

    // Within 30 minutes the same app checks no more, whatever the server offers.
    yayinla("3.0.0", null, "b.css", "b3");
    // Runs onResume again on the same activity rather than starting a new one.
    a.pause().resume();
    Cihaz.canliBekle();
    assertEquals("2.0.0", aktif().getString("surum"));

    // A fresh activity reads aktif.json and is expected to serve 2.0.0's files.
    MainActivity yeni = Cihaz.baslat().get();
    assertEquals("a1", govde(Cihaz.iste(yeni, "/js/a.js")));
    assertTrue(govde(Cihaz.iste(yeni, "/index.html")).contains("<h1>Salon</h1>"));
  }

  @Test
  public void artimli() throws Exception {
    etkin(kurulum(), "1.0.0", "js/a.js", "a1");
    // A leftover folder of the kind an interrupted download leaves; the check is expected to
    // remove it.
    new File(canli, "0.9.yukleniyor").mkdirs();
    // js/a.js hashes the same as the active a1, so of the 2 differing files only b.css is
    // downloaded, and js/a.js is expected to be copied into 1.0.1.
    yayinla("1.0.1", null, "js/a.js", "a1", "b.css", "b2");
    denetle();
    assertEquals("1.0.1", aktif().getString("surum"));
    assertEquals("canlı sürüm 1.0.1 hazır: 2 farklı dosya, 1 indirildi", sonKayit());
    assertEquals("a1", new String(Files.readAllBytes(new File(canli, "1.0.1/js/a.js").toPath()), "UTF-8"));
    assertFalse(new File(canli, "0.9.yukleniyor").exists());
    // The previously active version's folder is kept.
    assertTrue(new File(canli, "1.0.0").exists());
  }

  @Test
  public void bozukIndirme() throws Exception {
    etkin(kurulum(), "1.0.0", "a.js", "a1");
    File k = yayinla("1.0.1", null, "a.js", "a2", "b.js", "b2");
    // The manifest already holds b2's hash from startup, but the served bytes now differ, so the
    // download must fail verification.
    Cihaz.yaz(new File(k, "b.js"), "sonradan degisti");
    denetle();
    // The failed check leaves 1.0.0 active and no 1.0.1 folder behind.
    assertEquals("1.0.0", aktif().getString("surum"));
    assertFalse(new File(canli, "1.0.1").exists());
    assertEquals("denetim: b.js bozuk indi", sonKayit());
  }

  @Test
  public void uyumsuzVeyaEski() throws Exception {
    etkin(kurulum(), "1.0.0", "a.js", "a1");
    String once = aktif().toString();
    // enAzKabuk is one above CanliGuncelleme.KABUK, so this version needs a newer shell and must
    // be refused.
    yayinla("2.0.0", CanliGuncelleme.KABUK + 1, "a.js", "a2");
    denetle();
    // Same version as the active one but with other content; aktif.json is expected to be
    // byte-identical after both checks.
    yayinla("1.0.0", null, "a.js", "a3");
    denetle();
    assertEquals(once, aktif().toString());
    assertFalse(new File(canli, "2.0.0").exists());
  }
}
