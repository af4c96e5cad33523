package app.http.interceptor;

import z2.d0_2;
import z2.e_2;
import z2.l_2;
import z2.p_2;
import z2.r_2;

/**
 * Sends requests as POST with the real method in X-HTTP-Method-Override.
 */
public final class MethodOverrideInterceptor implements l_2, r_2 {

    private final boolean alwaysOverride;

    /**
     * By default it overrides only when needed, not for every request.
     */
    public MethodOverrideInterceptor(){
        this(false);
    }

    MethodOverrideInterceptor(boolean alwaysOverride){
        this.alwaysOverride = alwaysOverride;
    }

    // A GET with a long URL, or any method when overriding always, is tunnelled; otherwise only methods the transport lacks.
    private boolean needsMethodOverride(p_2 request){
        final String method = request.h();
        // A POST is never rewritten.
        if(method.equals("POST")){
            return false;
        }
        // The limit is strict: length 2049 triggers the override, 2048 does not.
        if (method.equals("GET") ? request.n().h().length() > 2048 : alwaysOverride){
            return true;
        }
        return !request.l().e(method);
    }

    @Override
    public void a(p_2 request) {
        request.t(this);
    }

    @Override
    public void b(p_2 request){
        if (!needsMethodOverride(request)){
            return;
        }
        // The original method is read before it is replaced, so the header carries it.
        final String method = request.h();
        request.v("POST");
        request.e().d("X-HTTP-Method-Override", method);

        if (method.equals("GET")){
            // For a GET the contents are copied into the body and then cleared, so they are not
            // sent twice.
            request.q(new d0_2(request.n().clone()));
            request.n().clear();
        } else if(request.b() == null){
            // Another method without a body gets an empty one, so the POST always carries a body.
            request.q(new e_2());
        }
    }
}
