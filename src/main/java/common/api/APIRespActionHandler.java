package common.api;

/**
 * After-request handler: sees each request with the response sent for it.
 */
public interface APIRespActionHandler {
    void handle(APIRequest req, APIResponse resp);
}
