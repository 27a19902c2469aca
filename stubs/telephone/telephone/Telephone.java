// Stand-in for the phone under Robolectric (a device, not rebuilt): what Robolectric's camera2
// shadows lack. A back camera added to the CameraManager, the preview surface made available as
// the screen would, picture files delivered as YUV_420_888 frames through the app's own
// ImageReader, and YuvImage.compressToJpeg done with the JDK's ImageIO.
package telephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class Telephone {
  private Telephone() {}

  /** Une caméra arrière : YUV 1280×960, 1920×1080, 3840×2160, capteur à 90°, zoom ×1 à ×8, OIS. */
  public static void installerCamera(Context contexte) {
    CameraCharacteristics car = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics c = Shadow.extract(car);
    c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[]{
        CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF, CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON});
    c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
    c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    StreamConfigurationMapBuilder flux = StreamConfigurationMapBuilder.newBuilder();
    for (Size t : new Size[]{new Size(1280, 960), new Size(1920, 1080), new Size(3840, 2160)})
      flux.addOutputSize(ImageFormat.YUV_420_888, t).addOutputSize(ImageFormat.PRIVATE, t);
    c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, flux.build());
    shadowOf((CameraManager) contexte.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", car);
  }

  /** L'écran rend disponible la surface de l'aperçu (TextureView) de l'activité. */
  public static void allumerEcran(Activity activite) {
    TextureView apercu = vues(activite, TextureView.class).get(0);
    SurfaceTexture st = new SurfaceTexture(0);
    apercu.setSurfaceTexture(st);
    if (apercu.getSurfaceTextureListener() != null)
      apercu.getSurfaceTextureListener().onSurfaceTextureAvailable(st, apercu.getWidth(), apercu.getHeight());
    attendre(activite);
  }

  /** Les vues d'un type à l'écran, dans l'ordre de l'arbre. */
  public static <T extends View> List<T> vues(Activity activite, Class<T> type) {
    List<T> l = new ArrayList<>();
    ajouter(activite.getWindow().getDecorView(), type, l);
    return l;
  }

  private static <T extends View> void ajouter(View v, Class<T> type, List<T> l) {
    if (type.isInstance(v)) l.add(type.cast(v));
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
      ajouter(((ViewGroup) v).getChildAt(i), type, l);
  }

  /** Une vue de la caméra : l'image, à la taille du flux, en plans Y, U, V livrés au lecteur de l'appli. */
  public static void image(Activity activite, BufferedImage source) throws Exception {
    ImageReader lecteur = (ImageReader) champ(activite, "lecteur");
    int l = lecteur.getWidth(), h = lecteur.getHeight();
    BufferedImage img = new BufferedImage(l, h, BufferedImage.TYPE_INT_RGB);
    img.getGraphics().drawImage(source, 0, 0, l, h, null);
    byte[] y = new byte[l * h], u = new byte[l * h / 4], v = new byte[l * h / 4];
    for (int j = 0; j < h; j++)
      for (int i = 0; i < l; i++) {
        int p = img.getRGB(i, j), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
        y[j * l + i] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
        int k;
        if (j % 2 == 0 && i % 2 == 0 && (k = j / 2 * (l / 2) + i / 2) < u.length) {
          u[k] = (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
          v[k] = (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
        }
      }
    ImageCamera.largeur = l;
    ImageCamera.plans = new byte[][]{y, u, v};
    Surface s = lecteur.getSurface();
    s.unlockCanvasAndPost(s.lockCanvas(null));
    attendre(activite);
  }

  /** Laisse tourner le fil de la caméra de l'appli, puis le fil principal. */
  public static void attendre(Activity activite) {
    try {
      Handler gestion = (Handler) champ(activite, "gestion");
      if (gestion != null) shadowOf(gestion.getLooper()).idle();
    } catch (Exception e) { throw new IllegalStateException(e); }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static Object champ(Activity activite, String nom) throws Exception {
    Field f = activite.getClass().getDeclaredField(nom);
    f.setAccessible(true);
    return f.get(activite);
  }

  /** Les plans Y, U, V (planaires) de la dernière vue livrée. */
  @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
  public static class ImageCamera extends ShadowImageReader.ShadowSurfaceImage {
    static volatile byte[][] plans;
    static volatile int largeur;
    @RealObject Object image;

    /**
     * The n, format and usage arguments are ignored. This always returns three planes wrapping the
     * arrays last set by image(), with row widths largeur, largeur/2 and largeur/2. A real
     * ImageReader takes its planes from the native buffer and their count from the format.
     */
    @Implementation protected Object nativeCreatePlanes(int n, int format, long usage) throws Exception {
      Class<?> classe = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
      Constructor<?> plan = classe.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
      plan.setAccessible(true);
      Object t = Array.newInstance(classe, 3);
      for (int i = 0; i < 3; i++)
        Array.set(t, i, plan.newInstance(image, i == 0 ? largeur : largeur / 2, 1, ByteBuffer.wrap(plans[i])));
      return t;
    }
  }

  /** NV21 → JPEG avec ImageIO, à la qualité demandée. */
  @Implements(YuvImage.class)
  public static class Jpeg {
    /**
     * The format argument and tampon are ignored, and the bytes are always read as NV21, with V
     * before U in each interleaved chroma pair after the Y plane. The public YuvImage also accepts
     * YUY2. This always returns true once ImageIO has written the image, while the platform method
     * reports a failed compression by returning false.
     */
    @Implementation protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int l, int h,
        int[] decalages, int[] pas, int qualite, OutputStream sortie, byte[] tampon) throws Exception {
      BufferedImage img = new BufferedImage(l, h, BufferedImage.TYPE_INT_RGB);
      for (int j = 0; j < h; j++)
        for (int i = 0; i < l; i++) {
          int o = decalages[1] + j / 2 * pas[1] + i / 2 * 2;
          double y = yuv[decalages[0] + j * pas[0] + i] & 255, v = (yuv[o] & 255) - 128, u = (yuv[o + 1] & 255) - 128;
          img.setRGB(i, j, borne(y + 1.402 * v) << 16 | borne(y - 0.344136 * u - 0.714136 * v) << 8 | borne(y + 1.772 * u));
        }
      ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam p = w.getDefaultWriteParam();
      p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      p.setCompressionQuality(qualite / 100f);
      try (ImageOutputStream s = ImageIO.createImageOutputStream(sortie)) {
        w.setOutput(s);
        w.write(null, new IIOImage(img, null, null), p);
      }
      return true;
    }

    private static int borne(double x) { return (int) Math.max(0, Math.min(255, Math.round(x))); }
  }
}
