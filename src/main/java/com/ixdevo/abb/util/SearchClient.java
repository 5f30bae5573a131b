/*
 * Runs music searches and turns the JSON responses into SearchResult objects delivered on the
 * Android main thread. When settings.proxyMode is 1, search asks ApiClient.RatingService for the
 * first page only. Otherwise it fetches the configured search URL, or a continuation URL from an
 * earlier result, walks the response with keys from ApiConstants, and turns videoRenderer entries
 * into items through collectStreams. Every request sends a client version header that
 * getClientVersion works out once and caches in a static field, and JSON bodies pass through
 * validateResponse before parsing. Failures in getSuggestion or getNextPageUrl are swallowed, so
 * the items still come back.
 */
package com.ixdevo.abb.util;

import android.util.Log;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.api.data.config.ApiConstants;
import com.ixdevo.abb.extractor.HttpResponse;
import com.ixdevo.abb.extractor.RegexUtil;
import com.ixdevo.abb.extractor.SdkConfigurator;
import com.ixdevo.abb.extractor.StringUtils;
import com.ixdevo.abb.exceptions.ConfigException;
import com.ixdevo.abb.exceptions.FormatException;
import com.ixdevo.abb.exceptions.NetworkException;
import com.ixdevo.abb.exceptions.NotFoundException;
import com.ixdevo.abb.extractor.libs.json.core.JsonArray;
import com.ixdevo.abb.extractor.libs.json.core.JsonNode;
import com.ixdevo.abb.extractor.libs.json.core.JsonParseException;
import com.ixdevo.abb.extractor.libs.json.core.JsonParser;
import com.ixdevo.abb.model.ListItem;
import com.ixdevo.abb.model.SourceType;

