/*
 * Empty subclass of ApiBase that adds no members or behavior.
 */
package app.auth.compat;

import app.base.ApiBase;

public class AuthApi extends ApiBase
{
}
