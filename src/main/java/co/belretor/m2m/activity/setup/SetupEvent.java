/*
 * Immutable holder carrying a single message string, fixed at construction.
 */
package co.belretor.m2m.activity.setup;

public class SetupEvent {
    public final String message;

    public SetupEvent(String message) {
        this.message = message;
    }
}
