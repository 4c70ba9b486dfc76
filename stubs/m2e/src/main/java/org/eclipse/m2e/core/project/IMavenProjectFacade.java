// Stand-in for m2e's project facade: only the members that the plug-in calls.
package org.eclipse.m2e.core.project;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMavenProjectFacade {

   String getPackaging();

   MavenProject getMavenProject();

   MavenProject getMavenProject(IProgressMonitor monitor) throws CoreException;
}
