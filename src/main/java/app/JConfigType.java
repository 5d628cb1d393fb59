/*
 * Kinds of configuration that launch knows how to start.
 */
package app;

public enum JConfigType {
    WORKER, MONGODB_CONNECTION, APISERVER
}
