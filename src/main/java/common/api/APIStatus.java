package common.api;

/**
 * Outcome of an API call; value is the HTTP status code sent with it.
 */
public enum APIStatus {
    OK(200), INVALID(400), NOT_FOUND(404), ERROR(500);

    public final int value;

    APIStatus(int _value) {
        this.value = _value;
    }
}
