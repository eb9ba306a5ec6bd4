/*
 * Keeps a downloaded set of web files that is served ahead of the packaged assets, and refreshes
 * it in the background from the server's manifest. The constructor reads aktif.json once and fixes
 * katman and aktifDosyalar for the life of the object, and yanit serves only the names recorded
 * there. denetle throttles the checks and runs indir on a thread. indir builds a staging
 * directory, checks every file by SHA-256, renames the directory into place and then rewrites
 * aktif.json. indir never changes katman, so a new version is served only after the class is
 * constructed again.
 */
package tr.zalrebex.salon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Canlı güncelleme: sunucunun yayınladığı dosya listesine ( /api/canli ) göre
 * yalnız değişen dosyalar indirilip <files>/canli altına yerleşir. Aktif sürümdeki
 * dosyalar paketlenmiş varlıkların önüne konur. Her dosya SHA-256 ile doğrulanır;
 * bozuk inen sürüm etkinleştirilmez, çalışan sürüme dokunulmaz.
 */
class CanliGuncelleme {
  /** Bu istemcinin anladığı kabuk sürümü — enAzKabuk buna eşit veya altta olmalı. */
  static final int KABUK = 1;

  private final Context ctx;
  private final File kok;          // <files>/canli
  private File katman;             // aktif sürüm dizini (null → kullanılmıyor)
  /**
   * Maps each relative file name to the SHA-256 hex of the active version. A name missing here is
   * never served from katman, even if the file exists on disk.
   */
  private final Map<String, String> aktifDosyalar = new HashMap<>();
  private final String kurulum;    // sürüm + yükleme zamanı — kurulum anahtarı

  CanliGuncelleme(Context c) {
    ctx = c;
    kok = new File(c.getFilesDir(), "canli");
    // Kurulum anahtarı: APK sürümü + son güncelleme zamanı. Uygulama güncellenince
    // ya da yeniden kurulunca anahtar değişir; eski canlı katman kullanılmaz ve
    // sonraki indirmede silinir.
    String anahtar = "0";
    // If the package lookup fails, the key stays "0". Only a record written under that same
    // fallback key is then accepted.
    try {
      PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      anahtar = p.versionName + "-" + p.lastUpdateTime;
    } catch (Exception ignored) {}
    kurulum = anahtar;
    JSONObject a = okuAktif();
    // The layer is used only when the record belongs to this installation and names a version.
    // Otherwise katman stays null and every request falls back to the package.
    if (a != null && kurulum.equals(a.optString("kurulum")) && a.optString("surum").length() > 0) {
      katman = new File(kok, a.optString("surum"));
      JSONObject d = a.optJSONObject("dosyalar");
      if (d != null) {
        for (Iterator<String> it = d.keys(); it.hasNext(); ) {
          String k = it.next();
          aktifDosyalar.put(k, d.optString(k));
        }
      }
    }
  }

  /** Aktif katmandan bir dosya yanıtı üret; yoksa null (çağıran pakete düşer). */
  WebResourceResponse yanit(String yol) {
    if (katman == null || yol == null) return null;
    // Leading slashes are stripped, so "/index.html" and "index.html" look up the same key.
    String ad = yol.replaceFirst("^/+", "");
    if (ad.isEmpty()) ad = "index.html";
    if (!aktifDosyalar.containsKey(ad)) return null; // canlı katmanda yok
    File dosya = new File(katman, ad);
    if (!dosya.isFile()) return null; // dosya yok → pakete düş
    try {
      int nokta = ad.lastIndexOf('.');
      // The extension is lower-cased before lookup. "assets/app.JS" gives "js", which maps to
      // text/javascript with UTF-8. A name with no dot gets "" and ends up as
      // application/octet-stream.
      String ext = nokta >= 0 ? ad.substring(nokta + 1).toLowerCase() : "";
      String mime = TUR.get(ext);
      if (mime == null) mime = "application/octet-stream";
      boolean metin = mime.startsWith("text/") || mime.endsWith("json") || mime.equals("image/svg+xml");
      return new WebResourceResponse(mime, metin ? "UTF-8" : null, new FileInputStream(dosya));
    } catch (Exception e) {
      return null;
    }
  }

