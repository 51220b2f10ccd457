/*
 * Pins the client to one target described by a bundled properties resource, and refuses anything
 * that does not match it. At class load it reads the target, then reads the embedded config and
 * checks it against a SHA-256 hash taken from that target. build() wraps an OkHttp builder so that
 * the config URL is answered from the embedded bytes and only GET requests to a fixed list of
 * public URLs go out, each capped in size through publicDataLimit and fetchPublicData; every other
 * request fails with IOException. enginePath checks the jar holding client.class against a second
 * hash, and one() builds a world list with a single entry.
 */
package net.vellabex.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import net.runelite.http.api.worlds.World;
import net.runelite.http.api.worlds.WorldRegion;
import net.runelite.http.api.worlds.WorldResult;
import net.runelite.http.api.worlds.WorldType;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ReleaseBinding243 {
  /**
   * Must stay the first static field, because Java runs static initializers in textual order and
   * every later field reads from it.
   */
  private static final Properties TARGET = loadTarget();
  private static final HttpUrl CONFIG_URL = HttpUrl.get(
      TARGET.getProperty("configUrl"));
  /**
   * Loaded after TARGET because loadConfig compares against its configSha256 property.
   */
  private static final byte[] CONFIG = loadConfig();
  private static final Set<HttpUrl> PUBLIC_ITEM_DATA = Set.of(
      HttpUrl.get("https://api.runelite.net/runelite-1.13.8/item/prices.js"),
      HttpUrl.get("https://static.runelite.net/item/stats.ids.min.json"));
  private static final HttpUrl HUB_COUNTS = HttpUrl.get(
      "https://api.runelite.net/runelite-1.13.8/pluginhub");
  private static final String HUB_HOST = "repo.runelite.net";
  private static final Set<String> HUB_MANIFESTS = Set.of(
      "/plugins/manifest/1.13.8_lite.js",
      "/plugins/manifest/1.13.8_full.js");
  /**
   * Not compiled alone; spliced into HUB_ICON and HUB_JAR. It accepts a name starting with a
   * lowercase letter or digit, then an underscore, then exactly 43 letters, digits, underscores or
   * hyphens.
   */
  private static final String HUB_ARTIFACT =
      "[a-z0-9][a-z0-9_-]*_[A-Za-z0-9_-]{43}";
  private static final Pattern HUB_ICON = Pattern.compile(
      "/plugins/icon/" + HUB_ARTIFACT + "\\.png");
  private static final Pattern HUB_JAR = Pattern.compile(
      "/plugins/jar/" + HUB_ARTIFACT + "\\.jar");
  private static final int MIB = 1024 * 1024;
  /**
   * A missing or non-numeric worldId makes parseInt throw during class initialization, so the
   * class fails to load.
   */
  static final int WORLD_ID = Integer.parseInt(
      TARGET.getProperty("worldId"));
  static final String CHANNEL = TARGET.getProperty("channel");

  private ReleaseBinding243() {
  }

  static HttpUrl configUrl() {
    return CONFIG_URL;
  }

  /**
   * A missing installation property counts as staging. Production is allowed only when WORLD_ID is
   * 302, and any other value throws.
   */
  static String storageName() throws IOException {
    return switch (TARGET.getProperty("installation", "staging")) {
      case "staging" -> "OSastraClient243Staging";
      case "production" -> {
        if (WORLD_ID != 302) {
          throw new IOException("Production installation requires World302");
        }
        yield "OSastraClient243";
      }
      default -> throw new IOException("Unknown r243 Windows installation mode");
    };
  }

  public static OkHttpClient build(OkHttpClient.Builder builder) {
    // Redirects are off because the allowlist runs in an application interceptor, which sees only
    // the original request. A redirect followed inside chain.proceed would never be checked.
    // Proxies and cookies are also disabled.
    return builder
        .followRedirects(false)
        .followSslRedirects(false)
        .proxy(Proxy.NO_PROXY)
        .cookieJar(CookieJar.NO_COOKIES)
        .addInterceptor(chain -> {
          var request = chain.request();
          if (request.method().equals("GET")) {
            // The config is served from the embedded, hash-checked copy
            if (request.url().equals(CONFIG_URL)) {
              // A 200 response is built locally and the network is never contacted.
              return new Response.Builder()
                  .request(request)
                  .protocol(Protocol.HTTP_1_1)
                  .code(200)
                  .message("OK")
                  .body(ResponseBody.create(
                      MediaType.get("text/plain; charset=utf-8"), CONFIG))
                  .build();
            }
            // Non-GET methods and GET requests with limit 0 both fall through to the throw below.
            int limit = publicDataLimit(request.url());
            if (limit > 0) {
              return fetchPublicData(chain, request.url(), limit);
            }
          }
          throw new IOException("HTTP route outside the approved r243 client routes");
        })
        .build();
  }

  // Size limit in bytes for an allowed public URL, or 0 when the URL is not allowed
  static int publicDataLimit(HttpUrl url) {
    if (PUBLIC_ITEM_DATA.contains(url)) {
      return 4 * MIB;
    }
    if (HUB_COUNTS.equals(url)) {
      return MIB;
    }
    if (!url.isHttps() || !url.host().equals(HUB_HOST) || url.port() != 443
        || url.query() != null || url.fragment() != null
        || !url.username().isEmpty() || !url.password().isEmpty()) {
      return 0;
    }
    // The encoded path keeps %XX sequences as they are, and the patterns allow no '%', so
    // percent-encoded paths never match.
    var path = url.encodedPath();
    if (HUB_MANIFESTS.contains(path)) {
      return 8 * MIB;
    }
    if (HUB_ICON.matcher(path).matches()) {
      return 4 * MIB;
    }
    if (HUB_JAR.matcher(path).matches()) {
      return 32 * MIB;
    }
    return 0;
  }

  private static Response fetchPublicData(Interceptor.Chain chain, HttpUrl url,
      int limit) throws IOException {
    // A fresh GET carries only the URL and a User-Agent, so headers from the caller's request are
    // not forwarded.
    var request = new Request.Builder()
        .url(url)
        .header("User-Agent", "RuneLite/1.13.8")
        .build();
    try (var response = chain.proceed(request)) {
      var body = response.body();
      // contentLength is -1 when the length is unknown, which passes this check; the bounded read
      // below covers that case.
      if (body == null || body.contentLength() > limit) {
        throw new IOException("Invalid size for RuneLite public data");
      }
      // Reading at most limit + 1 bytes shows an oversize body without reading all of it. With a
      // limit of 1048576, getting 1048577 bytes throws.
      var data = body.byteStream().readNBytes(limit + 1);
      if (data.length > limit) {
        throw new IOException("RuneLite public data exceeds the response limit");
      }
      // The body is replaced with an in-memory copy because try-with-resources closes the
      // original. Status and headers are kept.
      return response.newBuilder()
          .body(ResponseBody.create(body.contentType(), data))
          .build();
    }
  }

  /**
   * Returns exactly one members world with id WORLD_ID at the gameHost address. The list is copied
   * into an ArrayList, so the result is mutable, unlike List.of.
   */
  public static WorldResult one() {
    var world = World.builder()
        .id(WORLD_ID)
        .types(EnumSet.of(WorldType.MEMBERS))
        .address(TARGET.getProperty("gameHost"))
        .activity("VellaBex")
        .region(WorldRegion.GERMANY)
        .players(0)
        .build();
    var result = new WorldResult();
    result.setWorlds(new ArrayList<>(List.of(world)));
    return result;
  }

  static Path enginePath() throws Exception {
    // Exactly one client.class must be visible, and it must come from a jar. The jar's real path
    // is hashed in full by streaming it into a null output. The lowercase hex from HexFormat.of()
    // must equal engineSha256 exactly, so that property needs lowercase hex.
    var resources = Collections.list(ReleaseBinding243.class.getClassLoader()
        .getResources("client.class"));
    if (resources.size() != 1 || !resources.getFirst().getProtocol().equals("jar")) {
      throw new IOException("Expected one injected r243 engine on the application classpath");
    }
    var connection = (JarURLConnection) resources.getFirst().openConnection();
    var path = Path.of(connection.getJarFileURL().toURI()).toRealPath();
    var digest = MessageDigest.getInstance("SHA-256");
    try (var source = new DigestInputStream(Files.newInputStream(path), digest)) {
      source.transferTo(OutputStream.nullOutputStream());
    }
    if (!HexFormat.of().formatHex(digest.digest())
        .equals(TARGET.getProperty("engineSha256"))) {
      throw new IOException("The injected engine differs from the signed r243 application");
    }
    return path;
  }

  /**
   * A missing resource or a read error becomes ExceptionInInitializerError, so the class never
   * initializes.
   */
  private static Properties loadTarget() {
    try (var in = ReleaseBinding243.class.getResourceAsStream("/vellabex-r243-target.properties")) {
      if (in == null) {
        throw new IOException("Missing r243 target");
      }
      var properties = new Properties();
      properties.load(in);
      return properties;
    } catch (IOException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  private static byte[] loadConfig() {
    try (var in = ReleaseBinding243.class.getResourceAsStream("/vellabex-r243-jav-config.ws")) {
      if (in == null) {
        throw new IOException("Missing approved jav_config");
      }
      // Reads at most 16385 bytes. A larger file yields exactly that many and fails the length
      // check even if its prefix hashed correctly.
      var config = in.readNBytes(16 * 1024 + 1);
      var digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(config));
      if (config.length > 16 * 1024
          || !digest.equals(TARGET.getProperty("configSha256"))) {
        throw new IOException("The embedded jav_config differs from the approved r243 target");
      }
      return config;
    } catch (IOException | NoSuchAlgorithmException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }
}
