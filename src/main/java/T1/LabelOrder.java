package T1;

import java.util.Comparator;

/**
 * Group names in natural string order.
 */
public class LabelOrder implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
