// Stand-in for the Eclipse IDE: imports each project directory given as m2e's import would, builds
// the workspace, and keeps auto-build and auto-refresh on until a line or the end of standard input.
package stub.ide;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

public class IdeApplication implements IApplication {

   public Object start(IApplicationContext context) throws Exception {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      for (String dir : (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)) {
         IPath location = IPath.fromOSString(new File(dir).getCanonicalPath());
         IProject project = workspace.getRoot().getProject(location.lastSegment());
         if (!project.exists()) {
            IProjectDescription description = workspace.newProjectDescription(project.getName());
            description.setLocation(location);
            description.setNatureIds(new String[] { JavaCore.NATURE_ID, "org.eclipse.m2e.core.maven2Nature" });
            ICommand builder = description.newCommand();
            builder.setBuilderName(JavaCore.BUILDER_ID);
            description.setBuildSpec(new ICommand[] { builder });
            project.create(description, null);
            project.open(null);
            JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
                  JavaCore.newSourceEntry(project.getFullPath().append("src/main/java")),
                  JavaCore.newLibraryEntry(IPath.fromOSString(System.getProperty("java.home") + "/lib/jrt-fs.jar"),
                        null, null) },
                  project.getFullPath().append("target/classes"), null);
         }
         project.refreshLocal(IResource.DEPTH_INFINITE, null);
      }
      workspace.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);

      IWorkspaceDescription description = workspace.getDescription();
      description.setAutoBuilding(true);
      workspace.setDescription(description);
      InstanceScope.INSTANCE.getNode(ResourcesPlugin.PI_RESOURCES).putBoolean(ResourcesPlugin.PREF_AUTO_REFRESH, true);
      System.in.read();

      // join(null) never returns: core.resources keeps sleeping jobs scheduled. Wait for the builds,
      // let the plug-in's sync job pass its delay, then for every running or waiting job.
      Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
      do {
         Thread.sleep(500);
      } while (Arrays.stream(Job.getJobManager().find(null))
            .anyMatch(job -> job.getState() == Job.RUNNING || job.getState() == Job.WAITING));
      workspace.save(true, null);
      // java -jar on the framework keeps it running after the application; the IDE exits instead.
      System.setProperty("osgi.noShutdown", "false");
      return EXIT_OK;
   }

   public void stop() {
   }
}
