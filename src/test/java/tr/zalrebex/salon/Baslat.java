/*
 * The start: runs MainActivity with Robolectric as its Android host, then does what the page does,
 * a line at a time from the file that -Dsatirlar names. "/path" is the web view's request for
 * https://localhost/path (prints status, MIME type, the three Cross-Origin headers and the body);
 * "yeniden" waits for the running live-update check, then closes the app and starts it again; any
 * other line is a message posted to the bridge's androidBridge (prints the reply to the page).
 * -Ddisk names a folder that is first copied to the device storage's root. This is no test: the
 * test command leaves it out, and it asserts nothing.
 */
package tr.zalrebex.salon;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Baslat {
  @Test
  public void baslat() throws Exception {
    File kok = Cihaz.hazirla();
    if (System.getProperty("disk") != null) {
      Path disk = Paths.get(System.getProperty("disk"));
      try (Stream<Path> s = Files.walk(disk)) {
        for (Path p : (Iterable<Path>) s::iterator) {
          Path hedef = kok.toPath().resolve(disk.relativize(p).toString());
          if (Files.isDirectory(p)) Files.createDirectories(hedef);
          else Files.copy(p, hedef);
        }
      }
    }
    ActivityController<MainActivity> a = Cihaz.baslat();
    for (String satir : Files.readAllLines(Paths.get(System.getProperty("satirlar")))) {
      if (satir.isBlank()) continue;
      System.out.println("> " + satir);
      if (satir.equals("yeniden")) {
        canli();
        a.pause().stop().destroy();
        a = Cihaz.baslat();
      } else if (satir.startsWith("/")) {
        WebResourceResponse y = Cihaz.iste(a.get(), satir);
        if (y == null) { System.out.println("yanıt yok"); continue; }
        System.out.println(y.getStatusCode() + " " + y.getMimeType());
        for (String b : new String[] {"Opener", "Embedder", "Resource"}) {
          String ad = "Cross-Origin-" + b + "-Policy";
          System.out.println(ad + ": " + y.getResponseHeaders().get(ad));
        }
        System.out.println(new String(y.getData().readAllBytes(), StandardCharsets.UTF_8));
      } else {
        System.out.println(Cihaz.gonder(a.get(), satir));
      }
    }
    canli();
  }

  /** Waits for the running live-update check and prints what it logged. */
  private static void canli() throws InterruptedException {
    Cihaz.canliBekle();
    for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("BamCanli")) System.out.println("BamCanli: " + l.msg);
    ShadowLog.clear();
  }
}
