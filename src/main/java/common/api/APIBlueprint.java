package common.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources sharing one base path, tried in the order they were added.
 */
public class APIBlueprint {
    final String basePath;
    final List<APIResource> resources = new ArrayList<>();

    public APIBlueprint(String _basePath) {
        this.basePath = _basePath;
    }

    public APIBlueprint addResource(APIResource resource) {
        resources.add(resource);
        return this;
    }
}
