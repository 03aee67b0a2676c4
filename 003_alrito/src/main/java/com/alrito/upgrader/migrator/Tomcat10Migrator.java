/*
 * Moves a Tomcat 9 installation's configuration into a Tomcat 10 installation and prepares the
 * Tomcat 10 service to run it. migrate first checks that both folders look like Tomcat homes and
 * returns without changes if either does not. It then stops both services, moves three files from
 * source to target, and switches the Tomcat 9 service to manual startup. Next it hands the target
 * to Upgrader, ensures the spring-instrument jar is registered as a Java agent, and, outside
 * javaw, runs a full upgrade on the target. Any exception along the way is rethrown wrapped in a
 * RuntimeException.
 */
package com.alrito.upgrader.migrator;

import com.alrito.upgrader.ConsoleProgressHandler;
import com.alrito.upgrader.FileDownloader;
import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.UIUtils;
import com.alrito.upgrader.Upgrader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Tomcat10Migrator {

      public static void migrate(String tomcat9Path, String tomcat10Path) {
        if (!validateTomcatPaths(tomcat9Path, tomcat10Path))
            return;
        var source = new File(tomcat9Path);
        var target = new File(tomcat10Path);
        try {
            UIUtils.msg("Stopping tomcat 9");
            stopTomcat(source);
            stopTomcat(target);

            // Each file is copied, overwriting the target, and only then deleted from the source.
            // If a source file is missing, Files.copy throws, the remaining steps are skipped and
            // the failure surfaces as the RuntimeException below.
            copyAndThenDeleteSource(source, target, "conf/context.xml");
            copyAndThenDeleteSource(source, target, "lib/nc.jars");
            copyAndThenDeleteSource(source, target, "lib/nama.properties");

            UIUtils.msg("Making tomcat 9 manual");
            makeTomcat9Manual(source);

            Upgrader.migrateExtrasAndContextForTomcat10(tomcat10Path);

            addSpringInstrumentAsJavaAgentToTomcatJvmOptions9IfNeeded(target);
            // The in-process upgrade of the target runs only when UIUtils.isJavaw() returns false.
            if(!UIUtils.isJavaw()) {
                String[] args = {tomcat10Path};
                var upgrader = new Upgrader(args);
                upgrader.upgrade(args);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The jar is fetched or reused first, then the service's current arguments are read back. The
     * agent is appended only when no JvmOptions9 entry contains "-javaagent", so a service that
     * already has any agent, even a different one, is left unchanged.
     */
    public static void addSpringInstrumentAsJavaAgentToTomcatJvmOptions9IfNeeded(File target) throws IOException, InterruptedException {
        var instrumentJar = downloadSpringInstrumentIfNeeded(target);
        var args = TomcatExeArgsParser.fetchAndParse(target.getAbsolutePath());
        if (!args.getJvmOptions9().contains("-javaagent")) addJavaAgentToTomcat(target.getAbsolutePath(), instrumentJar);
    }

    /**
     * Runs the Tomcat executable with the procrun //US update command, where "++" appends to the
     * existing option list rather than replacing it. The jar path is quoted so spaces survive, and
     * the process exit code is returned to the caller.
     */
    public static int addJavaAgentToTomcat(String tomcatPath, File instrumentJar) throws IOException, InterruptedException {
        return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US", "++JvmOptions9", "\"-javaagent:" + instrumentJar.getAbsolutePath() + "\"");
    }

    public static int addXXOmitStackTraceInFastThrow(String tomcatPath) throws IOException, InterruptedException {
        return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US", "++JvmOptions", "\"-XX:-OmitStackTraceInFastThrow\"");
    }

    public static int addUserLanguageUS(String tomcatPath) throws IOException, InterruptedException {
        return ProcessesUtil.runProcessToConsole(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(), "//US", "++JvmOptions", "\"-Duser.language=en-US\"");
    }

    /**
     * The jar is kept in the parent of the given folder, beside the Tomcat home. For example, a
     * target of C:\Tomcat10 gives C:\spring-instrument-6.1.10.jar. Any existing file with that
     * name is reused without being checked.
     */
    public static File downloadSpringInstrumentIfNeeded(File saveInPath) throws IOException, InterruptedException {
        String springVersion = "6.1.10";
        File springInstrument = new File(saveInPath.getParent(), "spring-instrument-" + springVersion + ".jar");
        if(!springInstrument.exists()) {
            springInstrument = FileDownloader.downloadLarge("https://repo.maven.apache.org/maven2/org/springframework/spring-instrument/" + springVersion + "/spring-instrument-" + springVersion + ".jar", new ConsoleProgressHandler(true), springInstrument);
        }
        return springInstrument;
    }

    private static void stopTomcat(File tomcatPath) throws IOException, InterruptedException {
        ProcessesUtil.stopServiceAndWaitTilItIsStopped(Upgrader.calcTomcatServiceNameFromPath(tomcatPath.getAbsolutePath()));
    }

    private static void makeTomcat9Manual(File tomcat9Path) throws IOException, InterruptedException {
        var tomcatExe = Upgrader.calcTomcatExeFile(tomcat9Path.getAbsolutePath());
        ProcessesUtil.runProcessToConsole(tomcatExe.getAbsolutePath(), "update", "--Startup", "manual");
    }

    private static void copyAndThenDeleteSource(File source, File target, String file) throws IOException {
        var sourceFile = new File(source, file);
        Files.copy(sourceFile.toPath(), new File(target, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(sourceFile.toPath());
    }

    private static boolean validateTomcatPaths(String tomcat9Path, String tomcat10Path) {
        return validateTomcatPath(new File(tomcat9Path)) && validateTomcatPath(new File(tomcat10Path));
    }


    /**
     * The filter only accepts entries named lib, conf or webapps directly inside tomcatDir,
     * whether they are files or folders. listFiles returns null when the path is not a directory,
     * which gives false. For example, a folder holding only lib and conf yields 2 entries and so
     * also fails.
     */
    public static boolean validateTomcatPath(File tomcatDir) {
        File[] files = tomcatDir.listFiles((dir, name) -> dir == tomcatDir &&
                (name.equals("lib") || name.equals("conf") || name.equals("webapps"))
        );
        if (files == null)
            return false;
        return files.length == 3;
    }



}
