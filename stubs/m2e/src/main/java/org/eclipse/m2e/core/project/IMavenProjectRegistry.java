// Stand-in for m2e's project registry: only the member that the plug-in calls.
package org.eclipse.m2e.core.project;

import org.eclipse.core.resources.IProject;

public interface IMavenProjectRegistry {

   /**
    * Null for a project without a readable pom.xml.
    */
   IMavenProjectFacade getProject(IProject project);
}
