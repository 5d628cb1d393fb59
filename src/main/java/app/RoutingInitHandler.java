/*
 * Callback that registers routes on a fresh container when route is called.
 */
package app;

import common.api.APIContainer;

public interface RoutingInitHandler {
    void initRouting(APIContainer container);
}
