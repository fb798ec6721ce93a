package com.vmware.dr.ui.tools.utilities;

import com.vmware.dr.ui.tools.reactive.impl.utils.Executors;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared scheduled executor; like the shared pool, its idle threads end after 60 seconds.
 */
public class ExecutorUtils {
   private static final ScheduledThreadPoolExecutor SCHEDULER =
         new ScheduledThreadPoolExecutor(1, new Executors.ThreadFactoryImpl("srm-reactive-scheduler"));

   static {
      // The keep-alive is set first because allowCoreThreadTimeOut rejects a zero keep-alive.
      SCHEDULER.setKeepAliveTime(60L, TimeUnit.SECONDS);
      // With this set, even the single core thread ends after 60 idle seconds. The next scheduled
      // task starts a new one.
      SCHEDULER.allowCoreThreadTimeOut(true);
   }

   /**
    * @return the shared scheduled executor.
    */
   public static ScheduledExecutorService getScheduledExecutor() {
      return SCHEDULER;
   }
}
