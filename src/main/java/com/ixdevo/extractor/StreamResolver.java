/*
 * Resolves playable audio or video URLs for a MediaItem by trying the extractors listed in
 * AppConfig in order until one adds a source or the list runs out. Each extractor is dispatched by
 * name. "api" goes through ApiClient. "record" runs a chain of config, download-endpoint and fetch
 * requests and re-polls the fetch until the conversion settles. Any other name is handed to a
 * WebviewFetch. Found URLs are appended to the MediaItem's source lists, which loadSources checks
 * to stop, while the Progress object receives stage codes. The first good config reply is cached
 * on AppConfig and reused by later chains.
 */
package com.ixdevo.extractor;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.model.AudioFormat;
import com.ixdevo.abb.model.AudioSource;
import com.ixdevo.abb.model.ExtractorConfig;
import com.ixdevo.abb.model.MediaItem;
import com.ixdevo.abb.model.SourceType;
import com.ixdevo.abb.model.VideoSource;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.api.response.ApiResponse;
import com.ixdevo.abb.api.response.StepResult;
import com.ixdevo.abb.player.progress.ProgressTracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class StreamResolver {

	/**
	 * System locale, read once when the class loads; fetchConfig sends its display name rendered
	 * in English.
	 */
	private static Locale DEFAULT_LOCALE = Resources.getSystem().getConfiguration().locale;

	private static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Each request path calls this for its own new client. Connections may use TLS 1.0 to 1.2 with
	 * the listed suites. With debug true, a network interceptor logs every URL that reaches the
	 * network, which includes each redirect hop; otherwise HttpLoggingInterceptor logs basic
	 * request and response lines.
	 */
	public static OkHttpClient buildClient(boolean debug) {

		ConnectionSpec legacyTLS = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.supportsTlsExtensions(true)
				.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
				.cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA).build();

		OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
		// Listing CLEARTEXT alongside the TLS spec lets plain http URLs connect too; OkHttp
		// rejects them without it.
		okHttpBuilder.connectionSpecs(Arrays.asList(legacyTLS, ConnectionSpec.CLEARTEXT));
		if (debug) {
			okHttpBuilder.addNetworkInterceptor((Interceptor.Chain chain) -> {
				logWarn("redirect: " +  chain.request().url().toString());
				return chain.proceed(chain.request());
			});
		} else {
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
			okHttpBuilder.addInterceptor(logging);
		}
		return okHttpBuilder.build();
	}

	/**
	 * Emits the MediaItem once, after the extractor loop ends. The index and finish flag are
	 * created per call and shared by every repetition below, so each resubscription made by
	 * repeatUntil picks the next extractor. Example: with audio extractors [api, record], the
	 * first pass tries api; if no source was added, the index becomes 1 and record runs; then the
	 * index reaches 2 and the loop ends either way. takeLast(1) keeps only the final emission.
	 */
	public static Observable<MediaItem> loadSources(Context context, MediaItem mediaItem, SourceType sourceType, ProgressTracker.Progress progress){

		AtomicInteger currentExtractorIndex = new AtomicInteger(0);
		AtomicBoolean finish = new AtomicBoolean(false);

		return Observable.just(mediaItem)
				.flatMap(item -> {
					// Stays null when the index is past the list, including an empty list; the
					// item then passes through unchanged.
					ExtractorConfig extractor = null;

					if (sourceType == SourceType.AUDIO_STREAM) {
						if (currentExtractorIndex.get() < AppConfig.getInstance().settings.extractors.audio.size())
							extractor = AppConfig.getInstance().settings.extractors.audio.get(currentExtractorIndex.get());
					} else {
						if (currentExtractorIndex.get() < AppConfig.getInstance().settings.extractors.video.size())

							extractor = AppConfig.getInstance().settings.extractors.video.get(currentExtractorIndex.get());
					}

					if (extractor != null) {
						logSourceDebug(String.format("Trying %s now!", extractor.name));
						if (extractor.name.equals("api")) {
							// The third argument is the negation of extractor.encrypted. Only the
							// last step counts, and an error becomes a default StepResult, so a
							// failure here falls through to the next extractor instead of reaching
							// onErrorReturn below.
							return ApiClient.execute(AppConfig.buildRequest(sourceType, mediaItem.getVideoId(), !extractor.encrypted), progress)
									.lastOrError()
									.onErrorReturn(e -> new StepResult())
									.flatMapObservable(step -> {
										// Only a successful "download" action adds a source;
										// format, bitrate and size are fixed values, not read from
										// the step.
										if (step.success && step.action.equals("download")) {
											if (sourceType == SourceType.AUDIO_STREAM) {
												mediaItem.getAudioSources().add(new AudioSource(step.url, AudioFormat.MP3, 250));
											} else {
												mediaItem.getVideoSources().add(new VideoSource(step.url, AudioFormat.MPEG_4, "800x600"));
											}
											progress.update(4, 100);
										}
										return Observable.just(mediaItem);
									});
						} else if (extractor.name.equals("record")){
							return loadWithStatusPolling(context, mediaItem, sourceType, progress);
						} else {
							return createFetch(extractor, context, mediaItem, sourceType, progress);
						}

					} else {
						return Observable.just(mediaItem);
					}
				})
				.map(item -> {
					// move on to the next extractor and stop when none are left or a source was found
					currentExtractorIndex.set(currentExtractorIndex.get() + 1);
					// The index is advanced before both checks, so reaching the list size ends the
					// loop, and a found source ends it even when extractors remain.
					if (sourceType == SourceType.AUDIO_STREAM) {
						if (currentExtractorIndex.get() >= AppConfig.getInstance().settings.extractors.audio.size()) {
							finish.set(true);
							logSourceDebug("end of extractors.");
						}
					} else if (currentExtractorIndex.get() >= AppConfig.getInstance().settings.extractors.video.size()) {
						finish.set(true);
						logSourceDebug("end of extractors.");
					}
					// Counts the whole list, so sources already on the item before this call also
					// stop the loop after the first pass.
					if (sourceType == SourceType.AUDIO_STREAM) {
						if (mediaItem.getAudioSources().size() > 0) {
							finish.set(true);
							logSourceDebug("success!");
						}
					} else if (mediaItem.getVideoSources().size() > 0) {
						finish.set(true);
						logSourceDebug("success!");
					}
					return item;
				})
				.onErrorReturn(error -> {
					// Any error ends the whole loop at once with stage -1 instead of moving to the
					// next extractor.
					error.printStackTrace();
					logSourceDebug(String.format("error happened => %s", error.getMessage()));
					finish.set(true);
					progress.update(-1, 0);
					return mediaItem;
				})
				.repeatUntil(finish::get)
				.takeLast(1);
	}


	/**
	 * Returns the AppConfig cache when set, so only the first successful call hits the network.
	 * Otherwise it posts the locale name and app settings as JSON and copies five string fields
	 * into a successful ApiResponse. A missing field makes getString throw; that and any network
	 * failure give a default ApiResponse that is not cached, so the next call retries.
	 */
	private static Observable<ApiResponse> fetchConfig() {
		if (AppConfig.getInstance().cachedResponse != null) {
			return Observable.just(AppConfig.getInstance().cachedResponse);
		}

		return Observable.just(1)
				.flatMap(iteration -> {
					try {
						OkHttpClient client = buildClient(false);
						JSONObject json = new JSONObject();
						json.put("display_name", DEFAULT_LOCALE.getDisplayName(new Locale("en")));
						json.put("passme", AppConfig.getInstance().settings.app.passme);
						json.put("package", AppConfig.getInstance().settings.app.packageName);
						json.put("versionName", AppConfig.getInstance().settings.app.versionName);

						RequestBody data = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
						Request.Builder requestBuilder = new Request.Builder();
						requestBuilder.url(AppConfig.getInstance().settings.app.url);
						requestBuilder.post(data);
						Request request = requestBuilder.build();

						try {
							// execute is synchronous and runs on whatever thread subscribed.
							Response response = client.newCall(request).execute();
							if (response.body() != null) {
								String responseText = response.body().string();
								JSONObject responseJson = new JSONObject(responseText);
								ApiResponse apiResponse = new ApiResponse();
								apiResponse.setSuccess(true);
								apiResponse.put("downUrl", responseJson.getString("downUrl"));
								apiResponse.put("zamankontrol", responseJson.getString("zamankontrol"));
								apiResponse.put("arabulpasskoy", responseJson.getString("arabulpasskoy"));
								apiResponse.put("birpassbk1", responseJson.getString("birpassbk1"));
								apiResponse.put("fbiprepass2", responseJson.getString("fbiprepass2"));

								// The cache is written only after all five fields were read.
								AppConfig.getInstance().cachedResponse = apiResponse;
								return Observable.just(apiResponse);
							} else {
								return Observable.just(new ApiResponse());
							}
						} catch (Exception e) {
							e.printStackTrace();
							return Observable.just(new ApiResponse());
						}
					} catch (Throwable $ex) {
						// Rethrown as is; the onErrorReturn below turns it into a default
						// ApiResponse.
						throw $ex;
					}
				})
				.onErrorReturn(e -> {
					e.printStackTrace();
					return new ApiResponse();
				});
	}

	/**
	 * Uses three values from the config reply. It posts "birpassbk1" and "fbiprepass2" with a
	 * fixed key to the "downUrl" address, then reads six strings naming the fetch hosts and
	 * hashes. An unsuccessful input short-circuits to a default ApiResponse without a request.
	 */
	private static Observable<ApiResponse> requestDownload(ApiResponse previousResult) {
		return Observable.just(1)
				.flatMap(iteration -> {
					try {
						if (!previousResult.success) {
							logError("TubResponse is not success");
							return Observable.just(new ApiResponse());
						}

						OkHttpClient client = buildClient(false);
						JSONObject json = new JSONObject();
						json.put("PackageSHA2048key", "YOUR_PACKAGE_KEY");
						json.put("Primerdifpass1", previousResult.get("birpassbk1"));
						json.put("Secpass2key", previousResult.get("fbiprepass2"));

						RequestBody data = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
						Request.Builder requestBuilder = new Request.Builder();
						requestBuilder.url(previousResult.get("downUrl"));
						requestBuilder.post(data);
						Request request = requestBuilder.build();

						try {
							Response response = client.newCall(request).execute();
							if (response.body() != null) {
								String responseText = response.body().string();
								JSONObject responseJson = new JSONObject(responseText);
								ApiResponse apiResponse = new ApiResponse();
								apiResponse.setSuccess(true);
								apiResponse.put("hash", responseJson.getString("hash"));
								apiResponse.put("hash_yedek", responseJson.getString("hash_yedek"));
								apiResponse.put("site", responseJson.getString("site"));
								apiResponse.put("site_yedek", responseJson.getString("site_yedek"));
								apiResponse.put("site_mp4", responseJson.getString("site_mp4"));
								apiResponse.put("site_mp4_yedek", responseJson.getString("site_mp4_yedek"));
								return Observable.just(apiResponse);
							}
						} catch (Exception e) {
							e.printStackTrace();
							return Observable.just(new ApiResponse());
						}

						// Reached when the reply has no body.
						return Observable.just(new ApiResponse());
					} catch (Throwable $ex) {
						throw $ex;
					}
				})
				.onErrorReturn(e -> {
					e.printStackTrace();
					return new ApiResponse();
				});
	}


	/**
	 * Chains config, download lookup and one fetch request. Audio uses "site" with no extra
	 * parameter; video uses "site_mp4" plus "&type=mp4". useBackup picks "hash_yedek" over "hash".
	 */
	private static Observable<ApiResponse> fetchStream(String videoId, SourceType sourceType, boolean useBackup){
		return fetchConfig()
				.flatMap(StreamResolver::requestDownload)
				.flatMap(previousResult -> {
					if (!previousResult.success) {
						logError("DownResponse is not success");
						return Observable.just(new ApiResponse());
					}

					OkHttpClient client = buildClient(false);
					String site;
					String extra;
					if (sourceType == SourceType.AUDIO_STREAM) {
						site = previousResult.get("site");
						extra = "";
					} else {
						site = previousResult.get("site_mp4");
						extra = "&type=mp4";
					}

					String hash = useBackup ? previousResult.get("hash_yedek") : previousResult.get("hash");
					String urlStr = String.format(site + "fetch?v=%s&%s%s", URLEncoder.encode("https://www.youtube.com/watch?v=" + videoId, "UTF-8"), hash, extra);
					logError("URL IS=>" + urlStr);
					Request.Builder requestBuilder = new Request.Builder();
					requestBuilder.url(urlStr);
					requestBuilder.get();
					Request request = requestBuilder.build();

					try {
						Response response = client.newCall(request).execute();
						if (response.body() != null) {
							String responseText = response.body().string();
							Log.d("XXXRESPONSE", responseText);
							JSONObject responseJson = new JSONObject(responseText);
							ApiResponse apiResponse = new ApiResponse();

							// Add basic fields
							apiResponse.put("status", responseJson.has("status") ? responseJson.getString("status") : "");
							// Missing keys default to "" or 0, so the poller's get and getInt
							// calls always find a value; "ready" is stored as 1 or 0.
							apiResponse.put("step_id", responseJson.has("step_id") ? responseJson.getString("step_id") : "");
							apiResponse.put("url", responseJson.has("url") ? responseJson.getString("url") : "");
							apiResponse.put("video_url", responseJson.has("video_url") ? responseJson.getString("video_url") : "");
							apiResponse.put("step_progress", responseJson.has("step_progress") ? responseJson.getInt("step_progress") : 0);
							apiResponse.put("progress", responseJson.has("progress") ? responseJson.getInt("progress") : 0);
							apiResponse.put("ready", responseJson.has("ready") && responseJson.getBoolean("ready") ? 1 : 0);
							apiResponse.put("message", responseJson.has("message") ? responseJson.getString("message") : "");
							apiResponse.put("timeout", responseJson.has("timeout") ? responseJson.getInt("timeout") : 0);

							logError("status=>" + apiResponse.get("status") + " | step=>" + apiResponse.get("step_id") + " | progress=>" + apiResponse.getInt("progress") + " | step_progress=>" + apiResponse.getInt("step_progress"));

							// A "disabled" message on the first try reruns the whole chain with
							// the hash_yedek variant. The rerun has useBackup true and cannot
							// recurse again, so there is at most one retry, and its config comes
							// from the cache.
							if (!useBackup && apiResponse.get("message").contains("disabled")) {
								return fetchStream(videoId, sourceType, true);
							}

							return Observable.just(apiResponse);
						} else {
							return Observable.just(new ApiResponse());
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Network or JSON failures here yield a default ApiResponse instead of an
						// error signal.
						return Observable.just(new ApiResponse());
					}
				});
	}

	/**
	 * Subscribes on the Android main thread, so WebviewFetch creates and loads its WebviewLoader
	 * there.
	 */
	private static Observable<MediaItem> createFetch(ExtractorConfig extractor, Context context, MediaItem mediaItem, SourceType type, ProgressTracker.Progress progress) {
		return Observable.fromPublisher(new WebviewFetch(context, progress, type, mediaItem, extractor)).subscribeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Polls the conversion service, repeating until the stream is ready or the conversion fails.
	 */
	public static Observable<MediaItem>  loadWithStatusPolling(Context context, MediaItem mediaItem, SourceType type, ProgressTracker.Progress progress) {

		// Shared across repetitions. Each repeat resubscribes to fetchStream and sends a new fetch
		// request, so one pass is one poll.
		AtomicBoolean finish = new AtomicBoolean(false);

		return fetchStream(mediaItem.getVideoId(), type, false)
				.flatMap(result -> {

					if (result.get("status") != null) {
						if (result.get("status").equalsIgnoreCase("ok")){

							// successfully converted
							if(result.get("step_id").equalsIgnoreCase("done") || result.getInt("ready")>0){
								// success
								logError("success url:"+result.get("url"));
								logError("success video_url:"+result.get("video_url"));
								finish.set(true);

								// Reports stage 4 with the server's progress value before adding
								// the source.
								progress.update(4, result.getInt("progress"));

								if (type == SourceType.AUDIO_STREAM) {
									mediaItem.getAudioSources().add(new AudioSource(String.format("https:%s", result.get("url")), AudioFormat.MP3, 250));
								} else {
									mediaItem.getVideoSources().add(new VideoSource(String.format("https:%s", result.get("video_url")), AudioFormat.MPEG_4, "800x600"));
								}

								return Observable.just(mediaItem);
							}
							// next step
							else if(result.get("step_id").equalsIgnoreCase("converting") || result.get("step_id").equalsIgnoreCase("fetching_information")){
								logWarn("converting, step_progress:" + result.getInt("step_progress") + ", will wait " + result.getInt("timeout") + " sec");
								// Blocks the subscribing thread for the server-given number of
								// seconds before the repeat polls again; a missing timeout is 0,
								// so the next poll follows at once. Converting is stage 3.
								Thread.sleep(result.getInt("timeout") * 1000);
								progress.update(3, result.getInt("step_progress"));
								return Observable.just(mediaItem);
							}
							// unknown, anything else
							else {
								logError("step_id is undefined, will finish progress [" + result.get("step_id") + "]");
								finish.set(true);
								progress.update(-1, result.getInt("progress"));
								return Observable.just(mediaItem);
							}
						}
						else if(result.get("status").equalsIgnoreCase("timeout") ||
								result.get("status").equalsIgnoreCase("queued") ||
								result.get("status").equalsIgnoreCase("downloading")
						){
							// waiting for worker
							if(result.get("step_id").equalsIgnoreCase("waiting_for_worker")) {
								logWarn("waiting for worker, will wait " + result.getInt("timeout") + " sec");
								// Waiting and queued states report stage 1 with step_progress.
								Thread.sleep(result.getInt("timeout") * 1000);
								progress.update(1, result.getInt("step_progress"));
								return Observable.just(mediaItem);
							}
							// queue
							else if(result.get("step_id").equalsIgnoreCase("in_queue") || result.get("step_id").equalsIgnoreCase("fetching_information")){
								logWarn("waiting in queue, will wait " + result.getInt("timeout") + " sec");
								Thread.sleep(result.getInt("timeout") * 1000);
								progress.update(1, result.getInt("step_progress"));
								return Observable.just(mediaItem);
							}
							else {
								// Any other step_id under these statuses is handled the same as
								// the queue case.
								logWarn("waiting in queue, will wait " + result.getInt("timeout") + " sec");
								Thread.sleep(result.getInt("timeout") * 1000);
								progress.update(1, result.getInt("step_progress"));
								return Observable.just(mediaItem);
							}
						}
						// fail
						else if(result.get("status").equalsIgnoreCase("error")){
							// Both error paths end polling with stage -1; the "60 minutes" case
							// differs only in its log line.
							if (result.get("message").contains("60 minutes")) {
								logError("status is error, will finish progress [" + result.get("status") + "]");
								finish.set(true);
								progress.update(-1, result.getInt("progress"));
								return Observable.just(mediaItem);
							}
							logError("status is error, will try alternative [" + result.get("status") + "]");
							finish.set(true);
							progress.update(-1, result.getInt("progress"));
							return Observable.just(mediaItem);
						}
						// unknown, anything else
						else {
							logError("status is undefined, will finish progress [" + result.get("status") + "]");
							finish.set(true);
							progress.update(-1, result.getInt("progress"));
							return Observable.just(mediaItem);
						}

					}
					// status is null
					else {
						logError("status is null, will finish progress");
						finish.set(true);
						// No status ends polling with stage -1.
						progress.update(-1, result.getInt("progress"));
						return Observable.just(mediaItem);
					}

				})
				.onErrorReturn(error -> {
					// Any error, including an interrupted sleep, ends polling with stage -1 and 0
					// and emits the item unchanged.
					error.printStackTrace();
					finish.set(true);
					progress.update(-1, 0);
					return mediaItem;
				})
				.repeatUntil(finish::get)
				.takeLast(1);
	}

	/**
	 * The three level helpers share one tag, so all resolver logs filter together.
	 */
	public static void logDebug(String message) {
		Log.d("XXXResponse", message);
	}

	public static void logWarn(String message) {
		Log.w("XXXResponse", message);
	}

	public static void logError(String message) {
		Log.e("XXXResponse", message);
	}

	/**
	 * Separate tag for the extractor-loop messages in loadSources.
	 */
	static void logSourceDebug(String message) {
		Log.d("AUDIO_SOURCE_MANAGER", message);
	}
}
