package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.utils.Executors;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory and combinator methods for promises.
 */
public class Promises {
   private static final Logger LOGGER = LoggerFactory.getLogger(Promises.class);

   public interface ResultAccessor {
      <T> T getResult(Promise<T> promise);
   }

   public interface PromiseResultAccessor {
      <T> PromiseResult<T> getResult(Promise<T> promise);
   }

   /**
    * Every promise must succeed; the first failure rejects the whole result, and the accessor then
    * returns each promise's value by identity.
    */
   public static Promise<ResultAccessor> all(Promise<?>... promises) {
      if (promises.length == 0) {
         throw new IllegalArgumentException("At least one promise should be passed as argument");
      }
      return combinePromises(false, promises).thenApply(resultMap -> new ResultAccessor() {
         @Override
         public <T> T getResult(Promise<T> promise) {
            return (T) resultMap.get(promise);
         }
      });
   }

   /**
    * Each promise is materialized, so failures show up as PromiseResult entries and do not reject
    * the combined promise.
    */
   public static Promise<PromiseResultAccessor> allWithException(Promise<?>... promises) {
      if (promises.length == 0) {
         throw new IllegalArgumentException("At least one promise should be passed as argument");
      }
      return combinePromises(true, promises).thenApply(resultMap -> new PromiseResultAccessor() {
         @Override
         public <T> PromiseResult<T> getResult(Promise<T> promise) {
            return (PromiseResult<T>) resultMap.get(promise);
         }
      });
   }

   /**
    * Combine a list of heterogeneous promises into a map of &lt;Promise, Object&gt;.
    *
    * @param materialize
    *           - If true the promise is materialized. This allows for capturing Promises that throw exceptions.
    *           Otherwise the first promise that cannot be resolved rejects the combined promise.
    */
   private static Promise<Map<Promise<?>, Object>> combinePromises(boolean materialize, Promise<?>... promises) {
      // Keyed by identity, so equal-but-distinct promises each keep their own slot; passing the
      // same instance twice keeps one entry.
      IdentityHashMap<Promise<?>, Object> promiseMap = new IdentityHashMap<>(promises.length);
      PromiseImpl<Map<Promise<?>, Object>> initial = new PromiseImpl<>();
      Promise<Map<Promise<?>, Object>> resultPromise = initial;
      // Builds a left-nested chain of thenCombine calls; with promises a, b, c the result is
      // ((initial+a)+b)+c, each step storing one result into the shared map.
      for (Promise<?> promise : promises) {
         promiseMap.put(promise, null);
         resultPromise =
               resultPromise.thenCombine(materialize ? promise.materialize() : promise, (result1, result2) -> {
                  result1.put(promise, result2);
                  return result1;
               });
      }
      // The seed is resolved only after the whole chain is built, and the map is filled only as
      // the inputs complete.
      initial.setResult(promiseMap);
      return resultPromise;
   }

   public static <T> Promise<T> resolve(T result) {
      PromiseImpl<T> promise = new PromiseImpl<>();
      promise.setResult(result);
      return promise;
   }

   public static <T> Promise<T> reject(Exception e) {
      PromiseImpl<T> promise = new PromiseImpl<>();
      LOGGER.debug("Promises.reject() with ", e);
      promise.setError(e);
      return promise;
   }

   /**
    * Runs the callable lazily: nothing runs until the first callback is attached. The finally
    * block makes sure the attaching thread's root is registered before the task is submitted.
    */
   private static class ExecuteOnDemandPromise<T> extends PromiseImpl<T> {
      private final Callable<T> _call;
      private final AtomicBoolean _ran = new AtomicBoolean(false);

      ExecuteOnDemandPromise(Callable<T> call) {
         Validate.notNull(call, "call");
         final ThreadContext current = ThreadContext.get();
         _call = () -> ThreadContext.setupContext(call, current);
      }

      @Override
      RootCompletion<T> pushOrSetResult() {
         try {
            return super.pushOrSetResult();
         } finally {
            // The callable runs once at most, even when several threads attach callbacks at once.
            if (_ran.compareAndSet(false, true)) {
               Executors.getExecutor().execute(() -> {
                  try {
                     T result = _call.call();
                     setResult(result);
                  } catch (Exception e) {
                     setError(e);
                  }
               });
            }
         }
      }
   }

