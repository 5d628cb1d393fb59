package common.api;

public class APIFactory {

    /**
     * HTTP is the only protocol, so every server is served over HTTP.
     */
    public static APIServer createAPIServer(APIProtocol protocol, String name) {
        return new APIServer(name);
    }
}
