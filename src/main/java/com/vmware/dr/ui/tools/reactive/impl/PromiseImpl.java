/*
 * Implements a write-once promise that many threads can read and register callbacks on. The result
 * or error is stored by a single compare-and-set, and only the first setResult or setError wins.
 * Each thread that registers callbacks gets its own RootCompletion, found through a per-thread
 * weak map, with its own dispatcher and a lock-free stack of Completion nodes. Completing the
 * promise takes the promise's whole stack of roots. Each root then takes its completion stack and
 * hands each node to its dispatcher, which restores the ThreadContext captured when the node was
 * created. Each node feeds a new derived PromiseImpl, and that is how chains are built.
 */
package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Dispatcher;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Promise implementation that supports multiple cross-threads access.
 */
public class PromiseImpl<T> implements Promise<T> {

   private static final Logger LOGGER = LoggerFactory.getLogger(PromiseImpl.class);

   // As we cannot rely on having clients call into _every_ thread to clean up this will allow
   // the GC to collect any completed promise subscription.
   private static final ThreadLocal<Map<PromiseImpl<?>, RootCompletion<?>>> ROOTS =
         ThreadLocal.withInitial(WeakHashMap::new);

   /**
    * Purges this thread's map of entries whose promise already holds a result. With removeRoots
    * true, it also drops the thread-local once the purge leaves the map empty.
    */
   private static void removeCompletedEntries(boolean removeRoots) {
      Map<PromiseImpl<?>, RootCompletion<?>> roots = ROOTS.get();
      // removeIf returns true only when something was removed, so an already empty map never
      // triggers ROOTS.remove() here.
      if (roots.keySet().removeIf(PromiseImpl::isComplete) && roots.isEmpty() && removeRoots) {
         ROOTS.remove();
      }
   }

   /**
    * Holds exactly one outcome. An error must be non-null, but a success value may be null, so err
    * is the only way to tell the two apart.
    */
   private static final class Result<T> {
      final T value;
      final Exception err;

      Result(T value) {
         this.value = value;
         err = null;
      }

      Result(Exception err) {
         Validate.notNull(err);
         this.err = err;
         value = null;
      }

      /**
       * Routes to the value or error overload of the completion, choosing by whether err is null.
       */
      void complete(Completion<T, ?> c) {
         if (err == null) {
            c.complete(value);
         } else {
            c.complete(err);
         }
      }
   }

   /**
    * A single callback node in a RootCompletion's stack, linked through _next. R is the type of
    * the source promise and S is the type of the derived promise the node produces.
    */
   abstract static class Completion<R, S> {
      private final Dispatcher _dispatcher;
      private final ThreadContext _context;
      private Completion<R, ?> _next;

      protected Completion(Dispatcher dispatcher, Completion<R, ?> next) {
         _dispatcher = dispatcher;
         _next = next;
         // Captures the registering thread's context now, so the callback later runs under it even
         // though it is dispatched from whichever thread completes the promise.
         _context = ThreadContext.get();
      }

      private final AtomicBoolean _completed = new AtomicBoolean(false);

      /**
       * The compare-and-set guarantees each node is dispatched at most once. It returns false if
       * the node already fired, and RootCompletion.complete uses that to stop walking.
       */
      final boolean setResult(Result<R> result) {
         if (_completed.compareAndSet(false, true)) {
            // The callback itself runs later through the dispatcher, not on the calling thread's
            // stack, wrapped so the captured ThreadContext is in place while it runs.
            _dispatcher.dispatch(() -> ThreadContext.setupContext(() -> result.complete(this), _context));
            return true;
         }
         return false;
      }

      abstract Promise<S> getResultPromise();

      abstract void complete(R value);

      abstract void complete(Exception err);
   }

   /**
    * Feeds a Subscriber a single item and then a non-cancelled completion, or an error, and
    * mirrors the same outcome into its result promise.
    */
   private static class SubscriberCompletion<R> extends Completion<R, R> {
      private final Subscriber<? super R> _subscriber;

      private final PromiseImpl<R> _resultPromise = new PromiseImpl<>();

      SubscriberCompletion(Subscriber<? super R> subscriber, Dispatcher dispatcher, Completion<R, ?> next) {
         super(dispatcher, next);
         this._subscriber = new SubscriberWrapper<>(subscriber);
      }

      @Override
      Promise<R> getResultPromise() {
         return _resultPromise;
      }

      @Override
      void complete(R value) {
         // Exceptions thrown by the subscriber are only logged. The result promise still receives
         // the source value, so downstream chains are unaffected by a failing subscriber.
         try {
            _subscriber.onNext(value);
            _subscriber.onComplete(false);
         } catch (Throwable t) {
            LOGGER.warn("Subscriber '{}' failed.", _subscriber, t);
         }
         _resultPromise.setResult(value);
      }

