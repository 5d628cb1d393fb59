package common.api;

/**
 * Before-request and default handler: a handler that responds ends the request there.
 */
public interface APIActionHandler {
    void handle(APIRequest req, APIResponder resp);
}
