/*
 * Runs the real MainActivity under Robolectric on the simulated camera and prints, at each step,
 * the status text and the last script sent to the engine's WebView, without asserting anything.
 * System properties drive it: lien opens the activity through an ACTION_VIEW intent, scan presses
 * the QR button, and images feeds each listed file as a camera frame in order. The camera is
 * installed before the activity is built, and the screen is switched on only after permission has
 * been granted.
 */
package fr.zennotor.lens;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import telephone.Telephone;

/**
 * Le démarrage : la vraie MainActivity sous Robolectric, avec la caméra du téléphone (stubs/telephone).
 * mvn -B test -Dtest=Demarrage [-Dlien=funnyarcadelens://…] [-Dscan=true] [-Dimages=a.png,b.jpg]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Telephone.ImageCamera.class, Telephone.Jpeg.class})
public class Demarrage {
  @Test public void demarrer() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Telephone.installerCamera(app);
    String lien = System.getProperty("lien", "");
    // An empty or absent lien gives a null intent, so the activity starts as if launched from the
    // home screen.
    Intent intent = lien.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
    MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // The permission is granted first so the activity's own check passes, and then the result
    // callback is called by hand with request code 7, the code the activity asks with, because
    // Robolectric shows no dialog.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    Telephone.allumerEcran(a);
    montrer(a, "démarrage");
    if (Boolean.getBoolean("scan")) {
      // Every button whose text is exactly "📷 QR" is clicked; if none matches, nothing happens and
      // only the output shows it.
      for (Button b : Telephone.vues(a, Button.class)) if ("📷 QR".contentEquals(b.getText())) b.performClick();
      Telephone.attendre(a);
      montrer(a, "📷 QR");
    }
    // Splitting an empty property gives one empty string, which the next line skips, so no images
    // means no frames.
    for (String image : System.getProperty("images", "").split(",")) {
      if (image.isEmpty()) continue;
      // Spaces the frames in real time, because how the activity treats a frame depends on how
      // long ago the previous one arrived.
      Thread.sleep(400);
      Telephone.image(a, ImageIO.read(new File(image)));
      montrer(a, image);
    }
  }

  private static void montrer(MainActivity a, String etape) throws Exception {
    // Reads the private statut field by reflection. getLastEvaluatedJavascript gives null until
    // the activity has evaluated a script.
    TextView statut = (TextView) Telephone.champ(a, "statut");
    System.out.println("[" + etape + "] " + statut.getText()
        + "\n  moteur : " + shadowOf(Telephone.vues(a, WebView.class).get(0)).getLastEvaluatedJavascript());
  }
}
