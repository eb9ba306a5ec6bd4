package tr.zalrebex.salon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
}
