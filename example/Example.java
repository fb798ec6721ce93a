import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Streams the whole numbers given on the command line, sums the even ones, collects the squares of
 * all of them, and waits for both results together.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (String arg : args) {
            // Integer.parseInt throws NumberFormatException on any argument that is not a whole
            // number, which ends main before anything is streamed.
            numbers.add(Integer.parseInt(arg));
        }
        Stream<Integer> stream = Streams.from(numbers);
        // The same stream is read twice here, once for each result.
        Promise<Integer> evenSum = stream.filter(n -> n % 2 == 0).reduce(0, Integer::sum);
        // Squares wrap around in int arithmetic once the absolute value reaches 46341, because
        // 46341 * 46341 is above 2147483647.
        Promise<Collection<Integer>> squares = stream.map(n -> n * n).collect();

        CompletableFuture<Promises.ResultAccessor> done = new CompletableFuture<>();
        Promises.all(evenSum, squares).onSuccess(done::complete).onError(done::completeExceptionally);
        // Waits at most 10 seconds. A failure of either promise arrives here as an
        // ExecutionException, and a hang arrives as a TimeoutException.
        Promises.ResultAccessor results = done.get(10, TimeUnit.SECONDS);

        System.out.println("numbers: " + numbers);
        System.out.println("sum of the even numbers: " + results.getResult(evenSum));
        System.out.println("squares: " + results.getResult(squares));
        // The shared pool's threads are not daemons, so the program ends itself.
        System.exit(0);
    }
}
