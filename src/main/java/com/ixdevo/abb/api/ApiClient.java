package com.ixdevo.abb.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdevo.abb.api.data.ApiResult;
import com.ixdevo.abb.api.model.RatingResponse;
import com.ixdevo.abb.api.model.config.DrawerConfig;
import com.ixdevo.abb.api.response.StepResult;
import com.ixdevo.abb.exceptions.NetworkException;
import com.ixdevo.abb.player.progress.ProgressTracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's own backend: config, lists, proxied search, suggestions, ratings and the "api"
 * extractor. Its address is the backend.url setting, this machine unless set.
 */
public class ApiClient {

    public static final String BASE_URL = System.getProperty("backend.url", "http://localhost:8777/");

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    static final Gson GSON = new Gson();

    static <T> T call(Request request, Type type) throws IOException, NetworkException {
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                throw new NetworkException("Backend answered " + response.code() + " for " + request.url());
            return GSON.fromJson(response.body().string(), type);
        }
    }

    static <T> Observable<T> get(HttpUrl url, Type type) {
        return Observable.fromCallable(() -> call(new Request.Builder().url(url).get().build(), type));
    }

    static HttpUrl.Builder url(String path) {
        return HttpUrl.get(BASE_URL).newBuilder().addPathSegment(path);
    }

    public static Observable<DrawerConfig> getConfig() {
        return get(url("config").build(), DrawerConfig.class);
    }

    /**
     * The backend's suggestions for the text, delivered on the main thread.
     */
    public static Observable<List<String>> getSuggestions(String text, String lang) {
        Type type = new TypeToken<List<String>>() {}.getType();
        return ApiClient.<List<String>>get(url("suggest").addQueryParameter("q", text).addQueryParameter("lang", lang).build(), type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends the request that AppConfig.buildRequest made and hands on each step the backend
     * answers with, reporting them to progress.
     */
    public static Observable<StepResult> execute(Request request, ProgressTracker.Progress progress) {
        Type type = new TypeToken<List<StepResult>>() {}.getType();
        return Observable.fromCallable(() -> ApiClient.<List<StepResult>>call(request, type))
                .flatMapIterable(steps -> steps)
                .doOnNext(step -> progress.update(step.success ? 3 : -1, 0));
    }

    public static class RatingService {

        public static Observable<RatingResponse> getRating(String lang) {
            return get(url("rating").addQueryParameter("lang", lang).build(), RatingResponse.class);
        }

        /**
         * A list by its id, or a search for the text when the backend proxies search.
         */
        public static Observable<ApiResult> fetch(String id) {
            return get(url("items").addQueryParameter("id", id).build(), ApiResult.class);
        }
    }
}
