/*
 * Checked exception for service configuration errors that passes a message, a cause, or both
 * straight to Exception.
 */
package com.esri.arcgis.discovery.admin.services;

public class ServiceConfigException extends Exception {
   private static final long serialVersionUID = 1L;

   public ServiceConfigException(String msg) {
      super(msg);
   }

   public ServiceConfigException(Throwable t) {
      super(t);
   }

   public ServiceConfigException(String msg, Throwable t) {
      super(msg,t);
   }

}