      @Override
      void complete(Exception err) {
         try {
            _subscriber.onError(err);
         } catch (Throwable t) {
            LOGGER.warn("Subscriber '{}' failed.", _subscriber, t);
         }
         _resultPromise.setError(err);
      }

      /**
       * Called from the Subscription returned by RootCompletion.subscribe. It signals
       * onComplete(true) directly and does not mark this node as completed.
       */
      void cancel() {
         _subscriber.onComplete(true);
      }
   }

   /**
    * Runs the consumer only on success. A consumer failure is logged and the original value still
    * passes through; errors are passed through untouched.
    */
   private static class SuccessCompletion<R> extends Completion<R, R> {
      private final Consumer<R> _consumer;

      private final PromiseImpl<R> _resultPromise = new PromiseImpl<>();

      SuccessCompletion(Consumer<R> consumer, Dispatcher dispatcher, Completion<R, ?> next) {
         super(dispatcher, next);
         Validate.notNull(consumer, "consumer");
         _consumer = consumer;
      }

      @Override
      Promise<R> getResultPromise() {
         return _resultPromise;
      }

      @Override
      void complete(R value) {
         try {
            _consumer.accept(value);
         } catch (Throwable t) {
            LOGGER.warn("Consumer '{}' failed.", _consumer, t);
         }
         _resultPromise.setResult(value);
      }

      @Override
      void complete(Exception err) {
         _resultPromise.setError(err);
      }
   }

   /**
    * The mirror of SuccessCompletion. The consumer sees only errors, and both outcomes pass
    * unchanged to the result promise.
    */
   private static class ErrorCompletion<R> extends Completion<R, R> {
      private final Consumer<Exception> _consumer;

      private final PromiseImpl<R> _resultPromise = new PromiseImpl<>();

      ErrorCompletion(Consumer<Exception> consumer, Dispatcher dispatcher, Completion<R, ?> next) {
         super(dispatcher, next);
         Validate.notNull(consumer, "consumer");
         _consumer = consumer;
      }

      @Override
      Promise<R> getResultPromise() {
         return _resultPromise;
      }

      @Override
      void complete(R value) {
         _resultPromise.setResult(value);
      }

      @Override
      void complete(Exception err) {
         try {
            _consumer.accept(err);
         } catch (Throwable t) {
            LOGGER.warn("Consumer '{}' failed.", _consumer, t);
         }
         _resultPromise.setError(err);
      }
   }

   /**
    * Flat-maps the value into another promise and adopts that promise's outcome.
    */
   private static class ComposeCompletion<R, U> extends Completion<R, U> {
      private final Function<? super R, ? extends Promise<? extends U>> _fn;

      private final PromiseImpl<U> _resultPromise = new PromiseImpl<>();

      ComposeCompletion(Function<? super R, ? extends Promise<? extends U>> fn, Dispatcher dispatcher, Completion<R, ?>next) {
         super(dispatcher, next);
         Validate.notNull(fn, "fn");
         _fn = fn;
      }

      @Override
      Promise<U> getResultPromise() {
         return _resultPromise;
      }

      @Override
      void complete(R value) {
         Promise<? extends U> then;
         try {
            then = _fn.apply(value);
            // A null returned promise is turned into a failure. Validate throws, the catch below
            // wraps the exception and rejects the result promise.
            Validate.notNull(then, "then");
         } catch (Throwable t) {
            LOGGER.warn("Function '{}' failed.", _fn, t);
            _resultPromise.setError(Exceptions.wrap(t));
            return;
         }
         // Registers both callbacks on the inner promise, so whichever outcome it reaches is
         // copied into _resultPromise.
         then.onError(_resultPromise::setError);
         then.onSuccess(_resultPromise::setResult);
      }

      @Override
      void complete(Exception err) {
         _resultPromise.setError(err);
      }
   }

   /**
    * Maps the value synchronously. If fn throws, the result promise is rejected with the wrapped
    * throwable instead.
    */
   private static class ApplyCompletion<R, U> extends Completion<R, U> {
      private final Function<? super R, ? extends U> _fn;

      private final PromiseImpl<U> _resultPromise = new PromiseImpl<>();

      ApplyCompletion(Function<? super R, ? extends U> fn, Dispatcher dispatcher, Completion<R, ?> next) {
         super(dispatcher, next);
         Validate.notNull(fn, "fn");
         _fn = fn;
      }

      @Override
      Promise<U> getResultPromise() {
         return _resultPromise;
      }

