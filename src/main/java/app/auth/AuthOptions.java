/*
 * Empty client options type; AuthServiceClient rejects any non-null instance.
 */
package app.auth;

import app.options.ClientOptions;

public final class AuthOptions implements ClientOptions {
}
