/*
 * Application singleton that sets up shared networking when the process starts: a static WebSocket
 * factory with a ten-minute connect timeout, an OkHttp client, and a Picasso instance that
 * downloads images through that client. onCreate publishes the instance and installs the default
 * SSL context on the socket factory. It then builds the HTTP client before Picasso, because
 * Picasso is wired to that client. The two post helpers need onCreate to have run, since
 * httpClient stays null until then.
 */
package app.core;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.neovisionaries.ws.client.WebSocketFactory;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import de.afarber.database.WordsDatabase;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One socket config is shared through getSocketConfig. The HTTP client and Picasso are built in
 * onCreate.
 */
public abstract class GameApplication extends MultiDexApplication implements AppBridge {
    public static final WebSocketFactory socketConfig;
    public static GameApplication instance;
    public Picasso picasso;
    public OkHttpClient httpClient;

    static {
        final WebSocketFactory config = new WebSocketFactory();
        config.setConnectionTimeout(600000);
        socketConfig = config;
    }

    @Override
    public final WebSocketFactory getSocketConfig() {
        return socketConfig;
    }

    /**
     * Sends a form POST with a single uid field; enqueue returns at once and OkHttp calls callback
     * on one of its background threads, so callback code must not touch views directly.
     */
    public final void postWithUid(final String url, final int uid, final Callback callback) {
        final FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("uid", String.valueOf(uid));
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBuilder.build());
        final Request request = requestBuilder.build();
        httpClient
            .newCall(request)
            .enqueue(callback);
    }

    /**
     * Same as postWithUid but with an empty form body, so the POST carries no fields.
     */
    public final void postRequest(final String url, final Callback callback) {
        final FormBody.Builder formBuilder = new FormBody.Builder();
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBuilder.build());
        final Request request = requestBuilder.build();
        httpClient
            .newCall(request)
            .enqueue(callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GameApplication.instance = this;
        final OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        try {
            final SSLContext sslContext = SSLContext.getDefault();
            socketConfig.setSSLContext(sslContext);
        } catch (NoSuchAlgorithmException ex) {
            Log.w("googleEn", "Failed to get default SSL context", ex);
        }
        httpClient = httpBuilder.build();
        final Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        picassoBuilder.downloader(new OkHttp3Downloader(httpClient));
        picasso = picassoBuilder.build();
        picasso.setLoggingEnabled(JsonUtils.isDebug());
        // Installing it as the global singleton makes the static Picasso accessor return this
        // OkHttp-backed instance.
        Picasso.setSingletonInstance(picasso);
        JsonUtils.init(this);
        WordsDatabase.init(this);
    }

    @Override
    public final void onLogout() {

    }
}