  // The update server; the canli.sunucu system property points it elsewhere, e.g. at this machine.
  private static final String SUNUCU = System.getProperty("canli.sunucu", "https://sunucu.example");
  // Yol bileşenlerinde '.' de geçebilir, bileşenler '/' ile ayrılır (alt dizinli
  // dosyalar); ".." içeren yollar döngüde reddedilir.
  private static final Pattern YOL = Pattern.compile("^[\\w\\-.@ ()+,]+(/[\\w\\-.@ ()+,]+)*$");
  private static final Map<String, String> TUR = new HashMap<>();
  static {
    String[][] t = {
      {"html","text/html"},{"js","text/javascript"},{"mjs","text/javascript"},{"css","text/css"},
      {"json","application/json"},{"png","image/png"},{"jpg","image/jpeg"},{"jpeg","image/jpeg"},
      {"webp","image/webp"},{"gif","image/gif"},{"svg","image/svg+xml"},{"glb","model/gltf-binary"},
      {"gltf","model/gltf+json"},{"wasm","application/wasm"},{"mp3","audio/mpeg"},{"ogg","audio/ogg"},
      {"wav","audio/wav"},{"woff2","font/woff2"},{"txt","text/plain"},{"ico","image/x-icon"}
    };
    for (String[] x : t) TUR.put(x[0], x[1]);
  }

  // Denetim sıklığı: ilk denetim hemen, ardından en çok 30 dk'da bir.
  private long sonDenetim = 0;
  private boolean calisiyor = false;

  /** Ağdan güncel listeyi çek; yeniyse indir. Arka planda çalışır, hata olursa yalnız günlüğe yazar. */
  synchronized void denetle() {
    long simdi = System.currentTimeMillis();
    // The running flag and the 30-minute window are both checked under the object lock. sonDenetim
    // is set before the thread starts, so a failed check also waits the full window before it can
    // run again.
    if (calisiyor || simdi - sonDenetim < 30 * 60 * 1000L) return;
    sonDenetim = simdi;
    calisiyor = true;
    new Thread(() -> {
      try {
        indir();
      } catch (Exception e) {
        Log.w("BamCanli", "denetim: " + e.getMessage()); // çalışan sürüm olduğu gibi kalır
      } finally {
        synchronized (CanliGuncelleme.this) {
          calisiyor = false;
        }
      }
    }, "bam-canli").start();
  }

