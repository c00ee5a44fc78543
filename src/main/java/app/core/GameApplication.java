package app.core;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import c6.f_2;
import c6.q_2;
import c6.w_2;
import c6.z_2;

import de.afarber.database.WordsDatabase;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import q5.n0_2;

import r5.r_2;
import r5.s_2;

/**
 * One socket config is shared through getSocketConfig. The HTTP and API clients are built in
 * onCreate.
 */
public abstract class GameApplication extends MultiDexApplication implements AppBridge {
    public static final n0_2 socketConfig;
    public static GameApplication instance;
    public s_2 apiClient;
    public w_2 httpClient;

    static {
        final n0_2 config = new n0_2();
        config.c = 600000;
        socketConfig = config;
    }

    @Override
    public final n0_2 getSocketConfig() {
        return socketConfig;
    }

    public final void postWithUid(final String uri, final int uid, final f_2 response) {
        final q_2.a_2 builder = new q_2.a_2();
        builder.a("uid", String.valueOf(uid));
        final z_2.a_2 request = new z_2.a_2();
        request.e(uri);
        request.c(builder.b());
        final z_2 builtRequest = request.a();
        httpClient
            .a(builtRequest)
            .h(response);
    }

    /**
     * Same as postWithUid but with no uid field.
     */
    public final void postRequest(final String url, final f_2 httpCallback) {
        final q_2.a_2 builder = new q_2.a_2();
        final z_2.a_2 request = new z_2.a_2();
        request.e(url);
        request.c(builder.b());
        final z_2 builtRequest = request.a();
        httpClient
            .a(builtRequest)
            .h(httpCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the clients are built. Fields read through instance during onCreate may still
        // be null.
        GameApplication.instance = this;
        final w_2.b_2 httpBuilder = new w_2.b_2();
        // Without a default SSLContext the socket config keeps its previous value and startup
        // continues.
        try {
            final SSLContext sslContext = SSLContext.getDefault();
            socketConfig.a.a = sslContext;
        } catch (NoSuchAlgorithmException ex) {
            Log.w("googleEn", "Failed to get default SSL context", ex);
        }
        httpClient = httpBuilder.a();
        final s_2.b_2 apiBuilder = new s_2.b_2(this);
        apiBuilder.b(new r_2(httpClient));
        apiClient = apiBuilder.a();
        apiClient.e(JsonUtils.isDebug());
        s_2.f(apiClient);
        JsonUtils.init(this);
        WordsDatabase.init(this);
    }

    @Override
    public final void onLogout() {

    }
}
