package common.api;

/**
 * One path below a blueprint's base path; a segment written {name} matches any one segment and is
 * read through APIRequest.getParams(name). Its methods marked with APIMethod serve the requests.
 */
public abstract class APIResource {
    final String path;

    public APIResource(String _path) {
        this.path = _path;
    }
}
