/*
 * Base record for one named setting and the kind of setting it is.
 */
package app;

public class JConfig {
    public JConfigType type;
    public String name;
}
