package app.options;

/**
 * Marker for the options an API client is built with.
 */
public interface ClientOptions {
}
