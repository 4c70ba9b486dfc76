/*
 * Mirrors compiled class files from a Maven WAR project's target/classes into its exploded
 * target/finalName/WEB-INF/classes folder. A POST_BUILD workspace listener walks each resource
 * delta with a visitor that only enters target/classes and turns added, replaced, content-changed
 * or removed class files into copy or delete changes, grouped per project. The listener drops
 * cached WAR targets for projects whose pom.xml changed or that were removed, then hands the batch
 * to a background system job. The job drains queued batches, resolves each project's target
 * through m2e (cached in a concurrent map) and copies or deletes files, pruning directories left
 * empty.
 */
package org.garrebex.ccd;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;

/**
 * Class sync for war-exploded Maven projects.
 * <p>
 * Listens to POST_BUILD resource change events. JDT writes class files to target/classes. Mirrors them
 * into target/${finalName}/WEB-INF/classes by copy for changed files, and removal for deleted files.
 */
public class WarClassesSynchronizer {

   /**
    * Projects without this nature are skipped before any m2e model lookup.
    */
   private static final String M2E_NATURE = "org.eclipse.m2e.core.maven2Nature";

   // Delay before the sync job runs, so consecutive builds are coalesced.
   private static final long SYNC_DEBOUNCE_MS = 300L;

   private final IResourceChangeListener listener = new BuildListener();
   private final SyncJob job = new SyncJob();
   /**
    * Set on the first LinkageError from m2e and never reset, so every later resolveTarget call
    * returns null at once; volatile because successive job runs may use different worker threads.
    */
   private volatile boolean m2eUnavailable;

   /**
    * Caches the resolved WAR target per project.
    * Stale entries are evicted whenever the project's pom.xml changes, the project is removed,
    * or its exploded WEB-INF folder disappears.
    */
   private final Map<IProject, WarTarget> targetCache = new ConcurrentHashMap<>();

   public void start(IWorkspace workspace) {
      // Only POST_BUILD events are delivered, so the deltas include the class files the build just
      // wrote.
      workspace.addResourceChangeListener(listener, IResourceChangeEvent.POST_BUILD);
   }

   public void stop(IWorkspace workspace) {
      workspace.removeResourceChangeListener(listener);
      // Removing the listener first means no new batches arrive; the run loop checks the monitor
      // between batches and changes, so cancelling stops work partway.
      job.cancel();
   }

   /**
    * Listener enqueues changes and sync job copies work in background.
    */
   private final class BuildListener implements IResourceChangeListener {

      /**
       * Runs inside the workspace notification, so it only collects and enqueues; all file I/O
       * happens later in the job.
       */
      public void resourceChanged(IResourceChangeEvent event) {
         IResourceDelta delta = event.getDelta();
         if (delta == null) {
            debug("CCD: POST_BUILD received without delta");
            return;
         }
         Map<IProject, List<Change>> batch = new HashMap<>();
         Set<IProject> pomChanged = new HashSet<>();
         try {
            // On a CoreException, whatever the visitor collected before the failure is still
            // invalidated and queued below.
            delta.accept(new Collector(batch, pomChanged));
         } catch (CoreException ex) {
            log(IStatus.ERROR, "CCD: failed to collect build output changes", ex);
         }

         // Invalidate cached targets BEFORE queueing the sync
         // covers a pom.xml edit followed by a build in the same POST_BUILD.
         for (IProject project : pomChanged) {
            targetCache.remove(project);
         }

         // The count is only used in the debug message.
         int changeCount = 0;
         for (List<Change> changes : batch.values()) {
            changeCount += changes.size();
         }
         debug("CCD: POST_BUILD received, matched " + changeCount
               + " class change(s) in " + batch.size() + " project(s)");
         // An empty batch schedules no job run.
         if (!batch.isEmpty()) {
            job.enqueue(batch);
         }
      }
   }

   /**
    * Collects class file changes under target/classes and the projects whose cached target must be dropped.
    */
   private static final class Collector implements IResourceDeltaVisitor {

      private final Map<IProject, List<Change>> batch;
      private final Set<IProject> pomChanged;

