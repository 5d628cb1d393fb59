package common.api;

import java.util.Map;

/**
 * One HTTP request: its query parameters and path variables, and its body.
 */
public class APIRequest {
    private final Map<String, String> params;
    private final String content;

    APIRequest(Map<String, String> _params, String _content) {
        this.params = _params;
        this.content = _content;
    }

    /**
     * A query parameter or a path variable of that name; null when absent.
     */
    public String getParams(String name) {
        return params.get(name);
    }

    /**
     * The body, or null when the request has none.
     */
    public String getContent() {
        return content;
    }
}
