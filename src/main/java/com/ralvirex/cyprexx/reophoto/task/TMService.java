package com.ralvirex.cyprexx.reophoto.task;

import android.app.IntentService;

import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the background services that talk to the server. The application and its settings are
 * set in onCreate, so subclasses can use app and settings from onHandleIntent and onLowMemory.
 */
public abstract class TMService extends IntentService {

    protected TMApplication app;
    protected Settings settings;

    /**
     * One client for every service and thread; created on first use.
     */
    private static DefaultHttpClient threadSafeClient;

    public TMService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (TMApplication) getApplication();
        settings = app.getSettings();
    }

    /**
     * Returns the shared client. Its pooled connection manager lets the IntentService worker
     * threads and UpdateService run requests at the same time. A connection goes back to the pool
     * once its response body is read to the end, so a caller that leaves a body unread holds a
     * connection; the pool allows 20 per host and waits at most 30 s for a free one.
     */
    public static synchronized DefaultHttpClient getThreadSafeClient() {
        if (threadSafeClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            ConnManagerParams.setMaxTotalConnections(params, 20);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
            ConnManagerParams.setTimeout(params, 30000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
            threadSafeClient = new DefaultHttpClient(manager, params);
        }
        return threadSafeClient;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it. Reading to the end also hands the
     * connection back to the shared client's pool.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        return out.toString("UTF-8");
    }
}