  private void indir() throws Exception {
    // The manifest is read with a 15000 ms read timeout and is expected as {surum, enAzKabuk,
    // dosyalar: {name: sha256}}. If enAzKabuk is missing, it defaults to KABUK and passes.
    JSONObject m = new JSONObject(new String(al(SUNUCU + "/api/canli", 15000), "UTF-8"));
    String surum = m.optString("surum");
    JSONObject liste = m.optJSONObject("dosyalar");
    if (surum.isEmpty() || liste == null) return;
    if (m.optInt("enAzKabuk", KABUK) > KABUK) return; // bu uygulamayla uyumsuz sürüm
    if (!surum.matches("[\\w.]+")) return; // sürüm adı dizin adı olacak; güvenli olsun

    JSONObject simdiki = okuAktif();
    // Yerel klasör başka/eski bir kurulumdan kalmışsa devredışı (aşağıda
    // silinir); ona karşı sürüm kıyaslaması yapılmaz.
    boolean ayniKurulum = simdiki != null && kurulum.equals(simdiki.optString("kurulum"));
    // Example: offered "13.20.4" against active "13.20.3" compares as 1, so the download goes on.
    // An equal or lower offer stops here.
    if (ayniKurulum && surumKarsilastir(surum, simdiki.optString("surum")) <= 0) return; // güncel veya eski

    // Artımlı indirme: dosya içeriği (sha) önceki sürümle aynıysa onu ağdan
    // çekme — eski konumdan yerel kopyala. 1 dosya değişse yalnız o iner.
    File eskiYer = ayniKurulum ? new File(kok, simdiki.optString("surum")) : null;
    JSONObject eskiDosyalar = ayniKurulum ? simdiki.optJSONObject("dosyalar") : null;

    File hedef = new File(kok, surum + ".yukleniyor");
    // Clears whatever an interrupted earlier attempt left under the same staging name, so stale
    // files cannot mix into this version.
    sil(hedef);

    JSONObject dosyalar = new JSONObject();
    int indirilen = 0;
    for (Iterator<String> it = liste.keys(); it.hasNext(); ) {
      String ad = it.next();
      String sha = liste.optString(ad);
      // An entry whose name or checksum fails these tests is skipped silently rather than failing
      // the run. A valid checksum is 64 lower-case hex digits.
      if (!YOL.matcher(ad).matches() || ad.contains("..") || !sha.matches("[0-9a-f]{64}")) continue;
      // Pakette aynı içerikle bulunan dosyalar indirilmez ve listeye alınmaz;
      // onlar paketten sunulur.
      if (sha.equals(paketOzeti(ad))) continue;
      File dosya = new File(hedef, ad);
      // Names may contain subdirectories, so the parent chain is created for each file.
      dosya.getParentFile().mkdirs();
      File eskiDosya = eskiYer != null ? new File(eskiYer, ad) : null;
      if (eskiDosya != null && eskiDosyalar != null
          && sha.equals(eskiDosyalar.optString(ad)) && eskiDosya.isFile()) {
        kopyala(new FileInputStream(eskiDosya), dosya); // değişmemiş → yerel (ağdan çekme yok)
      } else {
        StringBuilder u = new StringBuilder(SUNUCU).append("/canli");
        // Each segment is encoded separately so the '/' separators survive. URLEncoder turns
        // spaces into '+', which is rewritten as %20, so "my file.png" becomes "my%20file.png".
        for (String bol : ad.split("/"))
          u.append('/').append(URLEncoder.encode(bol, "UTF-8").replace("+", "%20"));
        // The first 12 hex digits of the checksum go into the query, so changed content gets a
        // different URL. The read timeout here is 120000 ms.
        byte[] govde = al(u.append("?s=").append(sha.substring(0, 12)).toString(), 120000);
        // A mismatch aborts the whole run, leaving aktif.json and the live directory untouched.
        // The staging leftovers are removed by a later attempt.
        if (!sha.equals(ozet(govde))) throw new Exception(ad + " bozuk indi"); // doğrula, sonra yaz
        try (OutputStream o = new FileOutputStream(dosya)) {
          o.write(govde);
        }
        indirilen++;
      }
      // Copied and downloaded files are both recorded. Package-identical files are not, so yanit
      // returns null for them and the package serves them.
      dosyalar.put(ad, sha);
    }
    // Creates the staging directory even when every entry was skipped, so the rename below has a
    // directory to move.
    hedef.mkdirs();

    File yer = new File(kok, surum);
    sil(yer);
    if (!hedef.renameTo(yer)) throw new Exception("taşınamadı");
    // Kayıt dosyası da yaz-sonra-taşı (çökme yarım kayıt bırakmasın).
    File gecici = new File(kok, "aktif.json.yaziliyor");
    try (OutputStream o = new FileOutputStream(gecici)) {
      o.write(new JSONObject().put("surum", surum).put("kurulum", kurulum).put("dosyalar", dosyalar)
          .toString().getBytes("UTF-8"));
    }
    if (!gecici.renameTo(new File(kok, "aktif.json"))) throw new Exception("kayıt yazılamadı");
    // Kalanlar yalnız üç şey: yeni sürüm, kayıt ve şu an kullanılan katman.
    // Gerisi — eski sürümler, yarım .yukleniyor artıkları, başka kurulumdan kalanlar — silinir.
    File[] hepsi = kok.listFiles();
    if (hepsi != null) {
      for (File f : hepsi) {
        // The directory katman points at is kept, because this object keeps serving from it until
        // it is constructed again.
        String ad = f.getName();
        if (ad.equals(surum) || ad.equals("aktif.json")
            || (katman != null && ad.equals(katman.getName()))) continue;
        sil(f);
      }
    }
    Log.i("BamCanli", "canlı sürüm " + surum + " hazır: " + dosyalar.length()
        + " farklı dosya, " + indirilen + " indirildi");
  }

