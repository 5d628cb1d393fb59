package common.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What an API call answers; sent to clients as JSON. code mirrors status.value.
 */
public class APIResponse<T> {
    public APIStatus status;
    public int code;
    public String message;
    public List<T> data;
    public Long total;
    public Map<String, String> headers;

    /**
     * The raw body a response was parsed from; transient, so it is never sent.
     */
    private transient String rawText;

    public APIResponse() {
    }

    public APIResponse(APIStatus _status, String _message) {
        this.status = _status;
        this.code = _status.value;
        this.message = _message;
    }

    public APIResponse(APIStatus _status, String _message, T item) {
        this(_status, _message);
        addContent(item);
    }

    public APIResponse<T> addContent(T item) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(item);
        return this;
    }

    /**
     * Null when there is no content.
     */
    public T getFirst() {
        return data == null || data.isEmpty() ? null : data.get(0);
    }

    public List<T> getContent() {
        return data;
    }

    public void setRawText(String _rawText) {
        this.rawText = _rawText;
    }
}
