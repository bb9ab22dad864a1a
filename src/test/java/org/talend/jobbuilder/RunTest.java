/*
 * Checks the child JVM command lines without starting any process. An anonymous Run with fixed
 * doRun, errors and application exposes the shared command built from the mojo, and RunInstall
 * adds the director's repositories, platform and install properties. Each command is built by
 * getExecutionCommand from a mojo set up by JobBuilderTest.mojo.
 */
package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ci.util.Utils;
import org.talend.jobbuilder.model.Constants;
import org.talend.jobbuilder.model.EPlatform;
import org.talend.jobbuilder.model.ERuntimeError;

/**
 * The child JVM commands that the steps build.
 */
class RunTest {

    @TempDir
    Path dir;

    @Test
    void runCommandFindsTheLauncherAndPassesOptions() throws Exception {
        // One local patch and one URL patch, which must reach the patch option joined by a comma
        // in this order.
        JobBuilder mojo = JobBuilderTest.mojo(dir, "/patches/a", "http://host/b");
        // With launcherPath unset, this jar must be found under productPath/plugins and stored
        // back into the mojo.
        Path launcher = dir.resolve("product/plugins/org.eclipse.equinox.launcher_1.0.jar");
        JobBuilderTest.write(launcher, "");
        // The quoted option must arrive as one argument, -Dp=a b, without its quotes.
        mojo.jvmArguments = "-Xmx1g \"-Dp=a b\" -ea";
        mojo.session.getRequest().setLocalRepository(new MavenArtifactRepository("local", "file:///tmp/repository", null, null, null));
        // An install. prefix is dropped (-Da=1), while talend.b is passed whole (-Dtalend.b=2).
        mojo.session.getUserProperties().setProperty("install.a", "1");
        mojo.session.getUserProperties().setProperty("talend.b", "2");
        Run run = new Run(mojo) {

            Result doRun() {
                return Result.SUCCESS;
            }

            List<ERuntimeError> getErrorsToCheck() {
                return ERuntimeError.getErrorsForP2Install();
            }

            String getApplication() {
                return "application";
            }
        };

        List<String> command = run.getExecutionCommand();

        assertEquals(launcher.toString(), mojo.launcherPath);
        assertTrue(command.containsAll(Arrays.asList("-Xmx1g", "-Dp=a b", "-ea", "-Da=1", "-Dtalend.b=2",
                "-D" + Constants.PARAM_P2_ORIGIN + "=" + JobBuilderTest.SITE, "-D" + Constants.PARAM_P2_PATCH + "=/patches/a,http://host/b")));
        // System properties must come before the launcher's main class, so they apply to the JVM
        // rather than the application.
        assertTrue(command.indexOf("-Dtalend.b=2") < command.indexOf("org.eclipse.core.launcher.Main"));

        mojo.launcherPath = null;
        mojo.productPath = dir.resolve("no-product").toString();
        // With no launcher set and no product folder to search, building the command fails.
        assertThrows(MojoFailureException.class, run::getExecutionCommand);
    }

    @Test
    void installCommandNamesRepositoriesPlatformAndInstallProperties() throws Exception {
        Path first = dir.resolve("first");
        Path second = dir.resolve("second");
        // The first patch has the higher version, yet -repository keeps the given order after the
        // origin.
        JobBuilderTest.write(first.resolve(Constants.FILE_PATCH_PROPERTIES), "product.version=2");
        JobBuilderTest.write(second.resolve(Constants.FILE_PATCH_PROPERTIES), "product.version=1");
        JobBuilder mojo = JobBuilderTest.mojo(dir, first.toString(), second.toString());
        mojo.session.getUserProperties().setProperty("install.foo", "bar");
        mojo.session.getUserProperties().setProperty("studio.x", "y");
        mojo.targetOs = "MacOSX";

        List<String> command = new RunInstall(mojo).getExecutionCommand();

        // File.toURI ends an existing folder with a slash, which is why each entry ends in "/".
        assertEquals("file:" + JobBuilderTest.SITE + "/,file:" + first + "/,file:" + second + "/",
                command.get(command.indexOf("-repository") + 1));
        assertTrue(command.contains("-Dfoo=bar"));
        // A studio. property is not passed to the install command.
        assertFalse(command.contains("-Dx=y"));
        assertEquals("macosx", command.get(command.indexOf("-p2.os") + 1));
        assertEquals("cocoa", command.get(command.indexOf("-p2.ws") + 1));
        // The http check ignores case, and the URL is returned with its case unchanged.
        assertEquals("HTTPS://host/site", Utils.formatUriStr("HTTPS://host/site"));
    }

    @Test
    void platformFromTargetOs() {
        assertEquals(EPlatform.WINDOWS, EPlatform.getPlatformInfo("WIN32"));
        // A blank targetOs follows os.name, so this holds only on hosts whose os.name starts with
        // neither win nor mac.
        assertEquals(EPlatform.LINUX, EPlatform.getPlatformInfo(" "));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> EPlatform.getPlatformInfo("solaris"));
        // The error message also lists the os values, so "macosx" appears in it.
        assertTrue(e.getMessage().contains("macosx"));
    }

}
