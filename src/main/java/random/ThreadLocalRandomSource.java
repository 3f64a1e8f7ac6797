/*
 * Backs Kotlin's platform random with the calling thread's ThreadLocalRandom, fetched again on
 * every getImpl call.
 */
package random;

import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        Random current = ThreadLocalRandom.current();
        return current;
    }
}