      Collector(Map<IProject, List<Change>> batch, Set<IProject> pomChanged) {
         this.batch = batch;
         this.pomChanged = pomChanged;
      }

      /**
       * The return value decides whether the visitor descends into this resource's children.
       */
      public boolean visit(IResourceDelta delta) throws CoreException {
         IResource resource = delta.getResource();
         switch (resource.getType()) {

            // Enter only target/ and target/classes/ of each changed project.
            case IResource.FOLDER:
               return descend(resource.getFullPath());

            // A removed project drops its cached target.
            case IResource.PROJECT:
               if (delta.getKind() == IResourceDelta.REMOVED) {
                  pomChanged.add((IProject) resource);
               }
               return true;

            // Descend from the workspace root into the projects.
            case IResource.ROOT:
               return true;

            // Files: a pom.xml invalidates the cached target, class files become changes.
            default:
               // Files in the project root are always visited, since only folders are filtered, so
               // a root pom.xml is seen here; deeper files are reached only under target/classes.
               if ("pom.xml".equals(resource.getName())) {
                  pomChanged.add(resource.getProject());
                  return false;
               }
               Change change = toChange(delta, resource);
               if (change == null) {
                  return false;
               }
               // Groups changes per project so the job resolves each project's target once per
               // batch.
               List<Change> changes = batch.get(resource.getProject());
               if (changes == null) {
                  changes = new ArrayList<>();
                  batch.put(resource.getProject(), changes);
               }
               changes.add(change);
               return false;
         }
      }
   }

   /**
    * Full paths start with the project, so /shop/target has 2 segments (enter), /shop/src has 2
    * (skip), /shop/target/classes has 3 (enter), /shop/target/shop-1.0 has 3 (skip), and
    * /shop/target/classes/com has 4 (enter, since its parents were accepted).
    */
   private static boolean descend(IPath path) {
      final int segments = path.segmentCount();
      if (segments == 2) {
         // search for target/ in project
         return "target".equals(path.lastSegment());
      }
      if (segments == 3) {
         // Look inside target/ only for classes/.
         return "classes".equals(path.lastSegment());
      }
      // Everything below target/classes/.
      return segments > 3;
   }

   /**
    * Maps a delta of a class file under project/target/classes/ to a change, or null.
    */
   private static Change toChange(IResourceDelta delta, IResource resource) {
      // Needed because root-level files such as /shop/A.class or /shop/target/A.class are also
      // visited; example: /shop/target/classes/com/acme/A.class becomes com/acme/A.class after
      // removeFirstSegments(3).
      IPath path = resource.getFullPath();
      if (path.segmentCount() < 4 || !"target".equals(path.segment(1)) || !"classes".equals(path.segment(2))
            || !resource.getName().endsWith(".class")) {
         return null;
      }
      switch (delta.getKind()) {
         case IResourceDelta.ADDED:
         case IResourceDelta.REPLACED:
            return new Change(true, path.removeFirstSegments(3));
         case IResourceDelta.REMOVED:
            return new Change(false, path.removeFirstSegments(3));
         case IResourceDelta.CHANGED:
            // Changes without the CONTENT flag, such as marker or property updates, are ignored.
            if ((delta.getFlags() & IResourceDelta.CONTENT) != 0) {
               return new Change(true, path.removeFirstSegments(3));
            }
            return null;
         default:
            return null;
      }
   }

   private static final class Change {

      /**
       * True to copy from target/classes, false to delete from WEB-INF/classes.
       */
      final boolean copy;
      /**
       * Path relative to target/classes, the same relative path used under WEB-INF/classes.
       */
      final IPath relativePath;

      Change(boolean copy, IPath relativePath) {
         this.copy = copy;
         this.relativePath = relativePath;
      }
   }

   /**
    * Mirrors target/classes into target/${finalName}/WEB-INF/classes.
    */
   private final class SyncJob extends Job {

      /**
       * Concurrent because the listener adds batches on the notification thread while the job
       * polls them on its own thread.
       */
      private final Queue<Map<IProject, List<Change>>> queue = new ConcurrentLinkedQueue<>();

