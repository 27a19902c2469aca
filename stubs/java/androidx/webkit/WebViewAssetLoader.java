// Stand-in for androidx.webkit.WebViewAssetLoader (androidx.webkit, not served by any registry
// here): only what MainActivity calls. Serves https://appassets.androidplatform.net/PREFIX… from
// the handler of PREFIX, and answers null for anything else.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
  private final Map<String, PathHandler> gestionnaires;

  private WebViewAssetLoader(Map<String, PathHandler> gestionnaires) { this.gestionnaires = gestionnaires; }

  public interface PathHandler { WebResourceResponse handle(String chemin); }

  /** Les fichiers de assets/ de l'appli, avec leur type MIME ; null quand il n'y en a pas. */
  public static final class AssetsPathHandler implements PathHandler {
    private final Context contexte;

    public AssetsPathHandler(Context contexte) { this.contexte = contexte; }

    @Override public WebResourceResponse handle(String chemin) {
      try {
        return new WebResourceResponse(URLConnection.guessContentTypeFromName(chemin), null,
            contexte.getAssets().open(chemin));
      } catch (IOException e) { return null; }
    }
  }

  public static final class Builder {
    private final Map<String, PathHandler> gestionnaires = new LinkedHashMap<>();

    /**
     * Any prefix is accepted here, whereas androidx's Builder throws IllegalArgumentException
     * unless the prefix starts and ends with a slash.
     */
    public Builder addPathHandler(String prefixe, PathHandler gestionnaire) {
      gestionnaires.put(prefixe, gestionnaire);
      return this;
    }

    public WebViewAssetLoader build() { return new WebViewAssetLoader(gestionnaires); }
  }

  public WebResourceResponse shouldInterceptRequest(Uri url) {
    String chemin = url.getPath();
    if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getAuthority())
        || chemin == null) return null;
    for (Map.Entry<String, PathHandler> e : gestionnaires.entrySet())
      if (chemin.startsWith(e.getKey())) return e.getValue().handle(chemin.substring(e.getKey().length()));
    return null;
  }
}
