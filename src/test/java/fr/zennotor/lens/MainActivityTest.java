package fr.zennotor.lens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import telephone.Telephone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Telephone.ImageCamera.class, Telephone.Jpeg.class})
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity a;

  private MainActivity lancer(Intent intent) {
    Telephone.installerCamera(app);
    shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
    a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    Telephone.allumerEcran(a);
    return a;
  }

  @SuppressWarnings("unchecked")
  private <T> T champ(String nom) throws Exception {
    Field f = MainActivity.class.getDeclaredField(nom);
    f.setAccessible(true);
    return (T) f.get(a);
  }

  private static <T extends View> List<T> vues(View v, Class<T> type, List<T> l) {
    if (type.isInstance(v)) l.add(type.cast(v));
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
      vues(((ViewGroup) v).getChildAt(i), type, l);
    return l;
  }

  private <T extends View> List<T> vues(Class<T> type) {
    return vues(a.getWindow().getDecorView(), type, new ArrayList<>());
  }

  private String statut() throws Exception { return this.<TextView>champ("statut").getText().toString(); }

  @Test public void demarrage() throws Exception {
    lancer(null);
    ImageView logo = vues(ImageView.class).get(0);
    assertEquals(0x7f040000, shadowOf(logo.getDrawable()).getCreatedFromResId());
    WebView moteur = vues(WebView.class).get(0);
    assertEquals("https://appassets.androidplatform.net/assets/moteur/index.html", shadowOf(moteur).getLastLoadedUrl());
    assertEquals("Chargement du moteur FunnyLens…", statut());
    Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse("funnyarcadelens://x?h=10.0.0.7&c=123456"));
    assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(lien, 0).activityInfo.name);
  }
}
