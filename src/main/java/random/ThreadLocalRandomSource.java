package random;

import platform.PlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends PlatformRandom {
    @Override
    public Random getImpl() {
        Random current = ThreadLocalRandom.current();
        return current;
    }
}