   public static <T> Promise<T> from(Callable<T> call) {
      return new ExecuteOnDemandPromise<>(call);
   }

   /**
    * @return Promise that contains first successful resolved promise result.
    */
   @SafeVarargs
   public static <T> Promise<T> anyOf(Promise<T>... promises) {
      if (promises.length == 0) {
         // An empty argument list yields a rejected promise here, while all() throws instead.
         return reject(new IllegalArgumentException("promises"));
      }
      AtomicReference<Exception> firstError = new AtomicReference<>();
      return Streams.from(Arrays.asList(promises))
            .flatMap(Promise::materialize)
            .flatMap(pr -> {
               if (pr.isSuccessful()) {
                  return resolve(pr.getResult());
               }
               // The first failure is kept and later ones are added to it as suppressed
               // exceptions, so one exception reports them all.
               if (!firstError.compareAndSet(null, pr.getError())) {
                  Exception first = firstError.get();
                  first.addSuppressed(pr.getError());
               }
               return Streams.empty();
            })
            .next()
            .materialize()
            .thenCompose(pr -> {
               if (pr.isSuccessful()) {
                  return resolve(pr.getResult());
               } else {
                  Exception cause = pr.getError();
                  // A stream that ends with no success means every promise failed, so the first
                  // collected error is reported, not the end-of-stream marker.
                  if (cause instanceof Stream.StreamCompleteException) {
                     return reject(firstError.get());
                  } else {
                     return reject(cause);
                  }
               }
            });
   }

   /**
    * This promise will be resolved with the given result after the given delay (ms).
    * 
    * @param delayMillis - (ms).
    * @param result - promise result.
    */
   public static <T> Promise<T> createDelayedPromise(long delayMillis, T result) {
      PromiseImpl<T> promise = new PromiseImpl<>();
      ExecutorUtils.getScheduledExecutor().schedule(() -> promise.setResult(result), delayMillis, TimeUnit.MILLISECONDS);
      return promise;
   }

   @SafeVarargs
   public static Promise<Boolean> or(Promise<Boolean>... promises) {
      return or(Arrays.asList(promises));
   }

   /**
    * @return Promise that matches with the first promise that resolves to true.
    * If all promises resolve to false result will be false. Otherwise exception.
    *
    * This will end the stream as soon as a promise resolves true.
    */
   public static Promise<Boolean> or(Collection<Promise<Boolean>> promises) {
      // An empty or null collection is rejected rather than resolved to false.
      if (CollectionUtils.isEmpty(promises)) {
         return reject(new RuntimeException("'promises' is empty."));
      }

      return Streams.fromCollection(promises)
            .filter(result -> result) // return true as soon as the first result is true
            .next() // complete with no entries.
            .materialize()
            .thenCompose(pr -> {
               if (pr.isSuccessful()) {
                  return resolve(true);
               } else {
                  Exception cause = pr.getError();
                  if (cause instanceof Stream.StreamCompleteException) {
                     // all promises resolved to false eventually.
                     return resolve(false);
                  } else {
                     return reject(pr.getError());
                  }
               }
            });
   }

   @SafeVarargs
   public static Promise<Boolean> and(Promise<Boolean>... promises) {
      return and(Arrays.asList(promises));
   }

   /**
    * @return Promise result will be true only if all promises resolve to true.
    *    With the first one that resolves to false we can return a resolved
    *    false Promise.
    */
   public static Promise<Boolean> and(Collection<Promise<Boolean>> promises) {
      // An empty or null collection is rejected rather than resolved to true.
      if (CollectionUtils.isEmpty(promises)) {
         return reject(new RuntimeException("'promises' is empty."));
      }

      return Streams.fromCollection(promises)
            .filter(result -> !result) // return false as soon as the first result is false
            .next() // complete with no entries.
            .materialize()
            .thenCompose(pr -> {
               if (pr.isSuccessful()) {
                  return resolve(false);
               } else {
                  Exception cause = pr.getError();
                  if (cause instanceof Stream.StreamCompleteException) {
                     // all promises resolved to true eventually.
                     return resolve(true);
                  } else {
                     return reject(pr.getError());
                  }
               }
            });
   }
}
