/*
 * Names four load-balancing strategies for workers.
 */
package app.worker;

public enum BalancingOptions {
    ROUND_ROBIN, STICKY, RANDOM, LOWEST_LOAD
}