  /** <files>/canli/aktif.json → {surum, kurulum, dosyalar} ya da yok/bozuksa null. */
  private JSONObject okuAktif() {
    try (InputStream g = new FileInputStream(new File(kok, "aktif.json"))) {
      // Any failure, including a missing or malformed file, yields null. Both the constructor and
      // indir treat null as no active version.
      return new JSONObject(new String(oku(g), "UTF-8"));
    } catch (Exception e) {
      return null;
    }
  }

  /** APK içindeki bir varlığın SHA-256 özeti (delta kararı için); yoksa null. */
  private String paketOzeti(String ad) {
    try (InputStream g = ctx.getAssets().open("public/" + ad)) {
      MessageDigest h = MessageDigest.getInstance("SHA-256");
      byte[] b = new byte[65536];
      for (int n; (n = g.read(b)) > 0; ) h.update(b, 0, n);
      return hex(h.digest());
    } catch (Exception e) {
      return null; // pakette yok → eşleşme olmaz, indirilir
    }
  }

  /**
   * okumaMilisaniye goes straight to setReadTimeout; the callers pass 15000 and 120000. Any
   * status other than 200 throws with the URL and code, and the connection is always
   * disconnected.
   */
  private static byte[] al(String adres, int okumaMilisaniye) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(adres).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(okumaMilisaniye);
    try {
      if (c.getResponseCode() != 200) throw new Exception(adres + " " + c.getResponseCode());
      try (InputStream g = c.getInputStream()) {
        return oku(g);
      }
    } finally {
      c.disconnect();
    }
  }

  private static byte[] oku(InputStream g) throws Exception {
    ByteArrayOutputStream bb = new ByteArrayOutputStream();
    byte[] b = new byte[65536];
    for (int n; (n = g.read(b)) > 0; ) bb.write(b, 0, n);
    return bb.toByteArray();
  }

  private static void kopyala(InputStream g, File hedef) throws Exception {
    try (InputStream i = g; OutputStream o = new FileOutputStream(hedef)) {
      byte[] b = new byte[65536];
      for (int n; (n = i.read(b)) > 0; ) o.write(b, 0, n);
    }
  }

  private static String ozet(byte[] v) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(v));
  }

  /**
   * Writes two lower-case hex digits per byte. A 32-byte SHA-256 digest therefore becomes the 64
   * characters that indir's checksum test expects.
   */
  private static String hex(byte[] v) {
    StringBuilder s = new StringBuilder();
    for (byte b : v) s.append(String.format("%02x", b));
    return s.toString();
  }

  /** "13.20.3" ile "13.20.4" gibi: a daha eskiyse -1, eşitse 0, a daha yeniyse 1. */
  private static int surumKarsilastir(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long p = i < x.length ? sayi(x[i]) : 0, q = i < y.length ? sayi(y[i]) : 0;
      if (p != q) return p < q ? -1 : 1;
    }
    return 0;
  }

  private static long sayi(String s) {
    try {
      return Long.parseLong(s);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Deletes depth-first, since File.delete fails on a non-empty directory. Failures are ignored,
   * and a missing path does nothing.
   */
  private static void sil(File f) {
    if (f.isDirectory()) {
      File[] c = f.listFiles();
      if (c != null) for (File x : c) sil(x);
    }
    f.delete();
  }
}