import com.google.gson.annotations.SerializedName;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchClient {

    public static String TAG = "SearchUtility";

    /**
     * page is used only on the proxy path. A non-null nextPageUrlParam selects the continuation
     * path, and options is the filter string inserted into the URL format. Off the proxy path, a
     * failure arrives as a SearchResult carrying an error rather than as onError.
     */
    public static Observable<SearchResult> search(final String query, final int page, final String options, final String nextPageUrlParam) {

        // This is set to true once a page has been parsed or the attempt has failed in the catch
        // below, and the condition at the end of the chain reads it, so the request runs once.
        AtomicBoolean finished = new AtomicBoolean(false);
        Log.d(TAG, "search: isProxy="+AppConfig.getInstance().settings.proxyMode);

        if(AppConfig.getInstance().settings.proxyMode == 1) {

            Log.d(TAG, "search: proxy page=" + page);
            return Observable.fromPublisher(new Flowable<SearchResult>() {
                @Override
                protected void subscribeActual(org.reactivestreams.Subscriber<? super SearchResult> subscriber) {
                    // At most one result is sent, and the call runs on the subscribing thread, so
                    // there is nothing to request or cancel here.
                    subscriber.onSubscribe(new org.reactivestreams.Subscription() {
                        @Override
                        public void request(long n) {
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                    // Later pages get an empty list with a null nextPageToken, so paging stops
                    // after the first page.
                    if (page > 1) {
                        subscriber.onNext(SearchResult.of(new ArrayList<SearchResultItem>()));
                        subscriber.onComplete();
                        return;
                    }

                    ApiClient.RatingService.fetch(query).subscribe(result -> {
                        // A result without success reaches the subscriber as onError.
                        if (result.success) {
                            subscriber.onNext(SearchResult.of(result.items));
                            subscriber.onComplete();
                        }else {
                            subscriber.onError(new Exception("Api returned error."));
                        }
                    });
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }


        ApiConstants constants = AppConfig.getInstance().settings.apiConstants;

        // The chain ends after one attempt, whether it parsed a result or failed
        return Flowable.just(1).map(nextPageInt -> {
            try {
                // Continuation path: element 1 of the JSON array holds "response", and the items
                // sit under continuationContents.itemSectionContinuation. There is no suggestion
                // on this path.
                if (nextPageUrlParam != null) {
                    JsonArray ajaxJson = fetchJson(nextPageUrlParam);
                    JsonNode searchNextpageJson = ajaxJson.getObject(1).get("response");
                    JsonNode itemJson = searchNextpageJson.get("continuationContents").get("itemSectionContinuation");
                    ArrayList<SearchResultItem> items = new ArrayList<>();
                    items.addAll(collectStreams(itemJson.getArray(constants.contentsKey)));
                    String nextPageUrl;
                    try {
                        // If building the next page URL fails, it becomes "", which
                        // SearchResult.of stores as a null token.
                        nextPageUrl = buildNextPageUrl(itemJson.getArray(constants.continuationsKey), query, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                        nextPageUrl = "";
                    }
                    finished.set(true);
                    return SearchResult.of(items, "", nextPageUrl);
                }
                // The query is form-encoded before it goes into the format, so "a b" becomes
                // "a+b".
                String url = String.format(constants.searchUrlFormat, URLEncoder.encode(query, "UTF-8"), options);
                Map<String, List<String>> headers = new HashMap<>();
                headers.put(constants.requestFlagHeader, Collections.singletonList("1"));
                headers.put(constants.clientVersionHeader, Collections.singletonList(getClientVersion()));

                String response = validateResponse(SdkConfigurator.getInstance().fetch(url, headers));
                // The body must be a JSON array whose element 1 holds "response". A cast or lookup
                // failure lands in the outer catch.
                JsonNode ajaxJson = ((JsonArray) JsonParser.getInstance().parse(response)).getObject(1);

                JsonNode searchJson = ajaxJson.get("response");
                JsonArray itemJson = searchJson.get(constants.contentsKey).get(constants.resultsRendererKey).get("primaryContents").get(constants.sectionListKey).getArray(constants.contentsKey);
                ArrayList<SearchResultItem> items = new ArrayList<>();
                // Each section in the list contributes its item section's contents, in order.
                for (Object object : itemJson) {
                    JsonNode node = (JsonNode) object;
                    items.addAll(collectStreams(node.get(constants.itemSectionKey).getArray(constants.contentsKey)));
                }
                String suggestion;
                try {
                    suggestion = getSuggestion(searchJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    suggestion = "";
                }
                String nextPageUrl = "";
                try {
                    nextPageUrl = getNextPageUrl(searchJson, query, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finished.set(true);
                return SearchResult.of(items, suggestion, nextPageUrl);
            } catch (Exception e) {
                finished.set(true);
                return SearchResult.ofError(e);
            }
        }).repeatUntil(() -> finished.get()).toObservable().onErrorReturn(throwable -> SearchResult.ofError(new Exception(throwable))).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    }

    public static String getPlainText(JsonNode textObject) throws NetworkException {
        return getText(textObject, false);
    }

    /**
     * Checks the endpoint types in a fixed order: urlEndpoint, browseEndpoint, watchEndpoint, then
     * watchPlaylistEndpoint. Returns null for any other type, and for a url that neither is a
     * redirect nor starts with "http". The browse branch can throw when there is no usable id or
     * path.
     */
    public static String getEndpointUrl(JsonNode navigationEndpoint) throws NetworkException {
        String baseUrl = AppConfig.getInstance().settings.apiConstants.domain;
        if (navigationEndpoint.has("urlEndpoint")) {
            final String url = navigationEndpoint.get("urlEndpoint").getString("url");
            if (url.startsWith("/redirect?")) {
                // Only the q parameter is taken and URL-decoded, so "/redirect?x=1&q=abc%20d"
                // yields "abc d". A redirect without q falls through and returns null.
                final String[] params = url.substring("/redirect?".length()).split("&");
                for (String pr : params) {
                    if (pr.split("=")[0].equals("q")) {
                        try {
                            return URLDecoder.decode(pr.split("=")[1], "UTF-8");
                        } catch (UnsupportedEncodingException ignored) {
                            return null;
                        }
                    }
                }
            } else if (url.startsWith("http")) {
                return url;
            }
        } else if (navigationEndpoint.has("browseEndpoint")) {
            final JsonNode browseEndpoint = navigationEndpoint.get("browseEndpoint");
            final String canonicalBaseUrl = browseEndpoint.getString("canonicalBaseUrl");
            final String id = browseEndpoint.getString("browseId");
            // An id starting with "UC" is given priority and becomes a channel URL. Otherwise
            // canonicalBaseUrl is appended to the domain.
            if (id != null && id.startsWith("UC")) {
                return "https://" + baseUrl + "/channel/" + id;
            } else if (!StringUtils.isEmpty(canonicalBaseUrl)) {
                return "https://" + baseUrl + canonicalBaseUrl;
            } else {
                throw new NetworkException(
                        "canonicalBaseUrl is null and browseId is not a channel (\"" + browseEndpoint + "\")");
            }
        } else if (navigationEndpoint.has("watchEndpoint")) {
            // Parameters are joined with "&amp;" rather than "&", so the URL is already escaped
            // for the href that getText writes.
            final StringBuilder url = new StringBuilder();
            url.append("https://" + baseUrl + "/watch?v=");
            url.append(navigationEndpoint.get("watchEndpoint").getString("videoId"));
            if (navigationEndpoint.get("watchEndpoint").has("playlistId")) {
                url.append("&amp;list=");
                url.append(navigationEndpoint.get("watchEndpoint").getString("playlistId"));
            }
            if (navigationEndpoint.get("watchEndpoint").has("startTimeSeconds")) {
                url.append("&amp;t=");
                url.append(navigationEndpoint.get("watchEndpoint").getNumber("startTimeSeconds"));
            }
            return url.toString();
        } else if (navigationEndpoint.has("watchPlaylistEndpoint"))
            return "https://" + baseUrl + "/playlist?list="
                    + navigationEndpoint.get("watchPlaylistEndpoint").getString("playlistId");

        return null;
    }

    /**
     * Sends the same two headers as the first-page request in search, then validates the body.
     * Parse errors are rethrown as NetworkException, and the parsed value is cast to an array.
     */
    public static JsonArray fetchJson(String url) throws NetworkException, FormatException, IOException {
        ApiConstants constants = AppConfig.getInstance().settings.apiConstants;
        Map<String, List<String>> headers = new HashMap<>();
        headers.put(constants.requestFlagHeader, Collections.singletonList("1"));
        headers.put(constants.clientVersionHeader, Collections.singletonList(getClientVersion()));

        String response = validateResponse(SdkConfigurator.getInstance().fetch(url, headers));
        try {
            return (JsonArray) JsonParser.getInstance().parse(response);
        } catch (JsonParseException e) {
            throw new NetworkException("Could not parse JSON", e);
        }
    }

    /**
     * Sends the configured clientVersion directly instead of calling getClientVersion, which
     * itself calls this method. A body longer than 50 characters counts as available, which
     * matches the length check in validateResponse.
     */
    public static boolean isServiceAvailable() throws FormatException, IOException {
        ApiConstants constants = AppConfig.getInstance().settings.apiConstants;
        final String url = constants.pingUrl;
        Map<String, List<String>> headers = new HashMap<>();
        headers.put(constants.requestFlagHeader, Collections.singletonList("1"));
        headers.put(constants.clientVersionHeader, Collections.singletonList(constants.clientVersion));
        return SdkConfigurator.getInstance().fetch(url, headers).getBody().length() > 50;
    }

    /**
     * A backgroundPromoRenderer entry aborts the whole page by throwing its text as a
     * ConfigException. A video entry that fails to parse is skipped and the rest continue. Channel
     * and playlist entries are only logged and never added.
     */
    private static ArrayList<SearchResultItem> collectStreams(JsonArray searchResults) throws ConfigException, NetworkException {
        ArrayList<SearchResultItem> streamList = new ArrayList<>();
        for (Object object : searchResults) {
            JsonNode searchResult = (JsonNode) object;

            if (searchResult.has("backgroundPromoRenderer")) {
                throw new ConfigException(getPlainText(searchResult.get("backgroundPromoRenderer").get("bodyText")));
            }

            if (searchResult.has("videoRenderer")) {
                JsonNode item = searchResult.get("videoRenderer");
                VideoRendererParser videoRendererParser = new VideoRendererParser(item);
                try {
                    SearchResultItem videoItem = videoRendererParser.parse();
                    streamList.add(videoItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (searchResult.has("channelRenderer")) {
                Log.d(TAG, "collectStreamsFrom: channel");
            } else if (searchResult.has("playlistRenderer")) {
                Log.d(TAG, "collectStreamsFrom: playlist");
            }

        }
        return streamList;
    }

    /**
     * A simpleText field takes precedence over runs, and an empty runs array gives null. When html
     * is true, a run whose navigationEndpoint resolves to a non-empty URL is wrapped in an anchor,
     * so exceptions from getEndpointUrl propagate from here.
     */
    public static String getText(JsonNode textObject, boolean html) throws NetworkException {
        if (StringUtils.isEmpty(textObject)) return null;
        if (textObject.has("simpleText")) return textObject.getString("simpleText");

        final JsonArray runs = textObject.getArray("runs");
        if (runs.isEmpty()) return null;

        final StringBuilder textBuilder = new StringBuilder();

        for (Object object : runs) {
            JsonNode run = (JsonNode) object;
            String text = run.getString("text");
            if (html && run.has("navigationEndpoint")) {
                final String url = getEndpointUrl(run.get("navigationEndpoint"));
                if (!StringUtils.isEmpty(url)) {
                    textBuilder.append("<a href=\"");
                    textBuilder.append(url);
                    textBuilder.append("\">");
                    textBuilder.append(text);
                    textBuilder.append("</a>");
                    continue;
                }
            }
            textBuilder.append(text);
        }
        String result = textBuilder.toString();
        // For example, "a\n  b" becomes "a<br> &nbsp;b". Leading runs of spaces survive in HTML.
        if (html) result = result.replaceAll("\\n", "<br>").replaceAll("  ", " &nbsp;");

        return result;
    }

    /**
     * Checks run in this order: a 404 status, a body shorter than 50 characters, the response URL
     * being the configured domain with path /oops or /error, and then an HTML content type. The
     * body is returned only if it passes all four.
     */
    public static String validateResponse(final HttpResponse httpResponse) throws NetworkException, MalformedURLException {
        if (httpResponse.getStatusCode() == 404) throw new NotFoundException("Not found (\"" + httpResponse.getStatusCode() + " " + httpResponse.getStatusMessage() + "\")");

        String responseBody = httpResponse.getBody();

        if (responseBody.length() < 50) throw new NetworkException("JSON response is too short");

        final URL url = new URL(httpResponse.getUrl());
        if (url.getHost().equalsIgnoreCase(AppConfig.getInstance().settings.apiConstants.domain)) {
            final String path = url.getPath();

            if (path.equalsIgnoreCase("/oops") || path.equalsIgnoreCase("/error")) {
                throw new NotFoundException("Content unavailable");
            }
        }
        final String contentType = httpResponse.getHeader("Content-Type");
        if (contentType != null && contentType.toLowerCase().contains("text/html")) {
            throw new NetworkException("Got HTML document, expected JSON response (latest url was: \"" + httpResponse.getUrl() + "\")");
        }

        return responseBody;
    }

    /**
     * The lazy group stops at the first "};" after the assignment, and the lenient parser reads
     * that object. Both a missing match and a parse failure become NetworkException.
     */
    public static JsonNode parseInitialData(String html) throws NetworkException {
        try {
            return (JsonNode) JsonParser.getLenient().parse(RegexUtil.find("window\\[\"ytInitialData\"\\]\\s*=\\s*(\\{.*?\\});", html));
        } catch (JsonParseException | RegexUtil.RegexException e) {
            throw new NetworkException("Could not get ytInitialData", e);
        }
    }

    /**
     * Shared by every caller for the life of the process. An empty value counts as unset, so the
     * lookup is repeated.
     */
    private static String cachedClientVersion;

    /**
     * Tries the cache, then the configured version if the ping succeeds, then the home page. On
     * the home page, a CSI "cver" parameter is returned at once, while an ECATCHER
     * "client.version" is only kept as a fallback. After that it tries three regexes on the raw
     * HTML and finally the fallback, throwing if none of these yields a value. Each successful
     * source is stored in the cache.
     */
    public static String getClientVersion() throws NetworkException, FormatException, IOException {
        if (!StringUtils.isEmpty(cachedClientVersion)) return cachedClientVersion;

        if(isServiceAvailable()) {
            return cachedClientVersion = AppConfig.getInstance().settings.apiConstants.clientVersion;
        }

        final String url = AppConfig.getInstance().settings.apiConstants.homeUrl;
        final String html = SdkConfigurator.getInstance().fetch(url).getBody();

        JsonNode initData = parseInitialData(html);
        JsonArray serviceTrackingParams = initData.get("responseContext").getArray("serviceTrackingParams");
        String clientVersionBackup = null;
        for (Object serviceObject : serviceTrackingParams) {
            JsonNode service = (JsonNode) serviceObject;
            if (service.getString("service").equals("CSI")) {
                for (Object paramObject : service.getArray("params")) {
                    JsonNode param = (JsonNode) paramObject;
                    final String key = param.getString("key");
                    if (key != null && key.equals("cver")) {
                        return cachedClientVersion = param.getString("value");
                    }
                }
            } else if (service.getString("service").equals("ECATCHER")) {
                for (Object paramObject : service.getArray("params")) {
                    JsonNode param = (JsonNode) paramObject;
                    final String key = param.getString("key");
                    if (key != null && key.equals("client.version")) {
                        // If several ECATCHER parameters match, the last one wins.
                        clientVersionBackup = param.getString("value");
                    }
                }
            }
        }
        String[] regexArray = {
                "INNERTUBE_CONTEXT_CLIENT_VERSION\":\"([0-9\\.]+?)\"",
                "innertube_context_client_version\":\"([0-9\\.]+?)\"",
                "client.version=([0-9\\.]+)",
        };
        // A regex that finds nothing or throws is ignored, and the next one is tried.
        for (String regex : regexArray) {
            try {
                final String clientVersionMatch = RegexUtil.find(regex, html);
                if (!StringUtils.isEmpty(clientVersionMatch)) {
                    return cachedClientVersion = clientVersionMatch;
                }
            } catch (Exception ignored) {
            }
        }
        if (clientVersionBackup == null) {
            throw new NetworkException("Could not get client version");
        }
        return cachedClientVersion = clientVersionBackup;
    }

    /**
     * Looks only at the first content item of the first section. A didYouMeanRenderer takes
     * precedence over a showingResultsForRenderer, and "" means there is no correction. search
     * catches anything thrown here.
     */
    public static String getSuggestion(JsonNode searchJson) throws NetworkException{
        ApiConstants constants = AppConfig.getInstance().settings.apiConstants;

        JsonArray contentsArray = searchJson.get(constants.contentsKey)
                .get(constants.resultsRendererKey)
                .get("primaryContents")
                .get(constants.sectionListKey)
                .getArray(constants.contentsKey);

        JsonNode itemSectionRendererContentsArray = contentsArray.getObject(0).get(constants.itemSectionKey);

        JsonNode didYouMeanInnerObject = itemSectionRendererContentsArray.getArray(constants.contentsKey)
                .getObject(0).get("didYouMeanRenderer");
        JsonNode showingResultsForInnerObject = itemSectionRendererContentsArray.getArray(constants.contentsKey)
                .getObject(0).get("showingResultsForRenderer");


        if (!didYouMeanInnerObject.isEmpty())
            return StringUtils.getString(didYouMeanInnerObject, constants.suggestionTextKey);

        if (showingResultsForInnerObject != null)
            return getPlainText(showingResultsForInnerObject.get("correctedQuery"));

        return "";
    }

    /**
     * Takes the continuations of the first section only. The resulting URL is later passed back to
     * search as nextPageUrlParam and fetched by fetchJson.
     */
    public static String getNextPageUrl(JsonNode searchJson, String query, String searchFilter) throws UnsupportedEncodingException {
        ApiConstants constants = AppConfig.getInstance().settings.apiConstants;
        JsonArray continuationsJson = searchJson.get(constants.contentsKey)
                .get(constants.resultsRendererKey)
                .get("primaryContents")
                .get(constants.sectionListKey)
                .getArray(constants.contentsKey)
                .getObject(0)
                .get(constants.itemSectionKey)
                .getArray(constants.continuationsKey);

        return buildNextPageUrl(continuationsJson, query, searchFilter);
    }

    /**
     * Uses the nextContinuationData of the first continuation. The same token is sent as both
     * ctoken and continuation, and pbj=1 is added to the same search URL that search builds for
     * the first page.
     */
    private static String buildNextPageUrl(JsonArray continuationsJson, String query, String searchFilter) throws UnsupportedEncodingException {
        ApiConstants constants = AppConfig.getInstance().settings.apiConstants;
        if (StringUtils.isEmpty(continuationsJson)) return "";
        JsonNode continuationJson = continuationsJson.getObject(0).get("nextContinuationData");
        String nextContinuation = continuationJson.getString("continuation");
        final String clickTrackingParams = continuationJson.getString("clickTrackingParams");
        String url = String.format(constants.searchUrlFormat, URLEncoder.encode(query, "UTF-8"), searchFilter);
        return url + "&pbj=1&ctoken=" + nextContinuation + "&continuation=" + nextContinuation + "&itct=" + clickTrackingParams;
    }


    /**
     * A non-null error marks a failed search, and its items list is then empty. A null correction
     * or nextPageToken means that there is none.
     */
    public static class SearchResult {

        public Exception error = null;
        public ArrayList<SearchResultItem> items = new ArrayList<>();
        public String correction =null;
        public String nextPageToken =null;

        public static SearchResult of(ArrayList<SearchResultItem> items) {
            SearchResult sr = new SearchResult();
            sr.items = items;
            sr.correction =null;
            sr.nextPageToken =null;
            return sr;
        }

        /**
         * Empty strings are kept as null, so a caller only needs to test nextPageToken for null to
         * know when the last page has been reached.
         */
        public static SearchResult of(ArrayList<SearchResultItem> items, String correction, String nextPageUrl) {
            SearchResult sr = new SearchResult();
            sr.items = items;
            if(correction!=null && correction.length()>0) {
                sr.correction = correction;
            }
            if(nextPageUrl!=null && nextPageUrl.length()>0) {
                sr.nextPageToken = nextPageUrl;
            }
            return sr;
        }

        public static SearchResult ofError(Exception e) {
            SearchResult sr = new SearchResult();
            sr.error = e;
            return sr;
        }

    }

    /**
     * Used both for stream results parsed from JSON, which keep the default source type, and for
     * local files, which set FILE, filePath and fileId. The setters return this so that calls can
     * be chained, and the author field is read from "uploaderTitle".
     */
    public static class SearchResultItem implements ListItem {
        public SearchResultItem setSourceType(SourceType type) {
            this.sourceType = type;
            return this;
        }

        public String filePath;
        public long fileId;
        public SearchResultItem setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public SearchResultItem setFileId(long fileId) {
            this.fileId = fileId;
            return this;
        }

        public SearchResultItem setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public SearchResultItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public SearchResultItem setAuthor(String author) {
            this.author = author;
            return this;
        }

        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("uploaderTitle")
        public String author;
        @SerializedName("duration")
        public String duration;
        @SerializedName("thumbnailUrl")
        public String thumbnailUrl;
        @SerializedName("isRingtone")
        public boolean ringtone = false;

        public SourceType sourceType = SourceType.AUDIO_STREAM;

    }


}
