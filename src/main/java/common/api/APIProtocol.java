package common.api;

/**
 * Protocols that APIFactory can build a server for.
 */
public enum APIProtocol {
    HTTP
}
