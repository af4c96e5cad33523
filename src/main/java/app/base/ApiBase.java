package app.base;

/**
 * Identifies one Play services API; compared by identity.
 */
public class ApiBase {
}
