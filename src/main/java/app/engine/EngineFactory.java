package app.engine;

import com.google.api.client.extensions.android.AndroidUtils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

/**
 * The factory that chooses and creates a new instance of the engine.
 */
public class EngineFactory {

    /**
     * Chooses and builds the appropriate engine.
     */
    public static HttpTransport create() {
        // Each call builds a new instance; nothing is cached here.
        return AndroidUtils.isMinimumSdkLevel(9) ?
                new NetHttpTransport() :
                new ApacheHttpTransport();
    }
}
