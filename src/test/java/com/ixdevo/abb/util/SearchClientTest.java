/*
 * Plain JUnit tests of SearchClient's statically imported helpers: response validation,
 * endpoint-to-URL mapping, text rendering, client version discovery and SearchResult.of. The
 * @Before method installs a DrawerConfig with domain d, ping and home URLs and header names, which
 * the helpers read through AppConfig. Helpers v and u return either the helper's result or the
 * class of the exception it threw, so one assertEquals covers both outcomes. The version test
 * swaps in an OkHttp client whose interceptor answers every request locally from the ping and home
 * fields.
 */
package com.ixdevo.abb.util;

import static com.ixdevo.abb.util.SearchClient.*;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.api.model.config.DrawerConfig;
import com.ixdevo.abb.downloader.SdkInitializer;
import com.ixdevo.abb.exceptions.*;
import com.ixdevo.abb.extractor.*;
import com.ixdevo.abb.extractor.libs.json.core.*;

import okhttp3.*;

import org.junit.*;

import java.lang.reflect.Field;
import java.util.*;

public class SearchClientTest {

    /**
     * B is a JSON array of 31 zeros, long enough to pass validateResponse's length check where
     * "[]" fails. U is a URL on the configured domain d.
     */
    static final String B = "[" + "0,".repeat(30) + "0]", U = "http://d/s";
    /**
     * Bodies the interceptor returns: ping for path /ping, home for any other path.
     */
    String ping, home;

    @Before
    public void up() {
        // Gson's lenient parsing accepts the unquoted keys and values in this config text.
        AppConfig.getInstance().setConfig(new Gson().fromJson("{apiConstants:{domain:d,pingUrl:'http://h/ping',"
                + "homeUrl:'http://h/home',clientVersion:'1.0',requestFlagHeader:F,clientVersionHeader:V}}", DrawerConfig.class));
    }

    static Object v(int c, String u, String t, String b) {
        try {
            // A null content type gives an empty header map; otherwise the single header is stored
            // under lower-case content-type.
            return validateResponse(new HttpResponse(c, "M", t == null ? Map.of() : Map.of("content-type", List.of(t)), b, u));
        } catch (Exception e) {
            return e.getClass();
        }
    }

    static JsonNode j(String s) throws Exception {
        return (JsonNode) JsonParser.getInstance().parse(s);
    }

    static Object u(String s) {
        try {
            return getEndpointUrl(j(s));
        } catch (Exception e) {
            return e.getClass();
        }
    }

    // Rule: validateResponse refuses 404 (before the length check), short bodies, the domain's error paths and HTML
    @Test
    public void validateResponses() {
        assertEquals(NotFoundException.class, v(404, U, null, ""));
        assertEquals(NetworkException.class, v(200, U, null, "[]"));
        // Host D matches the configured domain d regardless of case, and the query string does not
        // change the outcome.
        assertEquals(NotFoundException.class, v(200, "http://d/error", null, B));
        assertEquals(NotFoundException.class, v(200, "http://D/OOPS?x=1", null, B));
        // The same /error path on another host passes, and the body comes back unchanged.
        assertEquals(B, v(200, "http://other.org/error", null, B));
        // The HTML check ignores case and the charset parameter.
        assertEquals(NetworkException.class, v(200, U, "Text/HTML; charset=utf-8", B));
        assertEquals(B, v(200, U, "application/json", B));
    }

    // Rule: getEndpointUrl per endpoint kind
    @Test
    public void endpointUrls() {
        // A /redirect link yields its q parameter, percent-decoded; without q the result is null.
        assertEquals("https://a.b/c?d=1", u("{urlEndpoint:{url:'/redirect?e=x&q=https%3A%2F%2Fa.b%2Fc%3Fd%3D1'}}"));
        assertNull(u("{urlEndpoint:{url:'/redirect?e=x'}}"));
        // An absolute url is kept as given, while a relative one that is not a redirect gives
        // null.
        assertEquals("http://a.b/c", u("{urlEndpoint:{url:'http://a.b/c'}}"));
        assertNull(u("{urlEndpoint:{url:'/feed'}}"));
        // A browseId starting with UC maps to /channel/ on the domain. Any other id falls back to
        // canonicalBaseUrl, and without one the mapping throws.
        assertEquals("https://d/channel/UCx", u("{browseEndpoint:{browseId:'UCx',canonicalBaseUrl:'/c/y'}}"));
        assertEquals("https://d/c/y", u("{browseEndpoint:{browseId:'FEx',canonicalBaseUrl:'/c/y'}}"));
        assertEquals(NetworkException.class, u("{browseEndpoint:{browseId:'FEx'}}"));
        assertEquals("https://d/watch?v=v&amp;list=L&amp;t=42", u("{watchEndpoint:{videoId:'v',playlistId:'L',startTimeSeconds:42}}"));
        assertEquals("https://d/watch?v=v", u("{watchEndpoint:{videoId:'v'}}"));
        assertEquals("https://d/playlist?list=L", u("{watchPlaylistEndpoint:{playlistId:'L'}}"));
        assertNull(u("{searchEndpoint:{query:'q'}}"));
    }

