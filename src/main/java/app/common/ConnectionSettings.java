package app.common;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.base.ApiBase;

/**
 * The account and OAuth scopes a service client connects with.
 */
public final class ConnectionSettings {
    private final String accountName;
    private final Set<Scope> requiredScopes;
    private final Map<ApiBase, Set<Scope>> apiScopes;

    public ConnectionSettings(String accountName, Set<Scope> requiredScopes, Map<ApiBase, Set<Scope>> apiScopes) {
        this.accountName = accountName;
        this.requiredScopes = requiredScopes;
        this.apiScopes = apiScopes;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * The scopes that apply to one API: the required ones plus those asked for that API alone.
     */
    public Set<Scope> getScopesFor(ApiBase api) {
        Set<Scope> scopes = new HashSet<>(requiredScopes);
        Set<Scope> own = apiScopes.get(api);
        if (own != null) {
            scopes.addAll(own);
        }
        return scopes;
    }
}