      SyncJob() {
         super("Syncing WAR exploded classes");
         // A system job is not shown in the progress UI.
         setSystem(true);
      }

      void enqueue(Map<IProject, List<Change>> batch) {
         // Queued before scheduling, so the next run drains it; batches that pile up before a run
         // starts are all processed in that run.
         queue.add(batch);
         schedule(SYNC_DEBOUNCE_MS);
      }

      protected IStatus run(IProgressMonitor monitor) {
         Map<IProject, List<Change>> batch;
         // Batches left in the queue on cancellation stay there until the job runs again.
         while (!monitor.isCanceled() && (batch = queue.poll()) != null) {
            sync(batch, monitor);
         }
         return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
      }
   }

   /**
    * Cancellation is checked between projects and between changes, so a batch may be only partly
    * applied.
    */
   private void sync(Map<IProject, List<Change>> batch, IProgressMonitor monitor) {
      for (Map.Entry<IProject, List<Change>> entry : batch.entrySet()) {
         if (monitor.isCanceled()) {
            return;
         }
         IProject project = entry.getKey();
         // Closed or deleted projects are skipped without resolving a target.
         if (!project.isAccessible()) {
            continue;
         }
         WarTarget target = resolveTarget(project);
         if (target == null) {
            continue;
         }
         for (Change change : entry.getValue()) {
            if (monitor.isCanceled()) {
               return;
            }
            apply(target, change);
         }
      }
   }

   /**
    * Each failed check returns null, which sync treats as "skip this project"; only successful
    * results are cached, so a project that was not ready is retried with every new batch.
    */
   private WarTarget resolveTarget(IProject project) {
      if (m2eUnavailable) {
         return null;
      }
      WarTarget cached = targetCache.get(project);
      if (cached != null) {
         // self heal using a cached target root in case the war:exploded folder was deleted.
         if (Files.isDirectory(cached.targetRoot.getParent())) {
            return cached;
         }
         // The two-argument remove deletes the entry only if it still maps to this stale instance,
         // leaving any newer target in place.
         targetCache.remove(project, cached);
      }
      try {
         // hasNature can throw CoreException, which is logged by the handler below.
         if (!project.hasNature(M2E_NATURE)) {
            debug("CCD: skip " + project.getName() + ": no m2e nature");
            return null;
         }
         IMavenProjectFacade facade = MavenPlugin.getMavenProjectRegistry().getProject(project);
         if (facade == null) {
            log(IStatus.WARNING, "CCD: skip " + project.getName() + ": no m2e facade", null);
            return null;
         }
         String packaging = facade.getPackaging();
         if (!"war".equals(packaging)) {
            debug("CCD: skip " + project.getName() + ": packaging=" + packaging);
            return null;
         }
         MavenProject mavenProject = facade.getMavenProject();
         if (mavenProject == null) {
            // Falls back to the monitor overload when the no-argument call yields null; a
            // CoreException from loading is logged below.
            mavenProject = facade.getMavenProject(new NullProgressMonitor());
         }
         if (mavenProject == null || mavenProject.getBuild() == null) {
            log(IStatus.WARNING, "CCD: skip " + project.getName() + ": Maven model unavailable", null);
            return null;
         }
         // The trimmed finalName is the exploded folder name, so " shop-1.0 " maps to
         // target/shop-1.0.
         String finalName = mavenProject.getBuild().getFinalName();
         if (finalName == null || finalName.trim().isEmpty()) {
            log(IStatus.WARNING, "CCD: skip " + project.getName() + ": finalName unresolved", null);
            return null;
         }
         if (project.getLocation() == null) {
            log(IStatus.WARNING, "CCD: skip " + project.getName() + ": no filesystem location", null);
            return null;
         }
         // Example: location /ws/shop gives source /ws/shop/target/classes and target
         // /ws/shop/target/shop-1.0/WEB-INF/classes.
         Path base = project.getLocation().toFile().toPath();
         Path explodedWar = base.resolve("target").resolve(finalName.trim());
         // Only WEB-INF must exist; a missing WEB-INF/classes is created on demand by apply.
         if (!Files.isDirectory(explodedWar.resolve("WEB-INF"))) {
            debug("CCD: skip " + project.getName() + ": " + explodedWar.resolve("WEB-INF")
                  + " not found (run war:exploded first?)");
            return null;
         }
         debug("CCD: target resolved for " + project.getName() + ": finalName=" + finalName.trim()
               + ", target=" + explodedWar.resolve("WEB-INF").resolve("classes"));
         WarTarget target = new WarTarget(base.resolve("target").resolve("classes"),
               explodedWar.resolve("WEB-INF").resolve("classes"));
         targetCache.put(project, target);
         return target;
      } catch (LinkageError ex) {
         // m2e is not installed: stop retrying for the rest of this session.
         m2eUnavailable = true;
         log(IStatus.WARNING, "CCD: m2e is not available, WAR classes sync disabled", ex);
         return null;
      } catch (CoreException ex) {
         log(IStatus.WARNING, "CCD: skip " + project.getName() + ": failed to load Maven model", ex);
         return null;
      }
   }