    // Rule: getText reads simpleText before runs, links runs in HTML, and gives null for no text
    @Test
    public void texts() throws Exception {
        assertEquals("a", getText(j("{simpleText:'a',runs:[{text:'b'}]}"), true));
        // Three runs: plain text with a newline and two spaces, a run linking to an absolute url,
        // and a run whose search endpoint has no url.
        String r = "{runs:[{text:'x\\n  y'},{text:'L',navigationEndpoint:{urlEndpoint:{url:'http://h/p'}}},{text:'N',navigationEndpoint:{searchEndpoint:{}}}]}";
        assertEquals("x\n  yLN", getText(j(r), false));
        // In HTML mode the newline becomes <br> and the two spaces become a space plus &nbsp;. The
        // link run becomes an anchor, and the search run stays plain text.
        assertEquals("x<br> &nbsp;y<a href=\"http://h/p\">L</a>N", getText(j(r), true));
        assertNull(getText(j("{}"), false));
        assertNull(getText(j("{runs:[]}"), false));
    }

    Object version(String p, String services, String extra) throws Exception {
        // cachedClientVersion is a private static cache; clearing it by reflection makes each call
        // find the version afresh.
        Field f = SearchClient.class.getDeclaredField("cachedClientVersion");
        f.setAccessible(true);
        f.set(null, null);
        ping = p;
        // The home page carries ytInitialData with the given service entries, followed by extra
        // text for the page regexes to match.
        home = "window[\"ytInitialData\"] = {responseContext:{serviceTrackingParams:[" + services + "]}};" + extra;
        try {
            return getClientVersion();
        } catch (NetworkException e) {
            return e.getClass();
        }
    }

    // Rule: getClientVersion takes the configured version if the ping answers, else CSI cver, the page's regexes, then ECATCHER
    @Test
    public void clientVersions() throws Exception {
        // Every request gets a 200 answer: the ping body for path /ping, the home body for
        // anything else.
        SdkInitializer.init(new OkHttpClient.Builder().addInterceptor(c -> new Response.Builder().request(c.request())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null,
                        c.request().url().encodedPath().equals("/ping") ? ping : home)).build()));
        SdkConfigurator.init(SdkInitializer.getInstance());
        String csi = "{service:CSI,params:[{key:cver,value:'2.0'}]}", ec = "{service:ECATCHER,params:[{key:client.version,value:'4.0'}]}";
        String re = "\"INNERTUBE_CONTEXT_CLIENT_VERSION\":\"3.0\"";
        // A ping body that passes validation keeps the configured 1.0.
        assertEquals("1.0", version(B, csi, re));
        // With "{}" the ping fails, and CSI's cver 2.0 wins even though the ECATCHER entry comes
        // first.
        assertEquals("2.0", version("{}", ec + "," + csi, re));
        ping = B;
        // The cache was not cleared, so 2.0 comes back even though the ping would now pass.
        assertEquals("2.0", getClientVersion());
        // Without CSI, the page's INNERTUBE_CONTEXT_CLIENT_VERSION 3.0 is taken before ECATCHER's
        // 4.0. A client.version=5.0 in the page also wins over ECATCHER.
        assertEquals("3.0", version("{}", ec, re));
        assertEquals("5.0", version("{}", ec, "client.version=5.0"));
        assertEquals("4.0", version("{}", ec, ""));
        assertEquals(NetworkException.class, version("{}", "", ""));
    }

    // Rule: SearchResult.of keeps an empty correction and next page as null
    @Test
    public void resultOf() {
        SearchResult s = SearchResult.of(new ArrayList<>(), "", ""), t = SearchResult.of(new ArrayList<>(), "c", "u");
        // Concatenation prints nulls as "null", so the expected string proves both empty arguments
        // became null while c and u were kept.
        assertEquals("nullnullcu", s.correction + s.nextPageToken + t.correction + t.nextPageToken);
    }
}
