package common.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The blueprints a server routes to, tried in the order they were added.
 */
public class APIContainer {
    final List<APIBlueprint> blueprints = new ArrayList<>();

    public APIContainer addBlueprint(APIBlueprint blueprint) {
        blueprints.add(blueprint);
        return this;
    }
}