      @Override
      void complete(R value) {
         U result;
         try {
            result = _fn.apply(value);
         } catch (Throwable t) {
            LOGGER.warn("Function '{}' failed.", _fn, t);
            _resultPromise.setError(Exceptions.wrap(t));
            return;
         }
         _resultPromise.setResult(result);
      }

      @Override
      void complete(Exception err) {
         _resultPromise.setError(err);
      }
   }

   /**
    * Joins this promise's value (_result1) with another promise's value (_result2), which arrives
    * through this object acting as a Subscriber. fn runs once both are present, and an error from
    * either side rejects the result promise.
    */
   private static class CombineCompletion<R, U, V> extends Completion<R, V> implements Subscriber<U> {
      private final Promise<U> _other;
      private final BiFunction<? super R, ? super U, ? extends V> _fn;

      private final PromiseImpl<V> _resultPromise = new PromiseImpl<>();

      private volatile Subscription<U> _subscription;
      private volatile Result<R> _result1;
      private volatile Result<U> _result2;
      /**
       * Guards doComplete so fn runs once even if both sides arrive at the same moment.
       */
      private final AtomicBoolean _complete = new AtomicBoolean(false);

      CombineCompletion(
            Promise<? extends U> other,
            BiFunction<? super R, ? super U, ? extends V> fn,
            Dispatcher dispatcher,
            Completion<R, ?> next) {
         super(dispatcher, next);
         Validate.notNull(other, "other");
         Validate.notNull(fn, "fn");
         _other = (Promise<U>) other;
         _fn = fn;
      }

      /**
       * Must run before the node can receive an error, because complete(Exception) cancels
       * _subscription. RootCompletion calls it before pushOrSetResult.
       */
      void init() {
         _subscription = _other.subscribe(this);
      }

      /**
       * If the own value arrived first, this second arrival triggers fn. For example, complete(1)
       * stores _result1 and finds _result2 null, then onNext(2) finds _result1 set, wins the
       * compare-and-set and calls fn(1, 2).
       */
      @Override
      public void onNext(U item) {
         _result2 = new Result<>(item);
         if (_result1 != null && _complete.compareAndSet(false, true)) {
            doComplete(_result1.value, _result2.value);
         }
      }

      @Override
      public void onComplete(boolean cancelled) {
         // complete should eventually be called.
      }

      @Override
      public void onError(Exception err) {
         _resultPromise.setError(err);
      }

      @Override
      Promise<V> getResultPromise() {
         return _resultPromise;
      }

      @Override
      void complete(R value) {
         _result1 = new Result<>(value);
         // When both sides race, each may see the other's result. The compare-and-set on _complete
         // lets only one of them call doComplete.
         if (_result2 != null && _complete.compareAndSet(false, true)) {
            doComplete(_result1.value, _result2.value);
         }
      }

      /**
       * The own promise failed, so the other side's value is no longer needed and its subscription
       * is cancelled.
       */
      @Override
      void complete(Exception err) {
         _resultPromise.setError(err);
         _subscription.cancel();
      }

      private void doComplete(R result1, U result2) {
         V result;
         try {
            result = _fn.apply(result1, result2);
         } catch (Throwable t) {
            LOGGER.warn("Function '{}' failed.", _fn, t);
            _resultPromise.setError(Exceptions.wrap(t));
            return;
         }
         _resultPromise.setResult(result);
      }

   }

   /**
    * Turns both outcomes into a successful PromiseResult, so its result promise is never rejected
    * by this node.
    */
   private static class MaterializeCompletion<R> extends Completion<R, PromiseResult<R>> {
      private final PromiseImpl<PromiseResult<R>> _resultPromise = new PromiseImpl<>();

      MaterializeCompletion(Dispatcher dispatcher, Completion<R, ?> next) {
         super(dispatcher, next);
      }

      @Override
      Promise<PromiseResult<R>> getResultPromise() {
         return _resultPromise;
      }

      @Override
      void complete(R value) {
         _resultPromise.setResult(PromiseResult.fromResult(value));
      }

      @Override
      void complete(Exception err) {
         _resultPromise.setResult(PromiseResult.fromException(err));
      }
   }

   /**
    * The set of callbacks one thread registered on one promise. _next links it into the promise's
    * root stack, and _headRef is the completion stack, newest first.
    */
   static final class RootCompletion<T> {
      private final RootCompletion<T> _next;

      private final Dispatcher _dispatcher = new AsyncDispatcherImpl();
      private final AtomicReference<Completion<T, ?>> _headRef = new AtomicReference<>(null);

      RootCompletion(RootCompletion<T> next) {
         _next = next;
      }

