package app.bluetooth;

/**
 * The pocket of a stack washer-dryer that the user picked on the machine.
 */
final class StackComboPocket {
    enum StackPocket {
        Top,
        Bottom
    }

    private final StackPocket pocket;

    StackComboPocket(StackPocket pocket) {
        this.pocket = pocket;
    }

    StackPocket getPocket() {
        return pocket;
    }
}
