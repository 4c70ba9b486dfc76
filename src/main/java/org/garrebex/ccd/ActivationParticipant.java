/*
 * Registers a JDT compilation participant that reports itself inactive for every Java project.
 */
package org.garrebex.ccd;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.compiler.CompilationParticipant;

public class ActivationParticipant extends CompilationParticipant {

   @Override
   public boolean isActive(IJavaProject javaProject) {
      return false;
   }
}
