/*
 * Stand-in for the live-update server, which can't be had here. On the JDK's own HTTP server it
 * publishes one version of the web files from a folder: GET /api/canli answers
 * {"surum": <the folder's name>, "dosyalar": {<relative path>: <SHA-256 hex>}} (with enAzKabuk when
 * one is given), computed from the folder when it starts; GET /canli/<path> answers that file's
 * bytes as they are on disk at the time, 404 when it has none.
 * Start: java stubs/GuncellemeSunucusu.java <port> <folder> [enAzKabuk]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class GuncellemeSunucusu {
  private GuncellemeSunucusu() {}

  public static void main(String[] a) throws Exception {
    baslat(Integer.parseInt(a[0]), Paths.get(a[1]), a.length > 2 ? Integer.valueOf(a[2]) : null);
    System.out.println("güncelleme sunucusu: http://127.0.0.1:" + a[0] + " yayında: " + a[1]);
  }

  public static HttpServer baslat(int port, Path klasor, Integer enAzKabuk) throws Exception {
    Path kok = klasor.toAbsolutePath().normalize();
    List<Path> dosyalar;
    try (Stream<Path> s = Files.walk(kok)) {
      dosyalar = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    StringBuilder liste = new StringBuilder();
    for (Path p : dosyalar) {
      String ad = kok.relativize(p).toString().replace('\\', '/');
      String sha = hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p)));
      liste.append(liste.length() > 0 ? "," : "").append(metin(ad)).append(':').append(metin(sha));
    }
    byte[] manifest = ("{\"surum\":" + metin(kok.getFileName().toString())
        + (enAzKabuk != null ? ",\"enAzKabuk\":" + enAzKabuk : "") + ",\"dosyalar\":{" + liste + "}}")
        .getBytes(StandardCharsets.UTF_8);
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/api/canli", h -> yanitla(h, 200, manifest));
    s.createContext("/canli/", h -> {
      Path p = kok.resolve(h.getRequestURI().getPath().substring("/canli/".length())).normalize();
      if (p.startsWith(kok) && Files.isRegularFile(p)) yanitla(h, 200, Files.readAllBytes(p));
      else yanitla(h, 404, new byte[0]);
    });
    s.start();
    return s;
  }

  private static void yanitla(HttpExchange h, int kod, byte[] govde) throws java.io.IOException {
    h.sendResponseHeaders(kod, govde.length > 0 ? govde.length : -1);
    try (OutputStream o = h.getResponseBody()) {
      o.write(govde);
    }
  }

  private static String metin(String s) {
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  private static String hex(byte[] v) {
    StringBuilder s = new StringBuilder();
    for (byte b : v) s.append(String.format("%02x", b));
    return s.toString();
  }
}
