package tr.zalrebex.salon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before
  public void cihaz() {
    Cihaz.hazirla();
  }

  @Test
  public void baslangic() throws Exception {
    MainActivity a = Cihaz.baslat().get();
    assertNotNull(a.getBridge().getPlugin("BamYerel"));
    assertEquals("https://localhost", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
    assertEquals(100, a.getBridge().getWebView().getSettings().getTextZoom());
  }

  @Test
  public void tamEkran() {
    MainActivity a = Cihaz.baslat().get();
    WindowInsetsController c = a.getWindow().getInsetsController();
    gizli(c);
    // The bars are shown and the behaviour reset by hand, so that the focus gain on the next lines
    // must hide them again.
    c.show(WindowInsets.Type.systemBars());
    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
    a.onWindowFocusChanged(true);
    gizli(c);
  }

  private static void gizli(WindowInsetsController c) {
    // Zero when neither the status bar nor the navigation bar is requested visible.
    assertEquals(0, c.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
  }
}
