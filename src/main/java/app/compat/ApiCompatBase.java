package app.compat;

/**
 * Base class kept for the auth compat API; it has no members.
 */
public class ApiCompatBase {
}
