/*
 * Bundle lifecycle hook: on start it creates the class synchronizer and registers it with the
 * workspace, and on stop it unregisters it before the bundle shuts down. Its static debug and log
 * helpers write statuses to this bundle's platform log, and debug messages go out only when the
 * ccd.debug system property was true when the class loaded.
 */
package org.garrebex.ccd;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

   public static final String BUNDLE_ID = "war-exploded-class-sync";
   /**
    * Boolean.getBoolean reads the system property once, so changing ccd.debug later has no effect.
    */
   public static final boolean DEBUG = Boolean.getBoolean("ccd.debug");

   private WarClassesSynchronizer synchronizer;

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      synchronizer = new WarClassesSynchronizer();
      synchronizer.start(ResourcesPlugin.getWorkspace());
      debug("CCD: bundle activated, POST_BUILD listener registered");
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      // The null check covers a start that failed before the field was set, and a second stop
      // call.
      if (synchronizer != null) {
         synchronizer.stop(ResourcesPlugin.getWorkspace());
         synchronizer = null;
      }
      debug("CCD: bundle stopped");
      super.stop(context);
   }

   public static void debug(String message) {
      if (DEBUG) {
         log(IStatus.INFO, message, null);
      }
   }

   public static void log(int severity, String message, Throwable exception) {
      ILog log = Platform.getLog(Platform.getBundle(BUNDLE_ID));
      // Nothing is logged when the platform returns no log.
      if (log != null) {
         log.log(new Status(severity, BUNDLE_ID, message, exception));
      }
   }
}