      /**
       * Registers the subscriber. The returned Subscription reports this promise as its publisher
       * and lets the caller cancel through the node.
       */
      public Subscription<T> subscribe(PromiseImpl<T> promise, Subscriber<? super T> subscriber) {
         SubscriberCompletion<T> sc = new SubscriberCompletion<T>(subscriber, _dispatcher, _headRef.get());
         pushOrSetResult(promise, sc);
         return new Subscription<T>() {
            @Override
            public void cancel() {
               sc.cancel();
            }

            @Override
            public Publisher<T> getPublisher() {
               return promise;
            }

            @Override
            public Subscriber<? super T> getSubscriber() {
               return subscriber;
            }
         };
      }

      public Promise<T> onSuccess(PromiseImpl<T> promise, Consumer<T> resultConsumer) {
         Completion<T, T> c = new SuccessCompletion<>(resultConsumer, _dispatcher, _headRef.get());
         pushOrSetResult(promise, c);
         return c.getResultPromise();
      }

      public Promise<T> onError(PromiseImpl<T> promise, Consumer<Exception> errorConsumer) {
         Completion<T, T> c = new ErrorCompletion<>(errorConsumer, _dispatcher, _headRef.get());
         pushOrSetResult(promise, c);
         return c.getResultPromise();
      }

      public <U> Promise<U> thenCompose(PromiseImpl<T> promise, Function<? super T, ? extends Promise<? extends U>> fn) {
         Completion<T, U> c = new ComposeCompletion<>(fn, _dispatcher, _headRef.get());
         pushOrSetResult(promise, c);
         return c.getResultPromise();
      }

      public <U> Promise<U> thenApply(PromiseImpl<T> promise, Function<? super T, ? extends U> fn) {
         Completion<T, U> c = new ApplyCompletion<>(fn, _dispatcher, _headRef.get());
         pushOrSetResult(promise, c);
         return c.getResultPromise();
      }

      public <U, V> Promise<V> thenCombine(PromiseImpl<T> promise, Promise<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn) {
         CombineCompletion<T, U, V> cc = new CombineCompletion<>(other, fn, _dispatcher, _headRef.get());
         // init subscribes to the other promise before the node is pushed here. That keeps
         // _subscription set before any result can be dispatched to this node.
         cc.init();
         pushOrSetResult(promise, cc);
         return cc.getResultPromise();
      }

      public <U, V> Promise<V> thenCombineCompose(PromiseImpl<T> promise, Promise<? extends U> other, BiFunction<? super T, ? super U, ? extends Promise<? extends V>> fn) {
         CombineCompletion<T, U, Promise<? extends V>> cc = new CombineCompletion<>(other, fn, _dispatcher, _headRef.get());
         cc.init();
         pushOrSetResult(promise, cc);
         // fn yields a promise, so the combined result is a promise of a promise, and
         // thenCompose(identity) flattens it to the inner promise's outcome.
         return cc.getResultPromise().thenCompose(Function.identity());
      }

      public Promise<PromiseResult<T>> materialize(PromiseImpl<T> promise) {
         Completion<T, PromiseResult<T>> c = new MaterializeCompletion<>(_dispatcher, _headRef.get());
         pushOrSetResult(promise, c);
         return c.getResultPromise();
      }

      void pushOrSetResult(PromiseImpl<T> promise, Completion<T, ?> completion) {
         // Pushed before the result is read, so a result set at the same moment either sees this
         // head via notifyRoots or is seen here; complete() empties the head, so the head is not
         // fired twice. The link is taken here, as CombineCompletion.init may have pushed onto
         // this chain since the completion was built.
         completion._next = _headRef.get();
         _headRef.set(completion);
         Result<T> result = promise._resultRef.get();
         // The promise already holds a result, so the node is fired now. The promise's entry in
         // this thread's map is then dropped, as nothing more will be dispatched through this
         // root.
         if (result != null) {
            complete(result);
            Map<PromiseImpl<?>, RootCompletion<?>> roots = ROOTS.get();
            roots.remove(promise);
            if (roots.isEmpty()) {
               ROOTS.remove();
            }
         }
      }

      /**
       * Takes the whole stack atomically, so two concurrent callers never both walk the same
       * nodes.
       */
      void complete(Result<T> result) {
         for (Completion<T, ?> head = _headRef.getAndSet(null); head != null; head = head._next) {
            // A node that already fired marks the rest of the chain as handled by the pass that
            // fired it.
            if (!head.setResult(result)) {
               break;
            }
         }
      }
   }

