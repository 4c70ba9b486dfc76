/*
 * Integration tests that launch an OSGi host from target/host on Maven projects written into a
 * temporary directory, then poll the disk and the console log until the expected effects appear.
 * Each test builds projects with project(), launches one host process with startHost(), waits with
 * await(), and ends it with stop(). The host field is shared by these helpers and by the cleanup
 * that runs after each test. startHost() sends all host output to console.log, which log() reads
 * back.
 */
package org.garrebex.ccd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the headless host of target/host as the README does, on Maven projects written here, and
 * reads what the plug-in leaves on disk and in the console log.
 */
class WarClassesSyncIT {

   @TempDir
   Path dir;
   /**
    * Set by startHost and used by stop and the cleanup; it stays null if a test never starts a
    * host.
    */
   private Process host;

   @AfterEach
   void killHostLeftByFailure() {
      if (host != null) {
         // Runs after every test, so a host left behind by a failed await or assertion does not
         // outlive the test.
         host.destroyForcibly();
      }
   }

   @Test
   void firstBuildCopiesClassesOfEveryPackage() throws Exception {
      Path app = project("app", "<packaging>war</packaging>", "app-1.0", "com.x.A", "org.y.B");
      startHost(true, true, app);
      Path classes = app.resolve("target/app-1.0/WEB-INF/classes");
      // Copies arrive asynchronously, so the test waits until the classes of both packages are
      // present.
      await(() -> Files.exists(classes.resolve("com/x/A.class")) && Files.exists(classes.resolve("org/y/B.class")));
      stop();
      for (String file : List.of("com/x/A.class", "org/y/B.class")) {
         // Each copy must match, byte for byte, the class file built into target/classes.
         assertArrayEquals(Files.readAllBytes(app.resolve("target/classes").resolve(file)),
               Files.readAllBytes(classes.resolve(file)));
      }
      assertTrue(log().contains("CCD: bundle activated"));
      // This is checked only after stop(), because the line is written while the host shuts down.
      assertTrue(log().contains("CCD: bundle stopped"));
   }

   @Test
   void editsAndDeletionsWhileRunningAreMirrored() throws Exception {
      Path app = project("app", "<packaging>war</packaging>", "app-1.0", "com.x.A");
      startHost(true, true, app);
      Path classes = app.resolve("target/app-1.0/WEB-INF/classes");
      Path copy = classes.resolve("com/x/A.class");
      await(() -> Files.exists(copy));
      byte[] before = Files.readAllBytes(copy);
      Files.writeString(app.resolve("src/main/java/com/x/A.java"), "package com.x; public class A { int edited; }");
      // Waiting for both a change and equality with the rebuilt target/classes file means an
      // unchanged copy cannot pass.
      await(() -> !Arrays.equals(before, Files.readAllBytes(copy))
            && Arrays.equals(Files.readAllBytes(app.resolve("target/classes/com/x/A.class")), Files.readAllBytes(copy)));
      Files.delete(app.resolve("src/main/java/com/x/A.java"));
      // Deleting the only source must remove its class and the now-empty com directory.
      await(() -> !Files.exists(classes.resolve("com")));
      stop();
      // The classes folder itself must remain after its contents are gone.
      assertTrue(Files.isDirectory(classes));
   }

   @Test
   void onlyWarProjectsWithExplodedFolderAreSynced() throws Exception {
      Path lib = project("lib", "", "lib-1.0", "p.L");
      // site has a null finalName, so no exploded folder exists. broken's pom leaves packaging
      // unclosed, so it cannot be read.
      Path site = project("site", "<packaging>war</packaging><build><finalName>site</finalName></build>", null, "p.S");
      Path broken = project("broken", "<packaging>war", "broken-1.0", "p.X");
      startHost(true, true, lib, site, broken);
      // Only the "skip site: " prefix is matched, so the wording of that reason is left open.
      await(() -> log().contains("skip site: ") && log().contains("skip lib: packaging=jar")
            && log().contains("skip broken: no m2e facade"));
      // Failed lookups are not cached: once war:exploded has run, the next build syncs.
      Files.createDirectories(site.resolve("target/site/WEB-INF"));
      // The source edit is what triggers the build that must now find the new folder.
      Files.writeString(site.resolve("src/main/java/p/S.java"), "package p; public class S { int edited; }");
      await(() -> Files.exists(site.resolve("target/site/WEB-INF/classes/p/S.class")));
      stop();
      assertFalse(Files.exists(lib.resolve("target/lib-1.0/WEB-INF/classes")));
      assertFalse(Files.exists(broken.resolve("target/broken-1.0/WEB-INF/classes")));
   }

