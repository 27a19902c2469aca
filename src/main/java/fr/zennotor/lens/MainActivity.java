package fr.zennotor.lens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FunnyLens Arcade : le smartphone sert de caméra pour FunnyArcade.
 *
 * Le moteur vision (JavaScript) tourne dans une WebView invisible de ce
 * téléphone ; ses pages sont servies en local par un WebViewAssetLoader et le
 * JPEG courant reste en mémoire. Les résultats du moteur et les vignettes
 * zoomées des fléchettes partent en HTTP vers la borne du réseau local
 * (/pont/lens/*), avec le code du QR ② en en-tête.
 */
public class MainActivity extends Activity {

  // --- réglages ---
  private static final float ZOOM_MAX = 3f;  // plafond du bouton, quelle que soit la machine
  private static final int VL = 160, VH = 90;       // taille de la vignette de mouvement (grayscale)
  // envoi paresseux : au vert, pas de photo tant que la vignette de mouvement
  // n'a pas bougé puis ne s'est pas stabilisée ; une rafale suit le mouvement.
  private static final long INTERVALLE_MS = 120, VIGNETTE_MS = 200;
  private static final long RAFALE_DUREE_MS = 1200, RAFALE_MS = 250, VIE_MS = 2000;
  private static final long STABLE_MS = 300;        // calme requis après un mouvement avant la photo
  private static final long TENUE_MS = 2500;        // durée pendant laquelle le vert tient (et l'AF reste figé) après le dernier vert du moteur
  private volatile long rafaleJusqua = 0, mouvementPhoto = 0;
  private int[] vignettePrec = null;

  private SharedPreferences prefs;
  /** feu brut du dernier résultat du moteur */
  private volatile String dernierFeu = "rouge";
  /** dernier instant où la vignette a bougé */
  private volatile long dernierMouvement = 0;
  private volatile long derniereVignette = 0;
  private volatile boolean mouvement = false;

  private int rotation = 0;               // rotation de l'aperçu choisie par le joueur (↻)
  /** orientation du capteur (SENSOR_ORIENTATION), en degrés */
  private int orientationCapteur = 90;
  private int largeurVoulue = 1920;       // largeur de flux voulue (HD / FHD / 4K)
  private int[] formats = {1280, 1920, 3840};

  // --- moteur vision embarqué (servi par WebViewAssetLoader) ---
  private WebView moteur;
  private volatile boolean moteurPret = false;
  /** l'image déjà encodée pour le moteur, servie sous /lens/ */
  private volatile byte[] photo = null;
  private volatile int nPhoto = 0;                 // compteur transmis au moteur
  private final long debut = System.currentTimeMillis();
  private boolean ois = false;                            // stabilisation optique du module
  /** dernier instant où le moteur a donné le feu vert */
  private volatile long dernierVertMoteur = 0;
  /** feu affiché : le vert tient TENUE_MS après le dernier vert du moteur */
  private volatile String feuMontre = "rouge";
  private volatile boolean afVerrouille = false;          // focale figée pendant le jeu
  /** les pointes en attente de leur vignette zoomée : id de sortie → {x, y} */
  private final Map<Integer, double[]> pointes = new ConcurrentHashMap<>();
  // --- réseau hors du fil principal (Android interdit le HTTP sur le fil UI) ---
  private final ExecutorService reseau = Executors.newSingleThreadExecutor();
  /** -1 = jamais envoyé : un premier envoi à 0 force quand même. */
  private int sensMoteur = -1;
  // --- réseau : messages d'erreur espacés ---
  private volatile long dernierEchec = 0;
  private volatile long dernierOkBorne = 0;   // dernier envoi accepté par FunnyArcade (HTTP < 400)
  // --- écran ---
  private TextureView apercu;
  private LinearLayout haut, bas;
  private FrameLayout zoneVideo;
  private EditText champAdresse, champCode;
  private Button boutonFormat;
  private View voile;   // écran noir, luminosité au minimum
  private TextView statut, texteZoom;

  // --- caméra (API 2) ---
  private CameraDevice camera;
  private CameraCaptureSession session;
  private CaptureRequest.Builder requete;
  private ImageReader lecteur;
  private Size taille;
  private HandlerThread fil;
  private Handler gestion;
  private volatile long dernierEnvoi = 0, dernierScan = 0;

  // --- etat ---
  private float zoom = 2f;                                  // 1..3
  private float zoomMaxCam = 1f;             // plafond matériel réel de CE téléphone (cf. ouvrir)
  private volatile String adresse, code;                    // "hôte:port" de la borne, réseau local seulement (cf. adressePrivee)
  private volatile boolean scan = false;                    // le viseur est ouvert, le téléphone cherche le QR
  private final AtomicBoolean envoiEnCours = new AtomicBoolean(false); // une photo à la fois au moteur

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    prefs = getSharedPreferences("funnylens", MODE_PRIVATE);
    zoom = prefs.getFloat("zoom", 2f);
    rotation = prefs.getInt("rotation", 0);
    largeurVoulue = prefs.getInt("format", 1920);

    FrameLayout rootFrame = new FrameLayout(this);
    LinearLayout racineLayout = new LinearLayout(this);
    racineLayout.setOrientation(LinearLayout.VERTICAL);
    racineLayout.setBackgroundColor(0xFF0D1117);
    rootFrame.addView(racineLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // bandeau : logo + nom du jeu + boutons
    LinearLayout bandeau = new LinearLayout(this);
    bandeau.setGravity(Gravity.CENTER_VERTICAL);
    bandeau.setPadding(dp(12), dp(10), dp(8), dp(10));
    bandeau.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{0xFF1B2A4A, 0xFF3A1D5C}));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo);
    bandeau.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
    LinearLayout titres = new LinearLayout(this);
    titres.setOrientation(LinearLayout.VERTICAL);
    titres.setPadding(dp(10), 0, dp(4), 0);
    TextView nom = new TextView(this);
    nom.setText("FunnyLens Arcade");
    nom.setTextColor(0xFFFFFFFF);
    nom.setTextSize(22f);
    nom.setTypeface(Typeface.DEFAULT_BOLD);
    TextView mention = new TextView(this);
    mention.setText(mention());
    mention.setTextColor(0xFFFFD33D);
    mention.setTextSize(12f);
    titres.addView(nom);
    titres.addView(mention);
    bandeau.addView(titres, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    boutonFormat = bouton("");
    boutonFormat.setOnClickListener(v -> formatSuivant());
    majBoutonFormat();
    Button bRot = bouton("↻");
    bRot.setOnClickListener(v -> {
      // 0 → 90 → 180 → 270 → 0.
      rotation = (rotation + 90) % 360;
      prefs.edit().putInt("rotation", rotation).apply();
      ajusterApercu();
      appliquerSens();   // le moteur reprend le nouveau sens de l'image
    });
    Button bNuit = bouton("🌙");
    bNuit.setOnClickListener(v -> voile(true));
    bandeau.addView(boutonFormat);
    bandeau.addView(bRot);
    bandeau.addView(bNuit);
    racineLayout.addView(bandeau, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // ligne adresse + code (masquée une fois connecté)
    haut = new LinearLayout(this);
    haut.setOrientation(LinearLayout.HORIZONTAL);
    haut.setGravity(Gravity.CENTER_VERTICAL);
    haut.setPadding(dp(10), dp(4), dp(10), dp(4));
    champAdresse = champ("192.168.0.184:8080", prefs.getString("adresse", ""), 3.2f);
    champCode = champ("Code", prefs.getString("code", ""), 1.3f);
    Button ok = new Button(this);
    ok.setText("OK");
    ok.setOnClickListener(v -> connecter(champAdresse.getText().toString(), champCode.getText().toString()));
    // ouvre ou referme le viseur du QR de FunnyArcade
    Button bScan = new Button(this);
    bScan.setText("📷 QR");
    bScan.setOnClickListener(v -> { if (scan) arreterScan(); else lancerScan(); });
    haut.addView(champAdresse);
    haut.addView(champCode);
    haut.addView(ok, new LinearLayout.LayoutParams(dp(58), WRAP_CONTENT));
    haut.addView(bScan, new LinearLayout.LayoutParams(dp(78), WRAP_CONTENT));
    racineLayout.addView(haut, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // l'apercu : partage le telephone verticalement avec le bandeau du bas
    zoneVideo = new FrameLayout(this);
    zoneVideo.setBackground(arrondi(0xFF05070C, 0x55FFD33D, dp(14)));  // fond sombre + liseré jaune translucide
    zoneVideo.setClipToOutline(true);
    apercu = new TextureView(this);
    zoneVideo.addView(apercu, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
    // les dimensions de la zone arrivent après la mise en page : à chaque
    // changement, on recale l'aperçu sur le ratio du capteur.
    zoneVideo.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      if (r - l != or - ol || b - t != ob - ot) v.post(this::ajusterApercu);
    });
    LinearLayout.LayoutParams pZone = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
    pZone.setMargins(dp(14), dp(8), dp(14), dp(8));
    racineLayout.addView(zoneVideo, pZone);

    // feu large + curseur de zoom
    bas = new LinearLayout(this);
    bas.setOrientation(LinearLayout.VERTICAL);
    bas.setPadding(dp(12), 0, dp(12), dp(8));
    statut = new TextView(this);
    statut.setTextColor(0xFFFFFFFF);
    statut.setTextSize(15f);
    statut.setPadding(dp(12), dp(8), dp(12), dp(8));
    statut.setText("Scannez le QR ② de FunnyArcade (My Board › FunnyLens).");
    // ligne du zoom : libellé + curseur
    LinearLayout ligne = new LinearLayout(this);
    ligne.setGravity(Gravity.CENTER_VERTICAL);
    ligne.setPadding(0, dp(6), 0, 0);
    texteZoom = new TextView(this);
    texteZoom.setTextColor(0xFFFFFFFF);
    texteZoom.setTextSize(15f);
    SeekBar sb = new SeekBar(this);
    sb.setMax(20);                                     // 1.0 → 3.0
    // Zoom 2.0 maps to step 10. Each step is 0.1, and step 20 gives 3.0.
    sb.setProgress(Math.round((zoom - 1f) * 10));
    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar s, int p, boolean u) { reglerZoom(1f + p / 10f); }
      public void onStartTrackingTouch(SeekBar s) { }
      public void onStopTrackingTouch(SeekBar s) { prefs.edit().putFloat("zoom", zoom).apply(); }
    });
    ligne.addView(texteZoom, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    ligne.addView(sb, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    bas.addView(statut);
    bas.addView(ligne);
    racineLayout.addView(bas, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // respecter les barres système (nav à gesture en bas, encoche)
    rootFrame.setOnApplyWindowInsetsListener((v, insets) -> {
      racineLayout.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });

    // voile noir en surimpression
    voile = new View(this);
    voile.setBackgroundColor(0xFF000000);
    voile.setVisibility(View.GONE);
    voile.setOnClickListener(v -> voile(false));   // un toucher pour réveiller l'écran
    rootFrame.addView(voile, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // le moteur vision : WebView de 1×1 px, sous le reste
    moteur = creerMoteur();
    // Index 0 puts the WebView under every other view. At 1×1 px it stays out of sight but still
    // runs.
    rootFrame.addView(moteur, 0, new FrameLayout.LayoutParams(1, 1));

    setContentView(rootFrame);
    texteZoom.setText(String.format("Zoom ×%.1f  ", zoom));
    lireLien(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {   // lien reçu pendant que l'app tourne déjà
    super.onNewIntent(intent);
    lireLien(intent);
  }

  /**
   * Se connecte depuis un lien funnyarcadelens://, sinon depuis la dernière
   * connexion mémorisée, sinon démarre seul.
   */
  private void lireLien(Intent intent) {
    Uri lien = intent == null ? null : intent.getData();
    // Only this scheme is read from an incoming link. The QR reader also accepts funnydartslens.
    if (lien != null && "funnyarcadelens".equals(lien.getScheme())) {
      connecter(lien.getQueryParameter("h"), lien.getQueryParameter("c"));
      return;
    }
    // With no link, the saved connection is reused. This still runs through connecter's checks.
    if (!prefs.getString("adresse", "").isEmpty()) {
      connecter(prefs.getString("adresse", ""), prefs.getString("code", ""));
      return;
    }
    seul();
  }

  /** Les appels du moteur vision vers l'appli. */
  private class Pont {
    /** le moteur est chargé */
    @JavascriptInterface public void pret() {
      moteurPret = true;
      // -1 never equals a computed direction (0..3), so appliquerSens always sends it to a freshly
      // loaded engine.
      sensMoteur = -1;   // force l'envoi du sens au moteur neuf
      runOnUiThread(MainActivity.this::appliquerSens);
      if (!scan) afficher("orange", "Moteur FunnyLens prêt : cadre la cible, le 20 EN HAUT sur cet écran (↻ pour tourner).");
    }

    /** le moteur a rendu la main : la vignette suivante peut partir */
    @JavascriptInterface public void libre() { envoiEnCours.set(false); }

    /** le moteur a planté sur une photo : le dire, et rendre la main tout de même */
    @JavascriptInterface public void erreur(String message) {
      envoiEnCours.set(false);
      afficher("rouge", "FunnyLens : " + message);
    }

    /** la vignette zoomée d'une fléchette part à la borne */
    @JavascriptInterface public void zoom(int idSortie, String jpegB64) {
      // remove() matches each thumbnail at most once. An unknown id, an empty image, or no address
      // drops it.
      double[] p = pointes.remove(idSortie);
      if (p == null || jpegB64 == null || jpegB64.isEmpty() || adresse == null) return;
      byte[] jpeg = Base64.decode(jpegB64, Base64.DEFAULT);
      // The coordinates go in raw through Double.toString: 0.5 gives "0.5", but 0.0001 gives
      // "1.0E-4".
      reseau.execute(() -> poster("/pont/lens/zoom?x=" + p[0] + "&y=" + p[1], "image/jpeg", jpeg));
    }

    /** le résultat du moteur pour la dernière photo */
    @JavascriptInterface public void resultat(String json) {
      envoiEnCours.set(false);
      try { resultatMoteur(new JSONObject(json)); }
      catch (Exception e) { afficher("rouge", "FunnyLens : réponse illisible du moteur."); }
    }
  }

  /** WebView invisible qui fait tourner le moteur vision, servi en local. */
  private WebView creerMoteur() {
    WebView web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setAllowFileAccess(false);       // ni le système de fichiers du téléphone...
    s.setAllowContentAccess(false);    // ...ni celui des autres applis ne sont joignables depuis la WebView
    WebViewAssetLoader chargeur = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        // La photo en cours : le JPEG déjà encodé, servi depuis la mémoire vive.
        .addPathHandler("/lens/", chemin -> {
          byte[] jpeg = photo;
          // null means no photo yet, which ends in the 404 below.
          if (jpeg == null) return null;
          return new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(jpeg));
        })
        .build();
    web.setWebViewClient(new WebViewClient() {
      // tout ce qui n'est pas servi en local est refusé
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        WebResourceResponse r = chargeur.shouldInterceptRequest(req.getUrl());
        // A path that neither handler serves, network addresses included, gets a 404.
        return r != null ? r
            : new WebResourceResponse("text/plain", null, 404, "interdit", null, null);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {   // console du moteur → logcat
      @Override public boolean onConsoleMessage(ConsoleMessage m) {
        Log.i("FunnyLensArcade", m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
        return true;
      }
    });
    web.addJavascriptInterface(new Pont(), "Lens");
    // appassets.androidplatform.net is the default domain that WebViewAssetLoader intercepts.
    web.loadUrl("https://appassets.androidplatform.net/assets/moteur/index.html");
    return web;
  }

  /** Affiche le résultat du moteur et le transmet à la borne. */
  private void resultatMoteur(JSONObject r) throws Exception {
    JSONObject etat = r.optJSONObject("etat");
    if (etat == null) return;
    StringBuilder sb = new StringBuilder();
    JSONArray msgs = etat.optJSONArray("messages");
    for (int i = 0; msgs != null && i < msgs.length(); i++) sb.append(msgs.getString(i)).append('\n');
    JSONArray fl = etat.optJSONArray("fleches");
    if (fl != null && fl.length() > 0) {
      sb.append("🎯 ");
      // The separator goes between arrows, never after the last one.
      for (int i = 0; i < fl.length(); i++) sb.append(fl.getString(i)).append(i < fl.length() - 1 ? " · " : "");
    }
    JSONArray errs = r.optJSONArray("erreurs");
    // seulement la première ligne de la première erreur
    if (errs != null && errs.length() > 0) sb.append("\n⚠ ").append(errs.getString(0).split("\n")[0]);

    String feu = etat.optString("feu", "rouge");
    long maintenant = System.currentTimeMillis();
    dernierFeu = feu;
    if ("vert".equals(feu)) { dernierVertMoteur = maintenant; verrouillerAf(true); }   // jeu en cours : la focale ne bouge plus
    else if (maintenant - dernierVertMoteur > TENUE_MS) verrouillerAf(false);          // plus de vert depuis longtemps : AF libre
    // Un vert récent tient encore : l'affichage et la borne gardent le vert
    // pendant TENUE_MS après le dernier vert du moteur.
    boolean prudence = !"vert".equals(feu) && "vert".equals(feuMontre)
        && maintenant - dernierVertMoteur <= TENUE_MS;
    feuMontre = prudence ? "vert" : feu;
    // While the hold applies, the status text is left untouched, so the messages of the held-over
    // result are not shown.
    if (!prudence) afficher(feu, sb.toString().trim() + ligneBorne());   // sinon l'écran garde son dernier mot

    // Pour chaque fléchette : mémoriser sa pointe et demander au moteur sa vignette zoomée.
    JSONArray sorties = r.optJSONArray("sorties");
    for (int i = 0; sorties != null && i < sorties.length(); i++) {
      JSONObject s = sorties.getJSONObject(i);
      if (!"flechette".equals(s.optString("type")) || !s.has("x")) continue;
      int id = s.optInt("id");
      double nx = s.getDouble("x"), ny = s.getDouble("y");
      pointes.put(id, new double[]{nx, ny});
      // mesure bout à bout : du dernier mouvement à la fléchette comptée
      if (mouvementPhoto > 0)
        Log.i("FunnyLensArcade", "⚡ fléchette " + id + " comptée " + (System.currentTimeMillis() - mouvementPhoto) + " ms après le dernier mouvement");
      // JavascriptInterface methods run off the UI thread, and evaluateJavascript needs the UI
      // thread.
      runOnUiThread(() -> moteur.evaluateJavascript("lens.zoom(" + id + "," + nx + "," + ny + ",0.2)", null));
    }

    // état et sorties partent à la borne, avec le feu affiché
    if (adresse != null) {
      // This changes the engine's own etat object: the terminal receives the displayed light.
      etat.put("feu", feuMontre);   // le feu affiché, pas le feu brut
      byte[] corps = new JSONObject().put("etat", etat)
          .put("sorties", sorties == null ? new JSONArray() : sorties)
          .toString().getBytes("UTF-8");
      // The executor has a single thread, so posts reach the terminal in the order they were
      // queued.
      reseau.execute(() -> poster("/pont/lens/resultat", "application/json", corps));
    }
  }

  /** Transmet au moteur le sens de l'image (capteur + rotation, en quarts de tour),
   *  seulement s'il a changé ; le feu repart du rouge. */
  private void appliquerSens() {
    if (!moteurPret || moteur == null) return;
    // Quarter turns from 0 to 3. Example: sensor 90 with rotation 270 gives 360 % 360 / 90 = 0.
    // Sensor 90 with rotation 0 gives 1.
    int sens = (orientationCapteur + rotation) % 360 / 90;
    if (sens == sensMoteur) return;
    sensMoteur = sens;
    dernierFeu = "rouge";
    feuMontre = "rouge";
    dernierVertMoteur = 0;
    moteur.evaluateJavascript("lens.raz(" + sens + ")", null);
  }

  /** Fait la mise au point une fois puis fige l'AF (verrouille), ou le relâche. */
  private void verrouillerAf(boolean verrouille) {
    // Nothing is sent when the state is unchanged. If the session isn't ready, afVerrouille is
    // left as it was, so a later result can try again.
    if (verrouille == afVerrouille || requete == null || session == null || gestion == null) return;
    afVerrouille = verrouille;
    gestion.post(() -> {
      try {
        // The trigger goes out in a single capture, then the repeating request is set back to
        // IDLE. Without that, every repeated frame would carry START or CANCEL again.
        requete.set(CaptureRequest.CONTROL_AF_TRIGGER,
            verrouille ? CaptureRequest.CONTROL_AF_TRIGGER_START : CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        session.capture(requete.build(), null, gestion);
        requete.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        session.setRepeatingRequest(requete.build(), null, gestion);
      } catch (Exception ignorée) { }
    });
  }

  /** Ligne d'état de la liaison avec la borne (réponse reçue il y a moins de 5 s ou non). */
  private String ligneBorne() {
    if (adresse == null) return "\n📡 Borne : pas reliée — 📷 QR puis vise le QR ② de FunnyArcade";
    // The terminal counts as reachable for 5 s after its last accepted post.
    return System.currentTimeMillis() - dernierOkBorne < 5000
        ? "\n📡 Borne " + adresse + " ✓"
        : "\n📡 Borne " + adresse + " : en attente de réponse…";
  }

  /** POST vers la borne, avec le code du QR ② en en-tête. */
  private void poster(String chemin, String type, byte[] corps) {
    // Copies are taken so that lancerScan clearing adresse mid-request can't change the host or
    // the code used.
    String h = adresse, c = code;
    if (h == null) return;
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL("http://" + h + chemin).openConnection();
      con.setConnectTimeout(2500);
      con.setReadTimeout(5000);
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", type);
      con.setRequestProperty("X-FunnyLens-Code", c);
      // The body length is known up front, so it is streamed without buffering.
      con.setFixedLengthStreamingMode(corps.length);
      try (OutputStream os = con.getOutputStream()) { os.write(corps); }
      int statut = con.getResponseCode();
      if (statut < 400) dernierOkBorne = System.currentTimeMillis();   // la borne répond : ligneBorne() le dit sur l'écran
      // A 401 is always shown. Other statuses ≥ 400 are shown at most once every 5 s, sharing the
      // timer with connection failures.
      if (statut == 401) afficher("rouge", "La borne refuse le code : rescanne le QR ② de FunnyArcade (📷 QR).");
      else if (statut >= 400 && System.currentTimeMillis() - dernierEchec > 5000) {
        dernierEchec = System.currentTimeMillis();
        afficher("orange", "La borne répond " + statut + " : FunnyLens est-il choisi dans My Board ?");
      }
    } catch (Exception e) {
      if (System.currentTimeMillis() - dernierEchec > 5000) {   // pas à chaque envoi : sinon l'écran clignote sans rien dire
        dernierEchec = System.currentTimeMillis();
        afficher("orange", "Borne injoignable (" + h + ") : même Wi-Fi ? FunnyArcade lancé ?");
      }
    } finally { if (con != null) con.disconnect(); }
  }

  // --- helpers UI ---
  private int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }

  private GradientDrawable arrondi(int couleur, int liseré, int rayon) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(couleur);
    g.setCornerRadius(rayon);
    if (liseré != 0) g.setStroke(dp(2), liseré);
    return g;
  }

  private Button bouton(String t) {
    Button b = new Button(this);
    b.setText(t);
    b.setTextColor(0xFFFFFFFF);
    b.setTextSize(14f);
    b.setAllCaps(false);
    b.setPadding(0, 0, 0, 0);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setBackground(arrondi(0x33FFFFFF, 0, dp(12)));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(40));
    p.leftMargin = dp(4);
    b.setLayoutParams(p);
    return b;
  }

  /** Mention « à utiliser uniquement avec FunnyArcade » dans la langue du téléphone (français par défaut). */
  private static String mention() {
    switch (Locale.getDefault().getLanguage()) {
      case "en": return "For use with FunnyArcade only";
      case "es": return "Solo para usar con FunnyArcade";
      case "de": return "Nur zur Verwendung mit FunnyArcade";
      case "it": return "Da usare solo con FunnyArcade";
      case "pt": return "Apenas para uso com o FunnyArcade";
      case "nl": return "Alleen te gebruiken met FunnyArcade";
      case "pl": return "Tylko do użytku z FunnyArcade";
      case "tr": return "Yalnızca FunnyArcade ile kullanılır";
      default:   return "À utiliser uniquement avec FunnyArcade";
    }
  }

  private static String nomFormat(int w) {
    // Thresholds rather than exact values, so nearby FHD widths are still named FHD.
    if (w >= 3000) return "4K";
    if (w >= 1900) return "FHD";
    return "HD";     // 1280
  }

  private void majBoutonFormat() { boutonFormat.setText(nomFormat(largeurVoulue)); }

  private void formatSuivant() {   // 1280 → 1920 → 3840 → 1280 …
    int i = 0;
    // A saved width missing from formats leaves i at 0, so the next one is formats[1], or
    // formats[0] when the list has one entry.
    for (int k = 0; k < formats.length; k++) if (formats[k] == largeurVoulue) i = k;
    changerFormat(formats[(i + 1) % formats.length]);
  }

  private void changerFormat(int w) {
    largeurVoulue = w;
    prefs.edit().putInt("format", w).apply();
    majBoutonFormat();
    fermerCamera();
    demarrer();
  }

  /**
   * Redimensionne l'aperçu au ratio du capteur (compte tenu de son orientation
   * et de la rotation choisie) en le gardant entier dans la zone.
   */
  private void ajusterApercu() {
    if (zoneVideo == null || taille == null) {
      // The sensor size is unknown until ouvrir, so only the rotation can be applied for now.
      if (apercu != null) apercu.setRotation(rotation);
      return;
    }
    int zw = zoneVideo.getWidth(), zh = zoneVideo.getHeight();
    // Before the first layout the zone measures 0. The layout listener calls this again once it
    // has real dimensions.
    if (zw == 0 || zh == 0) return;
    boolean tourne = orientationCapteur % 180 != 0;
    double caW = tourne ? taille.getHeight() : taille.getWidth();
    double caH = tourne ? taille.getWidth() : taille.getHeight();
    double ratio = caW / caH;                       // ratio capteur à l'écran
    boolean pivote = rotation % 180 != 0;
    if (pivote) ratio = 1.0 / ratio;                // image tournée de 90°
    double L, H;
    // Fit the frame inside the zone. Example: zone 1000×1500 and sensor 1920×1080 turned 90° give
    // ratio 0.5625. 1000/0.5625 = 1778 > 1500, so H = 1500 and L = 844.
    if (zw / ratio <= zh) { L = zw; H = zw / ratio; }
    else { H = zh; L = zh * ratio; }
    // When the preview is rotated by 90°, width and height are swapped here, because setRotation
    // turns the view after layout. The turned result then fits L×H.
    apercu.setLayoutParams(new FrameLayout.LayoutParams(
        (int) Math.round(pivote ? H : L), (int) Math.round(pivote ? L : H), Gravity.CENTER));
    apercu.setRotation(rotation);
  }

  private EditText champ(String indice, String valeur, float poids) {
    EditText t = new EditText(this);
    t.setHint(indice);
    t.setText(valeur);
    t.setSingleLine(true);
    t.setTextSize(15f);
    t.setTextColor(0xFFFFFFFF);
    t.setHintTextColor(0xFFAAAAAA);
    t.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, poids));
    return t;
  }

  private void voile(boolean actif) {   // écran noir et luminosité minimale, ou retour à la normale
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // 0.01 is near-minimum brightness. BRIGHTNESS_OVERRIDE_NONE gives control back to the system
    // setting.
    lp.screenBrightness = actif ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    getWindow().setAttributes(lp);
    voile.setVisibility(actif ? View.VISIBLE : View.GONE);
  }

  /** vrai seulement pour une IPv4 de réseau local (10/8, 172.16/12, 192.168/16). */
  private static boolean adressePrivee(String hote) {
    String[] o = hote.split("\\.");
    if (o.length != 4) return false;
    try {
      int a = Integer.parseInt(o[0]), b = Integer.parseInt(o[1]);
      for (String x : o) { int v = Integer.parseInt(x); if (v < 0 || v > 255) return false; }
      return a == 10 || (a == 192 && b == 168) || (a == 172 && b >= 16 && b <= 31);
    } catch (NumberFormatException e) { return false; }
  }

  /** Fonctionnement sans borne : l'aperçu et le moteur tournent, la ligne d'adresse reste visible. */
  private void seul() {
    scan = false;
    haut.setVisibility(View.VISIBLE);
    afficher("orange", moteurPret
        ? "Cadre la cible, le 20 EN HAUT sur cet écran (↻ pour tourner). "
            + "Pour relier la borne : 📷 QR, puis vise le QR ② de FunnyArcade."
        : "Chargement du moteur FunnyLens…");
    appliquerZoom();   // hors scan : retour au zoom voulu
    // The repeating request is resent so the zoom change takes effect.
    try { if (session != null) session.setRepeatingRequest(requete.build(), null, gestion); } catch (Exception ignorée) { }
    demarrer();
  }

  /** Referme le viseur sans rompre une connexion qui tourne : bouton 📷 QR. */
  private void arreterScan() {
    // Without a connection, closing the viewfinder falls back to standalone mode.
    if (adresse == null) { seul(); return; }
    scan = false;
    appliquerZoom();
    try { if (session != null) session.setRepeatingRequest(requete.build(), null, gestion); } catch (Exception ignorée) { }
  }

  /** Ouvre le viseur du QR ② : la connexion en cours est oubliée. */
  private void lancerScan() {
    // Once adresse is null, results and pending thumbnails are no longer posted.
    adresse = null;   // plus d'envoi à la borne tant qu'un QR n'a pas été lu
    scan = true;
    haut.setVisibility(View.VISIBLE);
    afficher("orange", "📷 Vise le QR ② affiché par FunnyArcade (My Board › FunnyLens).");
    appliquerZoom();   // viseur large : zoom 1
    try { if (session != null) session.setRepeatingRequest(requete.build(), null, gestion); } catch (Exception ignorée) { }
    demarrer();
  }

  /** Décode un QR sur le plan Y de l'image ; null si aucun. */
  private static String lireQr(Image image) {
    try {
      int L = image.getWidth(), H = image.getHeight();
      byte[] luma = new byte[L * H];
      ByteBuffer buf = image.getPlanes()[0].getBuffer();
      int rowStride = image.getPlanes()[0].getRowStride();
      // Row padding is skipped: each row is read from its rowStride offset, and only L bytes are
      // kept.
      for (int y = 0; y < H; y++) { buf.position(y * rowStride); buf.get(luma, y * L, L); }
      BinaryBitmap bitmap = new BinaryBitmap(
          new HybridBinarizer(new PlanarYUVLuminanceSource(
              luma, L, H, 0, 0, L, H, false)));
      return new QRCodeReader().decode(bitmap).getText();
    } catch (Exception ignore) { return null; }   // NotFound/Checksum : au suivant
  }

  /** Texte d'un QR lu : seuls les liens FunnyLens (schéma dédié ou chemin /lens) avec un code sont acceptés. */
  private void qrLu(String texte) {
    Uri lien = Uri.parse(texte);
    // An opaque URI has no query, so it is rejected.
    String c = lien.isHierarchical() ? lien.getQueryParameter("c") : null;
    String h = null;
    if (c != null) {
      if ("funnyarcadelens".equals(lien.getScheme())
          || "funnydartslens".equals(lien.getScheme())) h = lien.getQueryParameter("h");
      else if ("/lens".equals(lien.getPath())) h = lien.getEncodedAuthority();
    }
    if (h == null) {
      afficher("orange", "Ce n'est pas le bon QR : vise le QR ② de FunnyArcade.");
      return;
    }
    scan = false;
    connecter(h, c);
    // scan is now false, so this puts the chosen zoom back in the request.
    reglerZoom(zoom);   // hors scan : le zoom voulu revient
  }

  /** Vérifie adresse et code, les mémorise et démarre la caméra. */
  private void connecter(String lien, String codeSaisi) {
    String h = lien == null ? "" : lien.trim();
    String c = codeSaisi == null ? "" : codeSaisi.trim();
    // No port given means 8080. A local IPv4 and a port, nothing after them.
    if (!h.contains(":")) h += ":8080";
    if (!h.matches("[^:]+:\\d+") || !adressePrivee(h.split(":")[0])) {
      afficher("rouge", "Adresse refusée : seulement la borne / le PC du réseau local (192.168.x.x…).");
      return;
    }
    // Exactly six ASCII digits. Java's \d doesn't match other scripts' digits by default.
    if (!c.matches("\\d{6}")) {
      afficher("rouge", "Le code fait 6 chiffres (affiché dans FunnyArcade, My Board › FunnyLens).");
      return;
    }
    prefs.edit().putString("adresse", h).putString("code", c).apply();
    champAdresse.setText(h);
    champCode.setText(c);
    scan = false;
    adresse = h;
    code = c;
    // Clearing the previous thumbnail keeps the first frame after reconnecting from counting as
    // movement.
    dernierFeu = "rouge";   // nouvelle connexion : on repart du rouge, sans vignette précédente
    vignettePrec = null;
    mouvement = false;
    haut.setVisibility(View.GONE);                          // ligne d'adresse masquée
    // Long-pressing the preview brings back the address row hidden above.
    apercu.setOnLongClickListener(vv -> { haut.setVisibility(View.VISIBLE); return true; });   // appui long : la réafficher
    afficher("orange", "Connexion à FunnyArcade (" + h + ")…");
    demarrer();
  }

  // --- caméra ---
  private void demarrer() {
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // Request code 7 is the one onRequestPermissionsResult looks for.
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
      return;
    }
    // Already open: the camera is not opened twice.
    if (camera != null) return;
    if (apercu.isAvailable()) { ouvrir(); } else {
      apercu.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { ouvrir(); }
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
        public void onSurfaceTextureUpdated(SurfaceTexture st) { }
      });
    }
  }

  @Override public void onRequestPermissionsResult(int demande, String[] p, int[] res) {
    if (demande == 7 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) demarrer();
    else afficher("rouge", "FunnyLens a besoin de la caméra : autorisez-la dans les réglages du téléphone.");
  }

  private void ouvrir() {
    try {
      // A new thread is created on each open. fermerCamera stops it.
      fil = new HandlerThread("funnylens");
      fil.start();
      gestion = new Handler(fil.getLooper());
      CameraManager man = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
      String id = null;
      for (String c : man.getCameraIdList()) {
        Integer facing = man.getCameraCharacteristics(c).get(CameraCharacteristics.LENS_FACING);
        // The first back camera in the list is used.
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { id = c; break; }
      }
      if (id == null) { afficher("rouge", "Pas de caméra arrière sur ce téléphone."); return; }
      CameraCharacteristics car = man.getCameraCharacteristics(id);
      // le module a-t-il une stabilisation optique ?
      int[] stabs = car.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
      ois = false;
      if (stabs != null) for (int st : stabs)
        if (st == CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON) ois = true;
      // plafond matériel du zoom ; CONTROL_ZOOM_RATIO n'existe qu'à partir d'Android 11 (API 30)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Range<Float> zr = car.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        // On older systems zoomMaxCam stays 1, and appliquerZoom does nothing there anyway.
        if (zr != null) zoomMaxCam = zr.getUpper();
      }
      StreamConfigurationMap map = car.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Integer orientation = car.get(CameraCharacteristics.SENSOR_ORIENTATION);
      if (orientation != null) orientationCapteur = orientation;
      runOnUiThread(this::appliquerSens);   // la WebView ne s'appelle que sur le fil UI
      Size[] tailles = map.getOutputSizes(ImageFormat.YUV_420_888);
      // formats proposés : seulement ceux dont le capteur fournit la largeur
      // (FHD accepte une largeur à moins de 200 px près)
      ArrayList<Integer> dispo = new ArrayList<>();
      int[] essais = {1280, 1920, 3840};
      for (int e : essais) for (Size t : tailles)
        if ((t.getWidth() == e || (e == 1920 && Math.abs(t.getWidth() - e) < 200)) && !dispo.contains(e)) dispo.add(e);
      if (!dispo.isEmpty()) {
        formats = new int[dispo.size()];
        for (int i = 0; i < formats.length; i++) formats[i] = dispo.get(i);
      }
      taille = choisirTaille(tailles, largeurVoulue);
      runOnUiThread(this::ajusterApercu);   // ratio exact du capteur dès qu'on le connaît
      // Two buffers let acquireLatestImage drop older frames. Each image must be closed, which
      // image() does in finally.
      lecteur = ImageReader.newInstance(taille.getWidth(), taille.getHeight(), ImageFormat.YUV_420_888, 2);
      lecteur.setOnImageAvailableListener(this::image, gestion);
      man.openCamera(id, new CameraDevice.StateCallback() {
        public void onOpened(CameraDevice cam) { camera = cam; session(); }
        public void onDisconnected(CameraDevice cam) { cam.close(); camera = null; }
        public void onError(CameraDevice cam, int err) {
          cam.close();
          camera = null;
          afficher("rouge", "Caméra indisponible (erreur " + err + ").");
        }
      }, gestion);
    } catch (SecurityException | CameraAccessException e) {
      afficher("rouge", "Caméra indisponible : " + e.getMessage());
    }
  }

  /** taille proche de la largeur voulue, au format 4:3 si possible */
  private static Size choisirTaille(Size[] tailles, int voulue) {
    // Starts from the first size, so an empty array throws here.
    Size meilleur = tailles[0];
    double score = 1e9;
    for (Size t : tailles) {
      double s = Math.abs(t.getWidth() - voulue)
          + (Math.abs((double) t.getWidth() / t.getHeight() - 4.0 / 3.0) < 0.02 ? 0 : 300);
      if (s < score) { score = s; meilleur = t; }
    }
    return meilleur;
  }

  private void session() {
    try {
      SurfaceTexture st = apercu.getSurfaceTexture();
      // The preview buffer takes the same size as the analysed stream, so both share one aspect
      // ratio.
      st.setDefaultBufferSize(taille.getWidth(), taille.getHeight());
      Surface surfaceApercu = new Surface(st);
      Surface surfaceImage = lecteur.getSurface();
      requete = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      requete.addTarget(surfaceApercu);
      requete.addTarget(surfaceImage);
      requete.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
      // stabilisation vidéo coupée ; stabilisation optique si le module l'a
      requete.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
          CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
      if (ois) requete.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
          CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
      // A new session starts with continuous AF, so the lock flag must match that.
      afVerrouille = false;   // session neuve : l'AF repart en suivi
      appliquerZoom();
      camera.createCaptureSession(Arrays.asList(surfaceApercu, surfaceImage),
          new CameraCaptureSession.StateCallback() {
            public void onConfigured(CameraCaptureSession s) {
              session = s;
              try { s.setRepeatingRequest(requete.build(), null, gestion); }
              catch (Exception e) { afficher("rouge", "Caméra : " + e.getMessage()); }
            }
            public void onConfigureFailed(CameraCaptureSession s) {
              // Falls back to 1920 once, and changerFormat reopens the camera.
              if (largeurVoulue != 1920) {   // repli sur FHD
                runOnUiThread(() -> changerFormat(1920));
              } else {
                afficher("rouge", "Caméra : configuration impossible.");
              }
            }
          }, gestion);
    } catch (Exception e) {
      afficher("rouge", "Caméra : " + e.getMessage());
    }
  }

  private void appliquerZoom() {
    if (requete == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;   // ZOOM_RATIO n'existe qu'à partir d'Android 11
    // Au viseur (scan) : 1,0 pour tout cadrer. En jeu : le zoom voulu, borné
    // par ZOOM_MAX et par ce que CE capteur sait livrer.
    requete.set(CaptureRequest.CONTROL_ZOOM_RATIO, scan ? 1f : Math.min(zoom, Math.min(ZOOM_MAX, zoomMaxCam)));
  }

  private void reglerZoom(float z) {
    // Only the upper bound is enforced here. The slider never goes below 1.
    zoom = Math.min(ZOOM_MAX, z);
    texteZoom.setText(String.format("Zoom ×%.1f  ", zoom));
    appliquerZoom();
    try { if (session != null) session.setRepeatingRequest(requete.build(), null, gestion); }
    catch (Exception ignore) { }
  }

  // --- image -> moteur ---
  /**
   * Chaque image reçue : au scan, lecture du QR ; sinon, une photo au moteur
   * s'il est libre. Au rouge, une photo toutes les INTERVALLE_MS. Au vert, la
   * photo n'est prise qu'une fois la vignette stabilisée après un mouvement
   * (puis en rafale), ou au plus tard VIE_MS après la précédente.
   */
  private void image(ImageReader lecteur) {
    Image image = lecteur.acquireLatestImage();
    if (image == null) return;
    try {
      long maintenant = System.currentTimeMillis();
      if (scan) {   // viseur ouvert : on cherche le QR, rien d'autre
        // QR decoding runs at most once every STABLE_MS, so about three tries per second.
        if (maintenant - dernierScan < STABLE_MS) return;
        dernierScan = maintenant;
        String qr = lireQr(image);
        // scan is checked again on the UI thread because the viewfinder may have closed while the
        // QR was being decoded.
        if (qr != null) runOnUiThread(() -> { if (scan) qrLu(qr); });
        return;
      }
      // Set just below and cleared by libre, erreur, resultat, or a failed encoding, so at most
      // one photo is in flight.
      if (envoiEnCours.get()) return;   // le moteur traite encore la photo précédente
      if ("vert".equals(dernierFeu)) {
        boolean rafale = maintenant < rafaleJusqua;
        // Outside a burst, a frame is skipped only while both the last thumbnail is under
        // VIGNETTE_MS old and the last photo is under VIE_MS old. During a burst, the only gate is
        // RAFALE_MS between photos.
        if (!rafale ? (maintenant - derniereVignette < VIGNETTE_MS
                        && maintenant - dernierEnvoi < VIE_MS)
                    : (maintenant - dernierEnvoi < RAFALE_MS)) return;
        derniereVignette = maintenant;
        boolean bouge = bouge(image);
        // Movement sends nothing and cancels any running burst. The photo waits until a later
        // thumbnail shows calm, so the engine never gets a blurred dart in flight.
        if (bouge) { mouvement = true; dernierMouvement = maintenant; rafaleJusqua = 0; return; }   // ça bouge encore : attendre le calme
        // Outside a burst, no photo goes out if no movement was seen, or if the calm after it is
        // under STABLE_MS, unless VIE_MS has passed since the last photo. Example: movement at t=0
        // gives a photo at the first check from t=300, and a still scene still gets one photo
        // every 2000 ms.
        if (!rafale && (!mouvement || maintenant - dernierMouvement < STABLE_MS)
            && maintenant - dernierEnvoi < VIE_MS) return;   // rien vu, ou pas encore stable : on attend
        // The burst starts only once a movement has settled, and lasts RAFALE_DUREE_MS.
        // mouvementPhoto keeps the movement time so the latency log can measure from it.
        if (mouvement) { rafaleJusqua = maintenant + RAFALE_DUREE_MS; mouvementPhoto = dernierMouvement; }
        mouvement = false;
      } else if (maintenant - dernierEnvoi < INTERVALLE_MS) return;  // hors vert : tempo seulement
      if (!moteurPret) return;   // le moteur n'est pas encore chargé
      // Le JPEG n'est produit qu'une fois la photo décidée.
      byte[] jpeg = enJpeg(image);
      dernierEnvoi = maintenant;
      envoiEnCours.set(true);
      // The /lens/ handler serves whatever this field holds, so it must be set before the engine
      // is told to fetch.
      photo = jpeg;                               // servi au moteur sous /lens/
      final int n = ++nPhoto;
      // Seconds since the activity was created.
      final double t = (maintenant - debut) / 1000.0;
      runOnUiThread(() -> moteur.evaluateJavascript("lens.image(" + n + "," + t + ")", null));
    } catch (Exception ignore) { envoiEnCours.set(false); }   // une photo ratée ne bloque pas la suivante
    finally { image.close(); }
  }

  /** Vignette VL×VH du plan Y : compte les pixels qui ont changé de plus de
   *  22 niveaux depuis la vignette précédente ; plus de 36 = mouvement. */
  private boolean bouge(Image image) {
    int L = image.getWidth(), H = image.getHeight();
    Image.Plane plan = image.getPlanes()[0];
    ByteBuffer buf = plan.getBuffer();
    int rangee = plan.getRowStride(), pas = plan.getPixelStride();
    int[] v = new int[VL * VH];
    int k = 0;
    for (int y = 0; y < VH; y++) {
      // Nearest-pixel sampling with integer division. Example: 1920×1080 takes every 12th column
      // and every 12th row.
      int posY = (y * H / VH) * rangee;
      for (int x = 0; x < VL; x++) v[k++] = buf.get(posY + (x * L / VL) * pas) & 0xFF;
    }
    int[] prec = vignettePrec;
    vignettePrec = v;
    // The first thumbnail after a reset has nothing to compare with, so it never counts as
    // movement.
    if (prec == null) return false;
    int changes = 0;
    for (int u = 0; u < VL * VH; u++) if (Math.abs(v[u] - prec[u]) > 22) changes++;
    // 36 of the 160×90 = 14400 samples.
    return changes > 36;   // ~0,25 % de la vignette
  }

  /** YUV_420_888 -> NV21 -> JPEG qualité 85. */
  private static byte[] enJpeg(Image image) {
    int L = image.getWidth(), H = image.getHeight();
    // NV21 holds a full Y plane plus one interleaved V/U pair per 2×2 block. Example: 1920×1080
    // gives 3,110,400 bytes.
    byte[] yuv = new byte[L * H * 3 / 2];   // NV21
    Image.Plane[] plans = image.getPlanes();
    ByteBuffer y = plans[0].getBuffer();
    int pos = 0, rangee = plans[0].getRowStride();
    // Only L bytes per row are copied, so any row padding beyond the width (rowStride ≥ L) is left
    // out.
    for (int r = 0; r < H; r++) { y.position(r * rangee); y.get(yuv, pos, L); pos += L; }
    ByteBuffer u = plans[1].getBuffer(), v = plans[2].getBuffer();
    int rU = plans[1].getRowStride(), pU = plans[1].getPixelStride();
    for (int r = 0; r < H / 2; r++)
      for (int c = 0; c < L / 2; c++) {
        // The same offset, built from the U plane's strides, is read from both chroma buffers.
        int o = r * rU + c * pU;
        yuv[pos++] = v.get(o);   // NV21 = V d'abord
        yuv[pos++] = u.get(o);
      }
    ByteArrayOutputStream sortie = new ByteArrayOutputStream();
    new YuvImage(yuv, ImageFormat.NV21, L, H, null).compressToJpeg(new Rect(0, 0, L, H), 85, sortie);
    return sortie.toByteArray();
  }

  private void afficher(String niveau, String message) {
    runOnUiThread(() -> {
      // Any level other than vert or orange shows in red.
      int c = "vert".equals(niveau) ? 0xFF1E8E3E : "orange".equals(niveau) ? 0xFFB86E00 : 0xFFB0201A;
      statut.setBackground(arrondi(c, 0, dp(12)));
      statut.setText(message);
    });
  }

  // --- cycle de vie : rendre la caméra quand on quitte, la reprendre au retour ---
  @Override protected void onPause() { super.onPause(); fermerCamera(); }

  private void fermerCamera() {
    try {
      // The session closes before the camera, the reader after both, and the thread last.
      // quitSafely still runs the messages already queued.
      if (session != null) session.close();
      if (camera != null) camera.close();
      if (lecteur != null) lecteur.close();
    } catch (Exception ignore) { }
    session = null;
    camera = null;
    lecteur = null;
    if (fil != null) { fil.quitSafely(); fil = null; }
    // adresse et code restent : au retour, on repart de la dernière connexion
  }

  @Override protected void onResume() {
    super.onResume();
    // Reopens after a pause unless the viewfinder was open with no connection. The camera is asked
    // for in onCreate and by the buttons, not again here.
    if (camera == null && (adresse != null || !scan)
        && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) demarrer();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Posts already queued still run, and new ones are refused.
    reseau.shutdown();
    if (moteur != null) moteur.destroy();
  }
}
