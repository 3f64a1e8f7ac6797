/*
 * Builds a new Session on each get call from the context provider's value and the controller
 * provider's value.
 */
package provider.factory;

import S2.b_2;
import m6.a_2;

public final class SessionFactory implements b_2 {

    private final a_2 contextProvider;
    private final a_2 controllerProvider;

    public SessionFactory(a_2 context, a_2 b) {
        contextProvider = context;
        controllerProvider = b;
    }

    public static SessionFactory create(a_2 context, a_2 b) {
        return new SessionFactory(context, b);
    }

    public static Session createSession(android.content.Context context, Object obj) {
        // obj is cast to Controller here, so a provider supplying any other type fails with
        // ClassCastException.
        return new Session(context, (Controller) obj);
    }

    @Override
    public Session get() {
        return createSession((android.content.Context) contextProvider.get(), controllerProvider.get());
    }
}
