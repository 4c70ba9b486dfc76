// Stand-in for m2e's MavenPlugin: builds the effective model of a project's pom.xml with Maven's own
// model builder, afresh on every lookup so that pom edits show.
package org.eclipse.m2e.core;

import java.io.File;

import org.apache.maven.model.building.DefaultModelBuilderFactory;
import org.apache.maven.model.building.DefaultModelBuildingRequest;
import org.apache.maven.model.building.ModelBuildingException;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

public final class MavenPlugin {

   public static IMavenProjectRegistry getMavenProjectRegistry() {
      return project -> {
         File pom = project.getLocation().append("pom.xml").toFile();
         if (!pom.isFile()) {
            return null;
         }
         DefaultModelBuildingRequest request = new DefaultModelBuildingRequest();
         request.setPomFile(pom);
         request.setValidationLevel(ModelBuildingRequest.VALIDATION_LEVEL_MINIMAL);
         request.setSystemProperties(System.getProperties());
         MavenProject mavenProject;
         try {
            mavenProject = new MavenProject(new DefaultModelBuilderFactory().newInstance().build(request)
                  .getEffectiveModel());
         } catch (ModelBuildingException ex) {
            // A pom that cannot be read gives no facade, as m2e has none for it.
            return null;
         }
         return new IMavenProjectFacade() {

            public String getPackaging() {
               return mavenProject.getPackaging();
            }

            public MavenProject getMavenProject() {
               return mavenProject;
            }

            public MavenProject getMavenProject(IProgressMonitor monitor) {
               return mavenProject;
            }
         };
      };
   }
}
