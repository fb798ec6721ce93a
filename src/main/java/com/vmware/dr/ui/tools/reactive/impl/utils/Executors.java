/*
 * Supplies one shared pool of 16 worker threads fed by an unbounded queue, whose factory names
 * each thread from a prefix and counter and pins its context class loader to this class's loader.
 * Tasks that end with an uncaught throwable are logged, and a shutdown hook stops the pool when
 * the JVM exits.
 */
package com.vmware.dr.ui.tools.reactive.impl.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executors
{
   final private static int EXEC_CORE_SIZE = 16;
   
   /**
    * Internal thread factory.
    */
   public static class ThreadFactoryImpl implements ThreadFactory
   {
      final AtomicInteger nextThread = new AtomicInteger(1);
      final String threadPrefix;
      
      public ThreadFactoryImpl(String prefix) {
         // The counter fills the placeholder, so the prefix "srm-reactive-thread" yields
         // "srm-reactive-thread-1", then "-2", and so on.
         threadPrefix = prefix + "-%s";
      }

      @Override
      public Thread newThread(Runnable r) {
         final String name = String.format(threadPrefix, nextThread.getAndIncrement());
         Thread t = new Thread(r, name) {
            @Override
            public void setContextClassLoader(ClassLoader cl) {
               super.setContextClassLoader(cl);
               // A later switch to another loader logs a stack trace showing the caller; the
               // factory's own call below passes the matching loader, so it logs nothing.
               if (Executors.class.getClassLoader() != cl) {
                  LOGGER.warn("Overriding classloader with: '{}'", cl, new RuntimeException());
               }
            }
         };
         
         // New threads take their daemon flag and priority from the creating thread, so both are
         // reset here.
         if (t.isDaemon()) t.setDaemon(false);
         if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
         t.setContextClassLoader(Executors.class.getClassLoader());
         return t;
      }
   }
   
   private static final Logger LOGGER = LoggerFactory.getLogger(Executors.class);

   /**
    * Shared executor with a fixed number of threads and an unbounded task queue.
    */
   final private static ThreadPoolExecutor EXEC = new ThreadPoolExecutor(EXEC_CORE_SIZE, EXEC_CORE_SIZE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactoryImpl("srm-reactive-thread")) {
      protected void afterExecute(Runnable r, Throwable t) {
         super.afterExecute(r, t);
         // Tasks passed to submit keep their exception in the Future, so t is null for them.
         if (t != null) {
            LOGGER.warn("Task finished with error: ", t);
         }
      }
   }; 
   
   static {
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            EXEC.shutdown();
         }
      });
      
      // Core size equals max size, so without this no thread would ever expire; now any thread
      // idle for 60 seconds exits.
      EXEC.allowCoreThreadTimeOut(true);
   }
   
   /**
    * @return the shared executor.
    */
   public static ExecutorService getExecutor() {
      return EXEC;
   }
}
