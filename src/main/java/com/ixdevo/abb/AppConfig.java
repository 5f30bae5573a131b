package com.ixdevo.abb;

import com.ixdevo.abb.actions.DownloadAction;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.api.model.config.DrawerConfig;
import com.ixdevo.abb.api.response.ApiResponse;
import com.ixdevo.abb.model.SourceType;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app holds while it runs: the remote config, offline mode, the conversion service's
 * cached answer, the action waiting for a permission and where downloads go.
 */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    /**
     * The remote config; MainActivity reads it as config, the rest as settings. Set both through
     * setConfig.
     */
    public DrawerConfig config;
    public DrawerConfig settings;

    public boolean offlineMode = false;
    public ApiResponse cachedResponse;
    public DownloadAction pendingTask;
    public String musicDirectory;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public void setConfig(DrawerConfig config) {
        this.config = config;
        this.settings = config;
    }

    /**
     * The request that asks the backend's "api" extractor for a stream of the video.
     */
    public static Request buildRequest(SourceType type, String videoId, boolean plain) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type == SourceType.VIDEO_STREAM ? "mp4" : "mp3");
            json.put("videoId", videoId);
            json.put("plain", plain);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Request.Builder()
                .url(ApiClient.BASE_URL + "extract")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
                .build();
    }
}
