package com.vmware.dr.ui.tools.reactive.impl.utils;

import org.apache.commons.lang.Validate;

/**
 * Utility helpers to handle exceptions..
 */
public class Exceptions
{
   /**
    * Wrap with exception..
    * 
    * @param t
    * @return an exception that wraps the throwable.
    */
   public static Exception wrap(Throwable t) {
      // Null is rejected up front, so callers always get a non-null Exception back.
      Validate.notNull(t, "throwable");

      // Checked and runtime exceptions pass through unchanged; only Errors and other Throwables
      // get wrapped, keeping the original as cause.
      if (t instanceof Exception) {
         return (Exception)t;
      } else {
         return new Exception(t.getLocalizedMessage(), t);
      }
   }
}
