/*
 * Registers itself on each request it initializes and, just before execution, turns requests that
 * need it into POST requests carrying the original method in the X-HTTP-Method-Override header. A
 * GET moves its query parameters into a URL-encoded body; other methods get an empty body if they
 * have none.
 */
package app.http.interceptor;

import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.UrlEncodedContent;

import java.io.IOException;

public final class MethodOverrideInterceptor implements HttpExecuteInterceptor, HttpRequestInitializer {

    /**
     * False from the public constructor; when true, every method other than GET and POST is
     * tunnelled even if the transport supports it.
     */
    private final boolean alwaysOverride;

    public MethodOverrideInterceptor(){
        this(false);
    }

    MethodOverrideInterceptor(boolean alwaysOverride){
        this.alwaysOverride = alwaysOverride;
    }

    // A GET with a long URL, or any method when overriding always, is tunnelled; otherwise only methods the transport lacks.
    private boolean needsMethodOverride(HttpRequest request) throws IOException {
        final String method = request.getRequestMethod();
        if(method.equals("POST")){
            return false;
        }
        // For GET the length of the fully built URL decides, e.g. 3000 characters forces a POST,
        // while a short GET falls through to the transport check.
        if (method.equals("GET") ? request.getUrl().build().length() > 2048 : alwaysOverride){
            return true;
        }
        return !request.getTransport().supportsMethod(method);
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(this);
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        if (!needsMethodOverride(request)){
            return;
        }
        final String method = request.getRequestMethod();
        request.setRequestMethod("POST");
        request.getHeaders().set("X-HTTP-Method-Override", method);

        if (method.equals("GET")){
            // The parameters are cloned into the body before clear removes them from the URL, so
            // they travel only in the body.
            request.setContent(new UrlEncodedContent(request.getUrl().clone()));
            request.getUrl().clear();
        } else if(request.getContent() == null){
            request.setContent(new EmptyContent());
        }
    }
}
