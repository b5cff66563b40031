/*
 * Three parameterless boolean queries that any implementing class must provide.
 */
package unnamed;

public interface StateQuery {

    boolean isReady();

    boolean isEnabled();

    boolean isVisible();
}
