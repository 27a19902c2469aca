// Stand-in for the FunnyArcade terminal's /pont/lens/ endpoints (a game's server, not available
// here): java stubs/borne/Borne.java PORT CODE. It checks the X-FunnyLens-Code header (401 when it
// isn't CODE), prints one line a post, saves each dart thumbnail as zoom-N.jpg in the working
// folder and answers 204; anything else gets 404. Requests sent through an HTTP proxy (absolute
// URI in the request line) are taken too.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Borne {
  public static void main(String[] args) throws Exception {
    String code = args[1];
    AtomicInteger vignettes = new AtomicInteger();
    HttpServer serveur = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    serveur.createContext("/", e -> {
      String chemin = e.getRequestURI().getPath();
      byte[] corps = e.getRequestBody().readAllBytes();
      int statut = 404;
      boolean resultat = chemin.equals("/pont/lens/resultat"), zoom = chemin.equals("/pont/lens/zoom");
      if ((resultat || zoom) && "POST".equals(e.getRequestMethod())) {
        statut = code.equals(e.getRequestHeaders().getFirst("X-FunnyLens-Code")) ? 204 : 401;
        if (statut == 401) System.out.println(chemin + " : code refusé");
        else if (resultat) {
          String json = new String(corps, "UTF-8");
          Matcher feu = Pattern.compile("\"feu\":\"(\\w+)\"").matcher(json);
          Matcher fleches = Pattern.compile("\"fleches\":\\[([^\\]]*)\\]").matcher(json);
          System.out.println("résultat : feu " + (feu.find() ? feu.group(1) : "?")
              + ", fléchettes [" + (fleches.find() ? fleches.group(1) : "") + "], "
              + (json.split("\"type\"", -1).length - 1) + " sortie(s)");
        } else {
          String fichier = "zoom-" + vignettes.incrementAndGet() + ".jpg";
          Files.write(Path.of(fichier), corps);
          System.out.println("vignette " + e.getRequestURI().getQuery() + " : " + corps.length + " octets → " + fichier);
        }
      }
      e.sendResponseHeaders(statut, -1);
      e.close();
    });
    serveur.start();
    System.out.println("Borne sur 127.0.0.1:" + args[0] + ", code " + code);
  }
}