   private void apply(WarTarget target, Change change) {
      // The portable form uses forward slashes, which Path.resolve accepts as separators.
      String relativeClassPath = change.relativePath.toPortableString();
      Path targetFile = target.targetRoot.resolve(relativeClassPath);

      try {
         if (change.copy) {
            Path sourceFile = target.sourceRoot.resolve(relativeClassPath);
            if (Files.isRegularFile(sourceFile)) {
               // Creates missing package directories such as com/acme under WEB-INF/classes.
               Files.createDirectories(targetFile.getParent());
               // REPLACE_EXISTING overwrites the previous copy; without it an existing file would
               // raise FileAlreadyExistsException.
               Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
               debug("CCD: copied " + relativeClassPath);
            } else {
               // The source disappeared before the job ran the change is no longer valid
               // follow deletion instead.
               Files.deleteIfExists(targetFile);
               pruneEmptyDirs(targetFile.getParent(), target.targetRoot);
               debug("CCD: removed " + relativeClassPath + " (source no longer exists)");
            }
         } else {
            Files.deleteIfExists(targetFile);
            // Pruning stops at WEB-INF/classes, so the root itself is never removed.
            pruneEmptyDirs(targetFile.getParent(), target.targetRoot);
            debug("CCD: removed " + relativeClassPath);
         }
      } catch (IOException ex) {
         log(IStatus.ERROR, "CCD: failed to sync " + targetFile, ex);
      }
   }

   /**
    * Walk up the directory structure and remove empty folders.
    */
   private static void pruneEmptyDirs(Path start, Path stopAt) {
      Path dir = start;
      // Example: starting at classes/com/acme, an empty acme is deleted, then com if empty,
      // stopping at classes; the startsWith check halts for paths outside stopAt.
      while (dir != null && !dir.equals(stopAt) && dir.startsWith(stopAt)) {
         try {
            // False means the directory is already gone, so walking further up is stopped.
            if (!Files.deleteIfExists(dir)) {
               return;
            }
         } catch (DirectoryNotEmptyException ok) {
            // A non-empty directory ends the walk, since every ancestor then still holds it.
            return;
         } catch (IOException ok) {
            return;
         }
         dir = dir.getParent();
      }
   }

   private static final class WarTarget {

      /**
       * The project's target/classes folder that copies are read from.
       */
      final Path sourceRoot;
      /**
       * The exploded WEB-INF/classes folder; its parent WEB-INF is checked to validate a cached
       * entry.
       */
      final Path targetRoot;

      WarTarget(Path sourceRoot, Path targetRoot) {
         this.sourceRoot = sourceRoot;
         this.targetRoot = targetRoot;
      }
   }

   /**
    * Routes through Activator so output depends on the ccd.debug setting.
    */
   private static void debug(String message) {
      Activator.debug(message);
   }

   private static void log(int severity, String message, Throwable exception) {
      Activator.log(severity, message, exception);
   }
}