   /**
    * Empty until the first setResult or setError. It never changes after that, and a non-null
    * Result also covers a null success value.
    */
   private final AtomicReference<Result<T>> _resultRef = new AtomicReference<>(null);

   /**
    * Stack of per-thread roots still waiting for the result. notifyRoots empties it on completion.
    */
   private final AtomicReference<RootCompletion<T>> _rootsHeadRef = new AtomicReference<>(null);

   /**
    * Returns this thread's root for this promise, creating and pushing one on first use. Completed
    * entries are purged first, without dropping the thread-local, because it is about to be used.
    */
   private RootCompletion<T> getCompletion() {
      removeCompletedEntries(false);
      Map<PromiseImpl<?>, RootCompletion<?>> roots = ROOTS.get();
      return (RootCompletion<T>) roots.computeIfAbsent(this, PromiseImpl::pushOrSetResult);
   }

   @Override
   public Promise<T> onSuccess(Consumer<T> resultConsumer) {
      RootCompletion<T> rc = getCompletion();
      return rc.onSuccess(this, resultConsumer);
   }

   @Override
   public Promise<T> onError(Consumer<Exception> errorConsumer) {
      RootCompletion<T> rc = getCompletion();
      return rc.onError(this, errorConsumer);
   }

   @Override
   public <U> Promise<U> thenCompose(Function<? super T, ? extends Promise<? extends U>> fn) {
      RootCompletion<T> rc = getCompletion();
      return rc.thenCompose(this, fn);
   }

   @Override
   public <U> Promise<U> thenApply(Function<? super T, ? extends U> fn) {
      RootCompletion<T> rc = getCompletion();
      return rc.thenApply(this, fn);
   }

   @Override
   public <U, V> Promise<V> thenCombine(Promise<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn) {
      RootCompletion<T> rc = getCompletion();
      return rc.thenCombine(this, other, fn);
   }

   @Override
   public <U, V> Promise<V> thenCombineCompose(Promise<? extends U> other, BiFunction<? super T, ? super U, ? extends Promise<? extends V>> fn) {
      RootCompletion<T> rc = getCompletion();
      return rc.thenCombineCompose(this, other, fn);
   }

   @Override
   public Promise<PromiseResult<T>> materialize() {
      RootCompletion<T> rc = getCompletion();
      return rc.materialize(this);
   }

   @Override
   public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
      RootCompletion<T> rc = getCompletion();
      return rc.subscribe(this, subscriber);
   }

   /**
    * Returns false if the promise was already completed, and the earlier outcome is kept. The
    * finally block only purges the calling thread's map.
    */
   public boolean setResult(T value) {
      try {
         return complete(new Result<>(value));
      } finally {
         removeCompletedEntries(true);
      }
   }

   public boolean setError(Exception err) {
      try {
         return complete(new Result<>(err));
      } finally {
         removeCompletedEntries(true);
      }
   }

   /**
    * True once either a value, including null, or an error has been stored.
    */
   public boolean isComplete() {
      return _resultRef.get() != null;
   }

   /**
    * Creates a root and pushes it onto the promise's root stack. It also settles the race with a
    * completion happening at the same time, so the root is never stranded unnotified.
    */
   RootCompletion<T> pushOrSetResult() {
      RootCompletion<T> rc = new RootCompletion<>(_rootsHeadRef.get());
      Result<T> result = null;
      boolean onList;
      // The loop retries the push until it succeeds. It stops early if a result appears, because
      // then the push is no longer needed and the root is handled directly.
      while (!(onList = _rootsHeadRef.compareAndSet(rc._next, rc)) && (result = _resultRef.get()) == null) {
         // we were racing other threads and lost.
         rc = new RootCompletion<>(_rootsHeadRef.get());
      }

      // If onList is false ensure to run completion.
      if (result != null || (result = _resultRef.get()) != null) {
         // If the push succeeded, a completing thread may already have swapped out the stack
         // before this root was added. Calling notifyRoots again covers that case, and roots
         // already taken are not seen twice.
         if (onList) {
            notifyRoots(result);
         } else {
            rc.complete(result);
         }
      }

      return rc;
   }

   /**
    * The compare-and-set makes the first caller the only one that notifies. Later calls return
    * false without touching the roots.
    */
   private boolean complete(Result<T> result) {
      if (!_resultRef.compareAndSet(null, result)) {
         return false;
      }
      notifyRoots(result);
      return true;
   }

   private void notifyRoots(Result<T> result) {
      // Detaching the whole stack at once means each root pushed before the swap is completed by
      // exactly one caller.
      for (RootCompletion<T> rc = _rootsHeadRef.getAndSet(null); rc != null; rc = rc._next) {
         rc.complete(result);
      }
   }
}