   @Test
   void finalNameChangedInPomRedirectsCopies() throws Exception {
      Path app = project("app", "<packaging>war</packaging>", "app-1.0", "com.x.A");
      startHost(true, true, app);
      await(() -> Files.exists(app.resolve("target/app-1.0/WEB-INF/classes/com/x/A.class")));
      // The new folder exists before the pom edit, so the build that follows the edit has a target
      // to copy into.
      Files.createDirectories(app.resolve("target/renamed/WEB-INF"));
      Files.writeString(app.resolve("pom.xml"), pom("app", "<packaging>war</packaging><build><finalName>renamed</finalName></build>"));
      Files.writeString(app.resolve("src/main/java/com/x/A.java"), "package com.x; public class A { int edited; }");
      await(() -> Files.exists(app.resolve("target/renamed/WEB-INF/classes/com/x/A.class")));
      stop();
   }

   @Test
   void withoutM2eSyncIsDisabledAndWarningShowsWithoutDebug() throws Exception {
      Path app = project("app", "<packaging>war</packaging>", "app-1.0", "com.x.A");
      startHost(false, false, app);
      // Debug is off here, so the warning must appear without it.
      await(() -> log().contains("CCD: m2e is not available, WAR classes sync disabled"));
      stop();
      assertFalse(log().contains("CCD: bundle activated"));
      assertFalse(Files.exists(app.resolve("target/app-1.0/WEB-INF/classes")));
   }

   /**
    * Writes pom.xml, one source a class, and target/FINALNAME/WEB-INF as war:exploded leaves it,
    * unless finalName is null.
    */
   private Path project(String name, String pomExtra, String finalName, String... classes) throws IOException {
      Path project = dir.resolve(name);
      for (String type : classes) {
         // Every type must be package-qualified: without a dot, lastIndexOf gives -1 and the
         // substring call throws. For "com.x.A", dot is 5, which gives package com.x, class A, and
         // src/main/java/com/x/A.java.
         int dot = type.lastIndexOf('.');
         Path source = project.resolve("src/main/java").resolve(type.replace('.', '/') + ".java");
         Files.createDirectories(source.getParent());
         Files.writeString(source, "package " + type.substring(0, dot) + "; public class " + type.substring(dot + 1) + " { }");
      }
      Files.writeString(project.resolve("pom.xml"), pom(name, pomExtra));
      if (finalName != null) {
         // Stands in for the exploded folder that war:exploded leaves behind.
         Files.createDirectories(project.resolve("target").resolve(finalName).resolve("WEB-INF"));
      }
      return project;
   }

   private static String pom(String artifactId, String extra) {
      // extra is inserted as raw text, which lets a test write a malformed pom on purpose.
      return "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>" + artifactId
            + "</artifactId><version>1.0</version>" + extra + "</project>";
   }

   private void startHost(boolean debug, boolean m2e, Path... projects) throws IOException {
      Path install = Path.of("target/host").toAbsolutePath();
      // Each test gets its own configuration folder, so editing config.ini never touches the
      // installed copy.
      Path configuration = Files.createDirectories(dir.resolve("configuration"));
      String ini = Files.readString(install.resolve("configuration/config.ini"));
      // Without m2e, the text "org.eclipse.m2e.core," is removed from the installed ini; the
      // bundle drops out only if its name is written with that trailing comma.
      Files.writeString(configuration.resolve("config.ini"), m2e ? ini : ini.replace("org.eclipse.m2e.core,", ""));
      List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
      if (debug) {
         command.add("-Dccd.debug=true");
      }
      // The workspace lives under the temporary directory, and -consoleLog sends log entries to
      // the process output.
      command.addAll(List.of("-jar", install.resolve("plugins/org.eclipse.osgi.jar").toString(), "-configuration",
            configuration.toString(), "-data", dir.resolve("workspace").toString(), "-consoleLog"));
      for (Path project : projects) {
         command.add(project.toString());
      }
      // Error output is merged into console.log, so log() sees everything the host prints.
      host = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("console.log").toFile())
            .start();
   }

   /**
    * Enter ends the host, which then waits for its builds and the sync job.
    */
   private void stop() throws Exception {
      // A newline followed by closing standard input asks the host to end.
      host.getOutputStream().write('\n');
      host.getOutputStream().close();
      assertTrue(host.waitFor(120, TimeUnit.SECONDS));
      // A non-zero exit code fails the test even when the waits succeeded.
      assertEquals(0, host.exitValue());
   }

   private static void await(Callable<Boolean> condition) throws Exception {
      // The deadline is 120 s. The condition is checked before each sleep, so one that already
      // holds returns at once; otherwise it is polled every 200 ms.
      for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); !condition.call();) {
         assertTrue(System.nanoTime() < end, "condition not met in 120 s");
         Thread.sleep(200);
      }
   }

   private String log() throws IOException {
      // The whole file is read on every call, so each check sees the latest output.
      return Files.readString(dir.resolve("console.log"));
   }
}
