/*
 * Builds a new Controller each time get is called, from the current values of three a_2 providers:
 * one cast to Context and two cast to ControllerDependency.
 */
package provider.factory;

import S2.b_2;
import dependency.ControllerDependency;
import m6.a_2;

public final class ControllerFactory implements b_2 {
    private final a_2 firstProvider;
    private final a_2 contextProvider;
    private final a_2 secondProvider;

    public ControllerFactory(a_2 context, a_2 a, a_2 b) {
        contextProvider = context;
        firstProvider = a;
        secondProvider = b;
    }

    public static ControllerFactory create(a_2 context, a_2 a, a_2 b) {
        return new ControllerFactory(context, a, b);
    }

    public static Controller createController(
            android.content.Context context, ControllerDependency a, ControllerDependency b) {
        return new Controller(context, a, b);
    }

    @Override
    public Controller get() {
        // A provider returning another type makes the cast throw ClassCastException; the
        // constructor's first argument is the context provider, not firstProvider.
        return createController((android.content.Context) contextProvider.get(), (ControllerDependency) firstProvider.get(), (ControllerDependency) secondProvider.get());
    }
}
