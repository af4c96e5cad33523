/*
 * Empty subclass of ApiCompatBase that adds no members or behavior.
 */
package app.auth.compat;

import app.compat.ApiCompatBase;

public class AuthApiCompat extends ApiCompatBase
{
}
