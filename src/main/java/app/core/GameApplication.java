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
 * One socket config is shared through getSocketConfig. The HTTP and API clients are built in
 * onCreate.
 */
public abstract class GameApplication extends MultiDexApplication implements AppBridge {
    public static final WebSocketFactory socketConfig;
    public static GameApplication instance;
    public Picasso apiClient;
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

    public final void postWithUid(final String uri, final int uid, final Callback response) {
        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", String.valueOf(uid));
        final Request.Builder request = new Request.Builder();
        request.url(uri);
        request.post(builder.build());
        final Request builtRequest = request.build();
        httpClient
            .newCall(builtRequest)
            .enqueue(response);
    }

    /**
     * Same as postWithUid but with no uid field.
     */
    public final void postRequest(final String url, final Callback httpCallback) {
        final FormBody.Builder builder = new FormBody.Builder();
        final Request.Builder request = new Request.Builder();
        request.url(url);
        request.post(builder.build());
        final Request builtRequest = request.build();
        httpClient
            .newCall(builtRequest)
            .enqueue(httpCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the clients are built. Fields read through instance during onCreate may still
        // be null.
        GameApplication.instance = this;
        final OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        // Without a default SSLContext the socket config keeps its previous value and startup
        // continues.
        try {
            final SSLContext sslContext = SSLContext.getDefault();
            socketConfig.setSSLContext(sslContext);
        } catch (NoSuchAlgorithmException ex) {
            Log.w("googleEn", "Failed to get default SSL context", ex);
        }
        httpClient = httpBuilder.build();
        final Picasso.Builder apiBuilder = new Picasso.Builder(this);
        apiBuilder.downloader(new OkHttp3Downloader(httpClient));
        apiClient = apiBuilder.build();
        apiClient.setLoggingEnabled(JsonUtils.isDebug());
        Picasso.setSingletonInstance(apiClient);
        JsonUtils.init(this);
        WordsDatabase.init(this);
    }

    @Override
    public final void onLogout() {

    }
}
