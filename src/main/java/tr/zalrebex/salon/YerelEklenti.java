/*
 * Native plugin that the web page reaches through the Capacitor bridge under the name BamYerel.
 * bilgi reports device capabilities, and usbTara scans every mounted storage volume for a library
 * record and for files under Oyunlar folders. izinIste, varMi and the app methods let the page ask
 * for storage access, test a path, and look up or launch other apps. Every method answers by
 * resolving or rejecting its PluginCall. bilgi, usbTara and izinIste all use izinVar for the
 * permission state.
 */
package tr.zalrebex.salon;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Web arayüzüne cihaz bilgisi, disk taraması, dosya erişim izni ve başka
 * uygulamaları açma işlevlerini sunan yerel eklenti.
 */
@CapacitorPlugin(name = "BamYerel")
public class YerelEklenti extends Plugin {

  @PluginMethod
  public void bilgi(PluginCall call) {
    PackageManager pm = getContext().getPackageManager();
    // Kullanılabilir bir dosya seçici var mı: sistem yer tutucuları
    // (frameworkpackagestubs) ve fotoğraf seçicileri sayılmaz.
    Intent secici = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    boolean seciciVar = false;
    // One matching activity outside the excluded names is enough. With none, or only stubs and
    // photo pickers, dosyaSecici is false.
    for (ResolveInfo r : pm.queryIntentActivities(secici, 0)) {
      String ad = r.activityInfo.packageName + "/" + r.activityInfo.name;
      if (!ad.contains("frameworkpackagestubs") && !ad.toLowerCase().contains("photopicker")) {
        seciciVar = true;
      }
    }
    JSObject sonuc = new JSObject();
    sonuc.put("dosyaSecici", seciciVar);
    // Televizyon (leanback) cihazı mı.
    sonuc.put("televizyon", pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK));
    // Dosya erişim izni verilmiş mi.
    sonuc.put("izin", izinVar());
    call.resolve(sonuc);
  }

  /**
   * Searched in this order relative to each disk root; the first one holding a library file wins.
   */
  static final String[] VERI_YERLERI = {
    "BAM BAM BABAM Veri",
    "Download/BAM BAM BABAM Veri",
    "BAM BAM BABAM PROJE KLASÖRÜ/BAM BAM BABAM Veri",
    "Download/BAM BAM BABAM PROJE KLASÖRÜ/BAM BAM BABAM Veri",
    "Documents/BAM BAM BABAM Veri"
  };
  static final String OYUNLAR = "Oyunlar";
  /** Taramada toplanacak en çok dosya sayısı. */
  static final int EN_COK = 5000;
  static final String PROJE = "BAM BAM BABAM PROJE KLASÖRÜ";
  static final String VERI = "BAM BAM BABAM Veri";

  /**
   * Bağlı tüm depolamaları bulur; her disk için kütüphane kaydını (varsa) ve
   * oyun klasörlerindeki dosyaları döndürür.
   */
  @PluginMethod
  public void usbTara(PluginCall call) {
    StorageManager sm = getContext().getSystemService(StorageManager.class);

    JSArray diskler = new JSArray();
    // getExternalFilesDirs her bağlı depolamadaki uygulama klasörünü
    // (…/Android/data/<paket>/files) döndürür; diskin kökü bundan çıkarılır.
    for (File uygulama : getContext().getExternalFilesDirs(null)) {
      if (uygulama == null) continue;
      String yol = uygulama.getAbsolutePath();
      // The root is everything before "/Android/data/". For example,
      // "/storage/emulated/0/Android/data/<package>/files" gives "/storage/emulated/0".
      int n = yol.indexOf("/Android/data/");
      if (n < 0) continue; // kök çıkarılamıyorsa atla
      File kok = new File(yol.substring(0, n));

      boolean cikarilabilir = false;
      // If the check throws, the volume is reported as internal (ic true).
      try { cikarilabilir = Environment.isExternalStorageRemovable(uygulama); } catch (Exception ignored) {}

      JSObject d = new JSObject();
      StorageVolume v = sm.getStorageVolume(uygulama);
      // Falls back to the root directory's name when no StorageVolume is found.
      d.put("ad", v != null ? v.getDescription(getContext()) : kok.getName());
      d.put("ic", !cikarilabilir);
      d.put("kok", kok.getAbsolutePath());
      d.put("uygulamaKlasoru", uygulama.getAbsolutePath());

      // Disk kökü okunabiliyor mu (izin yoksa okunamaz).
      boolean kokOkunur = kok.list() != null;
      d.put("kokOkunur", kokOkunur);
      JSArray dosyalar = new JSArray();
      // A one-element array lets the recursive topla calls share one counter. It is reset for each
      // disk, so EN_COK covers that disk's two Oyunlar folders together.
      int[] adet = {0}; // toplanan dosya sayısı

      if (kokOkunur) {
        // Veri klasörünü bilinen yerlerde sırayla ara; kütüphane kaydı ya da
        // yedeği bulunan ilk yer alınır.
        for (String yer : VERI_YERLERI) {
          File veri = new File(kok, yer);
          File liste = new File(veri, "kutuphane.json");
          // kutuphane-yedek.json is read only when kutuphane.json is absent.
          if (!liste.isFile()) liste = new File(veri, "kutuphane-yedek.json");
          if (!liste.isFile()) continue;
          d.put("veri", veri.getAbsolutePath());
          // If reading fails, veri is still set but kutuphane is left out.
          try { d.put("kutuphane", new String(Files.readAllBytes(liste.toPath()), StandardCharsets.UTF_8)); } catch (Exception ignored) {}
          break; // ilk bulduğu
        }

        topla(new File(kok, OYUNLAR), 0, dosyalar, adet);
      }
      // Uygulamanın kendi klasörü izin olmadan da okunabilir.
      topla(new File(uygulama, OYUNLAR), 0, dosyalar, adet);

      d.put("dosyalar", dosyalar);
      diskler.put(d); // her disk — dosyası olsun olmasın — döner
    }

    JSObject sonuc = new JSObject();
    sonuc.put("diskler", diskler);
    sonuc.put("izin", izinVar());
    call.resolve(sonuc);
  }

  /** Bir klasörü özyinelemeli olarak dosyalarına toplar (gizli dosyaları atlar). */
  private void topla(File klasor, int derinlik, JSArray dosyalar, int[] adet) {
    File[] liste = klasor.listFiles();
    // A missing or unreadable folder gives null and returns at once. Depth starts at 0 for
    // Oyunlar, so Oyunlar and four nested levels are listed, and a folder reached at depth 5
    // returns unlisted.
    if (liste == null || derinlik > 4) return;
    for (File f : liste) {
      // The limit is checked before each entry. Once it is reached, every enclosing call also
      // returns at its next check, so at most EN_COK files are collected.
      if (adet[0] >= EN_COK) return;
      // Hidden names are skipped, including whole hidden directories.
      if (f.getName().startsWith(".")) continue;
      if (f.isDirectory()) {
        topla(f, derinlik + 1, dosyalar, adet);
      } else {
        JSObject o = new JSObject();
        o.put("yol", f.getAbsolutePath());
        o.put("ad", f.getName());
        o.put("boyut", f.length());
        dosyalar.put(o);
        adet[0]++;
      }
    }
  }

  /**
   * Dosya erişim izni var mı: Android 11+'ta tüm dosyalara erişim,
   * daha eskilerde READ_EXTERNAL_STORAGE.
   */
  private boolean izinVar() {
    // From Android 11 (R) on, only all-files access counts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Dosya erişim iznini iste: Android 11+'ta ayarlar ekranını açar,
   * daha eskilerde izin penceresini gösterir.
   */
  @PluginMethod
  public void izinIste(PluginCall call) {
    JSObject sonuc = new JSObject();
    // If access is already granted, the call answers at once without opening any screen.
    if (izinVar()) { sonuc.put("verildi", true); call.resolve(sonuc); return; }
    boolean acildi = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Önce uygulamaya özel ekran, olmazsa genel liste.
      Intent[] adaylar = {
        new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + getContext().getPackageName())),
        new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
      };
      // A candidate is started only if some activity resolves it. A start that throws moves on to
      // the next candidate.
      for (Intent n : adaylar) {
        if (n.resolveActivity(getContext().getPackageManager()) != null) {
          try { getActivity().startActivity(n); acildi = true; break; } catch (Exception ignored) {}
        }
      }
    } else {
      ActivityCompat.requestPermissions(getActivity(),
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
      acildi = true;
    }
    // verildi is false even when a screen was opened, since the choice is made later outside this
    // call. izin from bilgi or usbTara shows the outcome.
    sonuc.put("verildi", false);
    sonuc.put("ekranAcildi", acildi);
    call.resolve(sonuc);
  }

  /** Verilen yolda bir dosya var mı. */
  @PluginMethod
  public void varMi(PluginCall call) {
    String yol = call.getString("yol", "");
    JSObject sonuc = new JSObject();
    // An empty path answers false without touching the file system. Directories also count as
    // absent.
    sonuc.put("var", yol.length() > 0 && new File(yol).isFile());
    call.resolve(sonuc);
  }

  /** Verilen paket adıyla açılabilir bir uygulama kurulu mu. */
  @PluginMethod
  public void uygulamaVarMi(PluginCall call) {
    JSObject sonuc = new JSObject();
    // True only when acmaNiyeti returns an intent, so an installed app with no launch entry counts
    // as missing.
    sonuc.put("var", acmaNiyeti(call.getString("paket", "")) != null);
    call.resolve(sonuc);
  }

  /**
   * Uygulamayı açar; kurulu değilse mağaza sayfasını açar (Play uygulaması
   * yoksa tarayıcıda).
   */
  @PluginMethod
  public void uygulamaAc(PluginCall call) {
    String paket = call.getString("paket", "");
    // The name is checked before it is put into a URI. Only letters, digits, '_' and '.' reach the
    // store links.
    if (!paket.matches("[A-Za-z0-9_.]+")) { call.reject("geçersiz paket"); return; }
    JSObject sonuc = new JSObject();
    Intent ac = acmaNiyeti(paket);
    try {
      if (ac != null) {
        // FLAG_ACTIVITY_NEW_TASK starts the other app in its own task.
        getActivity().startActivity(ac.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        sonuc.put("acilan", "uygulama");
      } else {
        try {
          // The market: link is tried first. If no app handles it, the same page opens through the
          // https address.
          getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=" + paket)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
          getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=" + paket))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        sonuc.put("acilan", "magaza");
      }
      call.resolve(sonuc);
    } catch (Exception h) {
      // Any other failure to start an activity rejects the call with the exception's message.
      call.reject("açılamadı: " + h.getMessage());
    }
  }

  /** Paketin açılış niyeti; televizyonda önce leanback niyeti denenir. Yoksa null. */
  private Intent acmaNiyeti(String paket) {
    PackageManager pm = getContext().getPackageManager();
    Intent n = null;
    // On a leanback device, the TV launch intent is preferred. If there is none, or the device is
    // not leanback, the normal launch intent is returned, or null when that is missing too.
    if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
      n = pm.getLeanbackLaunchIntentForPackage(paket);
    return n != null ? n : pm.getLaunchIntentForPackage(paket);
  }
}
