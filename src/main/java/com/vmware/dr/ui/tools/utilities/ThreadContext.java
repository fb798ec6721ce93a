package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;

/**
 * The context a thread runs under. Each thread has its own, made on first use; a task can be run
 * under another thread's context with setupContext.
 */
public class ThreadContext {
   /**
    * withInitial gives each thread its own context the first time it calls get.
    */
   private static final ThreadLocal<ThreadContext> CURRENT = ThreadLocal.withInitial(ThreadContext::new);

   /**
    * @return the calling thread's current context.
    */
   public static ThreadContext get() {
      return CURRENT.get();
   }

   /**
    * Runs the task on the calling thread with the given context as its current one, then puts
    * the previous context back, also when the task throws.
    */
   public static void setupContext(Runnable task, ThreadContext context) {
      // This get makes the thread's own context if it has none yet, so that context is what gets
      // restored.
      ThreadContext previous = CURRENT.get();
      CURRENT.set(context);
      try {
         task.run();
      } finally {
         // Restoring in finally keeps a pool thread from carrying a borrowed context into its next
         // task.
         CURRENT.set(previous);
      }
   }

   /**
    * Same as {@link #setupContext(Runnable, ThreadContext)} for a callable, returning its result.
    */
   public static <T> T setupContext(Callable<T> call, ThreadContext context) throws Exception {
      // Same save and restore as the Runnable form, so a checked exception also leaves the
      // previous context in place.
      ThreadContext previous = CURRENT.get();
      CURRENT.set(context);
      try {
         return call.call();
      } finally {
         CURRENT.set(previous);
      }
   }
}
