package fr.zennotor.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.util.Base64;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import telephone.Telephone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Telephone.ImageCamera.class, Telephone.Jpeg.class})
public class MainActivityTest {
  private static final String VERT = "{\"etat\":{\"feu\":\"vert\",\"messages\":[\"Joue\"]}}";
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("funnylens", Context.MODE_PRIVATE);
  private ActivityController<MainActivity> controleur;
  private MainActivity a;
  private HttpServer borne;
  private final BlockingQueue<String[]> recus = new LinkedBlockingQueue<>();
  private volatile int reponse = 204;

  @Before public void telephone() {
    Telephone.installerCamera(app);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
  }

  @After public void fermer() {
    if (borne != null) borne.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  private void lancer(Intent intent) {
    controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
    a = controleur.get();
    Telephone.allumerEcran(a);
  }

  private static Intent lien(String hote, String code) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("funnyarcadelens://x?h=" + hote + "&c=" + code));
  }

  @SuppressWarnings("unchecked")
  private <T> T champ(String nom) throws Exception { return (T) Telephone.champ(a, nom); }

  private String statut() throws Exception { return this.<TextView>champ("statut").getText().toString(); }

  private Button bouton(String texte) {
    for (Button b : Telephone.vues(a, Button.class)) if (texte.contentEquals(b.getText())) return b;
    throw new AssertionError("pas de bouton " + texte);
  }

  private void clic(String texte) {
    bouton(texte).performClick();
    Telephone.attendre(a);
  }

  private void saisir(String adresse, String code) {
    Telephone.vues(a, EditText.class).get(0).setText(adresse);
    Telephone.vues(a, EditText.class).get(1).setText(code);
    clic("OK");
  }

  private WebView web() { return Telephone.vues(a, WebView.class).get(0); }

  private String script() { return shadowOf(web()).getLastEvaluatedJavascript(); }

  /** Un appel de la page du moteur, comme le ferait son script. */
  private void moteur(String methode, Object... args) throws Exception {
    Object pont = shadowOf(web()).getJavascriptInterface("Lens");
    for (Method m : pont.getClass().getDeclaredMethods())
      if (m.getName().equals(methode)) { m.setAccessible(true); m.invoke(pont, args); }
    Telephone.attendre(a);
  }

  private Float zoomDemande() throws Exception {
    return this.<CaptureRequest.Builder>champ("requete").get(CaptureRequest.CONTROL_ZOOM_RATIO);
  }

  private void image(BufferedImage img) throws Exception { Telephone.image(a, img); }

  private static BufferedImage uni(int rgb) {
    BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
    return img;
  }

  private static BufferedImage qr(String texte) throws Exception {
    BitMatrix m = new QRCodeWriter().encode(texte, BarcodeFormat.QR_CODE, 600, 600);
    BufferedImage img = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 720; y++)
      for (int x = 0; x < 1280; x++) img.setRGB(x, y, y < 600 && x >= 340 && x < 940 && m.get(x - 340, y) ? 0 : 0xFFFFFF);
    return img;
  }

  private WebResourceResponse intercepter(String url) {
    WebResourceRequest req = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), req);
  }

  /** La borne sur 127.0.0.1, jointe par l'appli à travers son proxy HTTP. */
  private void demarrerBorne() throws Exception {
    borne = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    borne.createContext("/", e -> {
      recus.add(new String[]{e.getRequestURI().toString(), e.getRequestHeaders().getFirst("Content-Type"),
          e.getRequestHeaders().getFirst("X-FunnyLens-Code"),
          new String(e.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)});
      e.sendResponseHeaders(reponse, -1);
      e.close();
    });
    borne.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + borne.getAddress().getPort());
  }

  private String[] recu() throws Exception { return recus.poll(10, TimeUnit.SECONDS); }

  /** Attend que le fil réseau de l'appli ait fini ses envois. */
  private void attendreReseau() throws Exception {
    this.<ExecutorService>champ("reseau").submit(() -> { }).get();
    Telephone.attendre(a);
  }

  // --- ce que fait l'appli ---

  @Test public void demarrage() throws Exception {
    lancer(null);
    ImageView logo = Telephone.vues(a, ImageView.class).get(0);
    assertEquals(0x7f040000, shadowOf(logo.getDrawable()).getCreatedFromResId());
    assertEquals("https://appassets.androidplatform.net/assets/moteur/index.html", shadowOf(web()).getLastLoadedUrl());
    assertEquals("Chargement du moteur FunnyLens…", statut());
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(lien("10.0.0.7", "123456"), 0).activityInfo.name);
  }

  @Test public void connexionALaMain() throws Exception {
    lancer(null);
    saisir("192.168.1.20:9000", " 123456 ");
    assertEquals("Connexion à FunnyArcade (192.168.1.20:9000)…", statut());
    assertEquals("192.168.1.20:9000", prefs.getString("adresse", null));
    assertEquals("123456", prefs.getString("code", null));
    View haut = (View) Telephone.vues(a, EditText.class).get(0).getParent();
    assertEquals(View.GONE, haut.getVisibility());
    assertNotNull(champ("camera"));
    Telephone.vues(a, TextureView.class).get(0).performLongClick();
    assertEquals(View.VISIBLE, haut.getVisibility());
  }

  @Test public void liens() throws Exception {
    lancer(lien("10.0.0.7:8080", "123456"));
    assertEquals("Connexion à FunnyArcade (10.0.0.7:8080)…", statut());
    controleur.newIntent(lien("10.0.0.8:9000", "654321"));
    assertEquals("Connexion à FunnyArcade (10.0.0.8:9000)…", statut());
    controleur.pause().stop().destroy();
    lancer(null);
    assertEquals("Connexion à FunnyArcade (10.0.0.8:9000)…", statut());
    assertEquals("654321", champ("code"));
  }

  @Test public void qrDeLaBorne() throws Exception {
    lancer(lien("10.0.0.7:8080", "123456"));
    clic("📷 QR");
    assertNull(champ("adresse"));
    assertEquals(1f, zoomDemande(), 0);
    assertEquals("📷 Vise le QR ② affiché par FunnyArcade (My Board › FunnyLens).", statut());
    clic("📷 QR");
    assertFalse(champ("scan"));
    clic("📷 QR");
    image(qr("funnyarcadelens://x?h=10.0.0.9:8088&c=246810"));
    assertEquals("Connexion à FunnyArcade (10.0.0.9:8088)…", statut());
    assertEquals("246810", champ("code"));
    assertEquals(2f, zoomDemande(), 0);
  }

  @Test public void camera() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    lancer(null);
    assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
    a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
    Telephone.attendre(a);
    assertEquals("FunnyLens a besoin de la caméra : autorisez-la dans les réglages du téléphone.", statut());
    assertNull(champ("camera"));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    Telephone.allumerEcran(a);
    assertNotNull(champ("session"));
    assertEquals(new Size(1920, 1080), champ("taille"));
    assertEquals(90, (int) champ("orientationCapteur"));
    assertEquals(8f, champ("zoomMaxCam"), 0);
    assertEquals(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON,
        (int) this.<CaptureRequest.Builder>champ("requete").get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
    CameraCharacteristics avant = ShadowCameraCharacteristics.newCameraCharacteristics();
    Shadow.<ShadowCameraCharacteristics>extract(avant).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    shadowOf(cameras).removeCamera("0");
    shadowOf(cameras).addCamera("1", avant);
    controleur.pause().resume();
    assertEquals("Pas de caméra arrière sur ce téléphone.", statut());
  }

  @Test public void format() throws Exception {
    lancer(lien("10.0.0.7:8080", "123456"));
    clic("FHD");
    assertEquals(3840, prefs.getInt("format", 0));
    assertEquals(new Size(3840, 2160), champ("taille"));
    assertNotNull(champ("session"));
    clic("4K");
    assertEquals(new Size(1280, 960), champ("taille"));
    clic("HD");
    assertEquals(1920, prefs.getInt("format", 0));
  }

  @Test public void rotation() throws Exception {
    lancer(null);
    moteur("pret");
    assertEquals("lens.raz(1)", script());
    clic("↻");
    assertEquals(90, prefs.getInt("rotation", 0));
    assertEquals("lens.raz(2)", script());
    TextureView apercu = Telephone.vues(a, TextureView.class).get(0);
    int zh = ((View) apercu.getParent()).getHeight();   // zone large : l'aperçu en prend la hauteur
    assertEquals(90f, apercu.getRotation(), 0);
    assertEquals(zh, apercu.getLayoutParams().width);
    assertEquals(Math.round(zh * 1920 / 1080.0), apercu.getLayoutParams().height);
  }

  @Test public void voileDeNuit() throws Exception {
    lancer(null);
    clic("🌙");
    View voile = champ("voile");
    assertEquals(View.VISIBLE, voile.getVisibility());
    assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0);
    voile.performClick();
    assertEquals(View.GONE, voile.getVisibility());
    assertTrue(a.getWindow().getAttributes().screenBrightness < 0);
  }

  @Test public void curseurDeZoom() throws Exception {
    lancer(null);
    SeekBar curseur = Telephone.vues(a, SeekBar.class).get(0);
    assertEquals(10, curseur.getProgress());
    curseur.setProgress(15);
    assertEquals("Zoom ×2.5  ", this.<TextView>champ("texteZoom").getText().toString());
    assertEquals(2.5f, zoomDemande(), 0);
    shadowOf(curseur).getOnSeekBarChangeListener().onStopTrackingTouch(curseur);
    assertEquals(2.5f, prefs.getFloat("zoom", 0), 0);
    clic("📷 QR");
    assertEquals(1f, zoomDemande(), 0);
  }

  @Test public void imagesAuMoteur() throws Exception {
    lancer(null);
    moteur("pret");
    image(uni(0x808080));
    assertTrue(script().startsWith("lens.image(1,"));
    BufferedImage photo = ImageIO.read(new ByteArrayInputStream(champ("photo")));
    assertEquals(1920, photo.getWidth());
    Thread.sleep(150);
    image(uni(0x808080));
    assertTrue(script().startsWith("lens.image(1,"));
    moteur("libre");
    image(uni(0x808080));
    assertTrue(script().startsWith("lens.image(2,"));
  }

  @Test public void moteur() throws Exception {
    lancer(null);
    WebResourceResponse page = intercepter("https://appassets.androidplatform.net/assets/moteur/index.html");
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Lens.pret()"));
    moteur("pret");
    assertTrue(statut().startsWith("Moteur FunnyLens prêt"));
    moteur("erreur", "photo illisible");
    assertEquals("FunnyLens : photo illisible", statut());
    moteur("resultat", "pas du JSON");
    assertEquals("FunnyLens : réponse illisible du moteur.", statut());
  }

  @Test public void resultats() throws Exception {
    demarrerBorne();
    lancer(lien("10.1.2.3:8080", "123456"));
    String r = "{\"etat\":{\"feu\":\"vert\",\"messages\":[\"Joue\"],\"fleches\":[\"T20\",\"5\"]},"
        + "\"sorties\":[{\"type\":\"flechette\",\"id\":4,\"x\":0.5,\"y\":0.25}],\"erreurs\":[\"Oups\\nligne 2\"]}";
    moteur("resultat", r);
    assertEquals("lens.zoom(4,0.5,0.25,0.2)", script());
    assertEquals("Joue\n🎯 T20 · 5\n⚠ Oups\n📡 Borne 10.1.2.3:8080 : en attente de réponse…", statut());
    String[] post = recu();
    assertEquals("http://10.1.2.3:8080/pont/lens/resultat application/json 123456", post[0] + " " + post[1] + " " + post[2]);
    assertTrue(post[3].contains("\"feu\":\"vert\"") && post[3].contains("\"id\":4"));
    attendreReseau();
    moteur("resultat", VERT);
    assertEquals("Joue\n📡 Borne 10.1.2.3:8080 ✓", statut());
  }

  @Test public void vignettes() throws Exception {
    demarrerBorne();
    lancer(lien("10.1.2.3:8080", "123456"));
    moteur("resultat", "{\"etat\":{\"feu\":\"vert\"},\"sorties\":[{\"type\":\"flechette\",\"id\":4,\"x\":0.5,\"y\":0.25}]}");
    recu();
    moteur("zoom", 4, Base64.encodeToString(new byte[]{(byte) 0xFF, (byte) 0xD8, 1}, Base64.DEFAULT));
    String[] post = recu();
    assertEquals("http://10.1.2.3:8080/pont/lens/zoom?x=0.5&y=0.25 image/jpeg 123456", post[0] + " " + post[1] + " " + post[2]);
    assertEquals("\u00FF\u00D8\u0001", post[3]);
  }

  @Test public void reponsesDeLaBorne() throws Exception {
    demarrerBorne();
    lancer(lien("10.1.2.3:8080", "123456"));
    reponse = 500;
    moteur("resultat", VERT);
    attendreReseau();
    assertEquals("La borne répond 500 : FunnyLens est-il choisi dans My Board ?", statut());
    reponse = 401;
    moteur("resultat", VERT);
    attendreReseau();
    assertEquals("La borne refuse le code : rescanne le QR ② de FunnyArcade (📷 QR).", statut());
    borne.stop(0);
    moteur("resultat", VERT);
    attendreReseau();
    assertTrue(statut().startsWith("Joue"));   // moins de 5 s après le dernier échec : rien de plus
    lancer(lien("10.1.2.3:8080", "123456"));
    moteur("resultat", VERT);
    attendreReseau();
    assertEquals("Borne injoignable (10.1.2.3:8080) : même Wi-Fi ? FunnyArcade lancé ?", statut());
  }

  @Test public void cycleDeVie() throws Exception {
    lancer(null);
    controleur.pause();
    assertNull(champ("camera"));
    controleur.resume();
    Telephone.attendre(a);
    assertNotNull(champ("camera"));
    WebView web = web();
    ExecutorService reseau = champ("reseau");
    controleur.pause().stop().destroy();
    assertTrue(reseau.isShutdown());
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  // --- les règles ---

  @Test public void adresseEtCode() throws Exception {
    lancer(null);
    saisir("8.8.8.8:8080", "123456");
    assertEquals("Adresse refusée : seulement la borne / le PC du réseau local (192.168.x.x…).", statut());
    saisir("10.0.0.7:8080@exemple.fr", "123456");
    assertEquals("Adresse refusée : seulement la borne / le PC du réseau local (192.168.x.x…).", statut());
    saisir("10.0.0.7", "12345");
    assertEquals("Le code fait 6 chiffres (affiché dans FunnyArcade, My Board › FunnyLens).", statut());
    saisir("10.0.0.7", "123456");
    assertEquals("Connexion à FunnyArcade (10.0.0.7:8080)…", statut());
  }

  @Test public void formesDuQr() throws Exception {
    lancer(null);
    clic("📷 QR");
    image(qr("https://exemple.fr/?c=123456"));
    assertEquals("Ce n'est pas le bon QR : vise le QR ② de FunnyArcade.", statut());
    Thread.sleep(350);
    image(qr("funnydartslens://x?h=10.0.0.8:9000&c=222222"));
    assertEquals("Connexion à FunnyArcade (10.0.0.8:9000)…", statut());
    clic("📷 QR");
    Thread.sleep(350);
    image(qr("http://10.0.0.9:8090/lens?c=333333"));
    assertEquals("Connexion à FunnyArcade (10.0.0.9:8090)…", statut());
  }

  @Test public void vertTenu() throws Exception {
    lancer(null);
    moteur("pret");
    moteur("resultat", VERT);
    TextView statut = champ("statut");
    assertEquals(0xFF1E8E3E, ((GradientDrawable) statut.getBackground()).getColor().getDefaultColor());
    assertTrue(champ("afVerrouille"));
    String orange = "{\"etat\":{\"feu\":\"orange\",\"messages\":[\"Bouge\"]}}";
    moteur("resultat", orange);
    assertTrue(statut().startsWith("Joue"));
    assertTrue(champ("afVerrouille"));
    Thread.sleep(2600);
    moteur("resultat", orange);
    assertTrue(statut().startsWith("Bouge"));
    assertEquals(0xFFB86E00, ((GradientDrawable) statut.getBackground()).getColor().getDefaultColor());
    assertFalse(champ("afVerrouille"));
  }

  @Test public void envoiParesseux() throws Exception {
    prefs.edit().putInt("format", 1280).commit();
    lancer(null);
    moteur("pret");
    BufferedImage calme = uni(0x808080), autre = uni(0x202020);
    image(calme);
    moteur("resultat", VERT);
    Thread.sleep(250);
    image(calme);                                        // rien n'a bougé : pas de photo
    Thread.sleep(250);
    image(autre);                                        // ça bouge : on attend le calme
    assertTrue(script().startsWith("lens.image(1,"));
    Thread.sleep(350);
    image(autre);                                        // calme après le mouvement : photo
    assertTrue(script().startsWith("lens.image(2,"));
    moteur("libre");
    Thread.sleep(270);
    image(autre);                                        // rafale
    assertTrue(script().startsWith("lens.image(3,"));
    moteur("libre");
    Thread.sleep(1000);
    image(autre);                                        // rafale finie, rien ne bouge
    assertTrue(script().startsWith("lens.image(3,"));
    Thread.sleep(1100);
    image(autre);                                        // VIE_MS sans photo : une photo tout de même
    assertTrue(script().startsWith("lens.image(4,"));
  }

  @Test public void formatAbsentDuCapteur() throws Exception {
    prefs.edit().putInt("format", 1000).commit();
    lancer(null);
    clic("HD");
    assertEquals(1920, prefs.getInt("format", 0));
  }

  @Test @Config(qualifiers = "w360dp-h1000dp") public void apercuDansUneZoneHaute() throws Exception {
    lancer(null);
    TextureView apercu = Telephone.vues(a, TextureView.class).get(0);
    int zw = ((View) apercu.getParent()).getWidth();
    assertEquals(zw, apercu.getLayoutParams().width);
    assertEquals(Math.round(zw * 1920 / 1080.0), apercu.getLayoutParams().height);
  }

  @Test @Config(qualifiers = "de") public void mentionEnAllemand() throws Exception {
    lancer(null);
    boolean vue = false;
    for (TextView t : Telephone.vues(a, TextView.class)) vue |= "Nur zur Verwendung mit FunnyArcade".contentEquals(t.getText());
    assertTrue(vue);
  }

  @Test public void cheminsDuChargeur() throws Exception {
    lancer(null);
    assertEquals(404, intercepter("https://appassets.androidplatform.net/lens/1").getStatusCode());
    moteur("pret");
    image(uni(0x808080));
    WebResourceResponse photo = intercepter("https://appassets.androidplatform.net/lens/1");
    assertEquals("image/jpeg", photo.getMimeType());
    assertEquals(this.<byte[]>champ("photo").length, photo.getData().readAllBytes().length);
    assertEquals(404, intercepter("https://appassets.androidplatform.net/assets/absent.js").getStatusCode());
    assertEquals(404, intercepter("https://exemple.fr/assets/moteur/index.html").getStatusCode());
  }
}
