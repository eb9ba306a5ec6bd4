/*
 * Calls BamYerel's methods as the page does. yanit builds the bridge message with callbackId 1,
 * posts it through Cihaz.gonder and unwraps the object passed to the returned script call. Before
 * each call, device state is set through Robolectric shadows: activities that resolve an intent
 * (etkinlik), the all-files-access app op (izinYok), the leanback feature, and files on the
 * storage volume that Cihaz.hazirla returns.
 */
package tr.zalrebex.salon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** BamYerel's methods, called as the page calls them through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class YerelEklentiTest {
  private File disk;
  private MainActivity a;
  private ShadowPackageManager pm;

  @Before
  public void baslat() {
    disk = Cihaz.hazirla();
    // The activity must exist before pm, because the package manager is taken from it.
    a = Cihaz.baslat().get();
    pm = shadowOf(a.getPackageManager());
  }

  /** The reply's whole answer: {success, data} or {success, error}. */
  private JSONObject yanit(String yontem, String secenekler) throws Exception {
    // options is raw JSON spliced into the message text, so callers pass a complete object such as
    // "{}".
    String js = Cihaz.gonder(a, "{\"callbackId\":\"1\",\"pluginId\":\"BamYerel\",\"methodName\":\"" + yontem
        + "\",\"options\":" + secenekler + ",\"type\":\"message\"}");
    // Takes the text between the reply script's first '(' and last ')' as the result object; a
    // null reply, when no script was evaluated, throws here.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private JSONObject cagir(String yontem, String secenekler) throws Exception {
    // Only for calls expected to succeed: a failed reply has no data, and getJSONObject throws.
    return yanit(yontem, secenekler).getJSONObject("data");
  }

  private void izinYok() {
    // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE leaves the app without all-files access.
    shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
  }

  private void etkinlik(Intent niyet, String paket, String ad) {
    ResolveInfo r = new ResolveInfo();
    r.activityInfo = new ActivityInfo();
    r.activityInfo.packageName = paket;
    r.activityInfo.name = ad;
    // After this, queries and starts for an equal intent find this activity.
    pm.addResolveInfoForIntent(niyet, r);
  }

  @Test
  public void bilgi() throws Exception {
    Intent secici = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    // Only a framework stub and the media photo picker resolve the GET_CONTENT chooser, so
    // dosyaSecici is expected false.
    etkinlik(secici, "com.android.frameworkpackagestubs", "com.android.stubs.Secici");
    etkinlik(secici, "com.google.android.providers.media.module", "com.android.providers.media.photopicker.PhotoPickerActivity");
    JSONObject d = cagir("bilgi", "{}");
    assertFalse(d.getBoolean("dosyaSecici"));
    assertFalse(d.getBoolean("televizyon"));
    assertTrue(d.getBoolean("izin"));

    // Once documentsui's picker also resolves, dosyaSecici is expected true; the leanback feature
    // makes televizyon true, and izinYok makes izin false.
    etkinlik(secici, "com.android.documentsui", "com.android.documentsui.picker.PickActivity");
    pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    izinYok();
    d = cagir("bilgi", "{}");
    assertTrue(d.getBoolean("dosyaSecici"));
    assertTrue(d.getBoolean("televizyon"));
    assertFalse(d.getBoolean("izin"));
  }

  @Test
  public void usbTara() throws Exception {
    File uygulama = a.getExternalFilesDir(null);
    // VERI_YERLERI[1] holds both the main file and a backup, and [2] another candidate; the scan
    // is expected to choose [1] and its main file.
    Cihaz.yaz(new File(disk, YerelEklenti.VERI_YERLERI[1] + "/kutuphane.json"), "asil");
    Cihaz.yaz(new File(disk, YerelEklenti.VERI_YERLERI[1] + "/kutuphane-yedek.json"), "yedek");
    Cihaz.yaz(new File(disk, YerelEklenti.VERI_YERLERI[2] + "/kutuphane.json"), "sonraki");
    File oyun = Cihaz.yaz(new File(disk, "Oyunlar/oyun.bin"), "abc");
    // Hidden files and hidden folders are expected to be skipped.
    Cihaz.yaz(new File(disk, "Oyunlar/.gizli"), "x");
    Cihaz.yaz(new File(disk, "Oyunlar/.klasor/saklı.bin"), "x");
    // dorduncu.bin is expected in the list, and besinci.bin, one folder deeper, is not.
    Cihaz.yaz(new File(disk, "Oyunlar/1/2/3/4/dorduncu.bin"), "x");
    Cihaz.yaz(new File(disk, "Oyunlar/1/2/3/4/5/besinci.bin"), "x");
    // Files under the app's own external files folder are expected to be scanned too.
    Cihaz.yaz(new File(uygulama, "Oyunlar/kendi.bin"), "x");

    JSONObject d = cagir("usbTara", "{}").getJSONArray("diskler").getJSONObject(0);
    assertEquals(disk.getAbsolutePath(), d.getString("kok"));
    assertEquals(uygulama.getAbsolutePath(), d.getString("uygulamaKlasoru"));
    assertTrue(d.getBoolean("ic") && d.getBoolean("kokOkunur"));
    assertEquals(new File(disk, YerelEklenti.VERI_YERLERI[1]).getAbsolutePath(), d.getString("veri"));
    assertEquals("asil", d.getString("kutuphane"));
    JSONArray dosyalar = d.getJSONArray("dosyalar");
    Set<String> adlar = new HashSet<>();
    for (int i = 0; i < dosyalar.length(); i++) {
      JSONObject f = dosyalar.getJSONObject(i);
      adlar.add(f.getString("ad"));
      if (f.getString("ad").equals("oyun.bin")) {
        assertEquals(oyun.getAbsolutePath(), f.getString("yol"));
        // The byte length of "abc".
        assertEquals(3, f.getLong("boyut"));
      }
    }
    // Exactly these three: the hidden and too-deep files are left out.
    assertEquals(Set.of("oyun.bin", "dorduncu.bin", "kendi.bin"), adlar);

    // With the main file deleted, the backup kutuphane-yedek.json is expected instead.
    new File(disk, YerelEklenti.VERI_YERLERI[1] + "/kutuphane.json").delete();
    d = cagir("usbTara", "{}").getJSONArray("diskler").getJSONObject(0);
    assertEquals("yedek", d.getString("kutuphane"));
  }

  @Test
  public void izinIste() throws Exception {
    JSONObject d = cagir("izinIste", "{}");
    assertTrue(d.getBoolean("verildi"));
    // With access already granted, no settings screen is opened.
    assertNull(shadowOf(a).getNextStartedActivity());

    izinYok();
    // Without access and with no settings activity resolving, nothing can be opened.
    d = cagir("izinIste", "{}");
    assertFalse(d.getBoolean("verildi"));
    assertFalse(d.getBoolean("ekranAcildi"));

    Intent genel = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
    // Only the general all-files settings screen resolves, so that one is opened.
    etkinlik(genel, "com.android.settings", "com.android.settings.Genel");
    assertTrue(cagir("izinIste", "{}").getBoolean("ekranAcildi"));
    assertEquals(genel.getAction(), shadowOf(a).getNextStartedActivity().getAction());

    // Once the per-app screen with package: data also resolves, it is preferred over the general
    // one.
    Intent kendi = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:" + a.getPackageName()));
    etkinlik(kendi, "com.android.settings", "com.android.settings.Uygulama");
    assertTrue(cagir("izinIste", "{}").getBoolean("ekranAcildi"));
    Intent acilan = shadowOf(a).getNextStartedActivity();
    assertEquals(kendi.getAction(), acilan.getAction());
    assertEquals(kendi.getData(), acilan.getData());
  }

  @Test
  public void varMi() throws Exception {
    File f = Cihaz.yaz(new File(disk, "a.txt"), "x");
    assertTrue(cagir("varMi", "{\"yol\":\"" + f.getAbsolutePath() + "\"}").getBoolean("var"));
    // Expected false for a folder, here the volume root, and for an empty path.
    assertFalse(cagir("varMi", "{\"yol\":\"" + disk.getAbsolutePath() + "\"}").getBoolean("var"));
    assertFalse(cagir("varMi", "{\"yol\":\"\"}").getBoolean("var"));
  }

  @Test
  public void uygulamalar() throws Exception {
    String paket = "{\"paket\":\"com.ornek.oyun\"}";
    assertFalse(cagir("uygulamaVarMi", paket).getBoolean("var"));
    assertEquals("magaza", cagir("uygulamaAc", paket).getString("acilan"));
    assertEquals(Uri.parse("market://details?id=com.ornek.oyun"), shadowOf(a).getNextStartedActivity().getData());

    // With checkActivities on, starting an unresolved intent throws, so the https store page that
    // Chrome resolves is expected instead.
    shadowOf(a.getApplication()).checkActivities(true);
    Uri sayfa = Uri.parse("https://play.google.com/store/apps/details?id=com.ornek.oyun");
    etkinlik(new Intent(Intent.ACTION_VIEW, sayfa), "com.android.chrome", "com.android.chrome.Ana");
    assertEquals("magaza", cagir("uygulamaAc", paket).getString("acilan"));
    assertEquals(sayfa, shadowOf(a).getNextStartedActivity().getData());
    shadowOf(a.getApplication()).checkActivities(false);

    // With a launcher activity registered for the package, uygulamaVarMi is true and that activity
    // is started.
    etkinlik(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ornek.oyun"),
        "com.ornek.oyun", "com.ornek.oyun.Ana");
    assertTrue(cagir("uygulamaVarMi", paket).getBoolean("var"));
    assertEquals("uygulama", cagir("uygulamaAc", paket).getString("acilan"));
    assertEquals("com.ornek.oyun.Ana", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

    // On a leanback device, the leanback launcher activity is expected to be preferred.
    pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    etkinlik(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("com.ornek.oyun"),
        "com.ornek.oyun", "com.ornek.oyun.Tv");
    assertEquals("uygulama", cagir("uygulamaAc", paket).getString("acilan"));
    assertEquals("com.ornek.oyun.Tv", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

    // A ';' in the package name is rejected with success false and the message "geçersiz paket".
    JSONObject y = yanit("uygulamaAc", "{\"paket\":\"com.ornek;oyun\"}");
    assertFalse(y.getBoolean("success"));
    assertEquals("geçersiz paket", y.getJSONObject("error").getString("message"));
  }
}
