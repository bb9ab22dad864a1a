/*
 * Drives the install goal end to end in a temporary folder. mojo() sets the fields Maven would
 * inject and wires a real settings decrypter to a security file holding MASTER, so encrypted
 * parameters can be tested. Each test then changes a few fields, calls execute, and checks
 * product/configuration/config.ini, .eclipseproduct, the license and the workspace log. Failures
 * of the director are checked in a child JVM started by runInChild through main, whose exit code
 * and merged output are inspected.
 */
package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.settings.crypto.DefaultSettingsDecrypter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.sec.dispatcher.DefaultSecDispatcher;
import org.talend.jobbuilder.model.Constants;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the install goal against the stand-in update site, patch and director that the build
 * assembles under target/.
 */
class JobBuilderTest {

    /**
     * Absolute, so file: URIs built from it match the repository strings the goal produces.
     */
    static final Path SITE = Paths.get("target/site").toAbsolutePath();

    static final Path PATCH = Paths.get("target/patch").toAbsolutePath();

    /**
     * Stored in settings-security.xml encrypted with "settings.security", as Maven stores its
     * master password. Values encrypted with MASTER therefore decrypt back to their plain text.
     */
    static final String MASTER = "master-secret";

    static final DefaultPlexusCipher CIPHER = new DefaultPlexusCipher();

    @TempDir
    Path dir;

    /** The mojo with its fields set as Maven sets them, and a settings-security.xml holding MASTER. */
    static JobBuilder mojo(Path dir, String... patches) throws Exception {
        JobBuilder mojo = new JobBuilder();
        mojo.liteP2Origin = SITE.toString();
        // No varargs gives null, as Maven leaves an unset array parameter, so the path without
        // patches is the one taken.
        mojo.liteP2Patch = patches.length == 0 ? null : patches;
        mojo.productPath = dir.resolve("product").toString();
        mojo.p2InstallerPath = dir.resolve("installer").toString();
        mojo.commandlineWorkspace = dir.resolve("workspace").toString();
        // The empty request gives empty user properties, which tests fill as needed.
        mojo.session = new MavenSession(null, null, new DefaultMavenExecutionRequest(), new DefaultMavenExecutionResult());
        Path security = dir.resolve("settings-security.xml");
        write(security, "<settingsSecurity><master>" + CIPHER.encryptAndDecorate(MASTER, "settings.security")
                + "</master></settingsSecurity>");
        // DefaultSecDispatcher reads the master password from the file at this path.
        mojo.settingsDecrypter = new DefaultSettingsDecrypter(new DefaultSecDispatcher(CIPHER, Collections.emptyMap(), security.toString()));
        return mojo;
    }

    /** Runs the goal in a JVM of its own, since a failing director ends the JVM. */
    public static void main(String[] args) throws Exception {
        // args[0] is the temporary folder, and the rest are patch locations, as passed by
        // runInChild.
        mojo(Paths.get(args[0]), Arrays.copyOfRange(args, 1, args.length)).execute();
    }

    static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * The director writes this file under productPath.
     */
    Properties installed() throws Exception {
        return load(dir.resolve("product/configuration/config.ini"));
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    String log() throws Exception {
        return read(dir.resolve("workspace/ci-builder.log"));
    }

    @Test
    void freshInstall() throws Exception {
        JobBuilder mojo = mojo(dir);
        mojo.targetOs = "linux";
        mojo.execute();

        // The director's launcher must have been set up under p2InstallerPath.
        assertTrue(Files.isRegularFile(dir.resolve("installer/plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar")));
        assertTrue(Files.isRegularFile(dir.resolve("installer/configuration/config.ini")));
        Properties installed = installed();
        assertEquals("1.0.0", installed.getProperty(Constants.PROD_LITE_CI));
        assertEquals("1.0.0", installed.getProperty(Constants.FEAT_BRANDING));
        assertEquals("linux", installed.getProperty("osgi.os"));
        assertEquals("gtk", installed.getProperty("osgi.ws"));
        Properties product = load(dir.resolve("product/.eclipseproduct"));
        assertEquals(Constants.PROD_LITE_CI, product.getProperty("id"));
        // The installed .eclipseproduct must not keep the site's name unchanged.
        assertNotEquals(load(SITE.resolve(".eclipseproduct")).getProperty("name"), product.getProperty("name"));
        assertEquals("1.0.0", product.getProperty("version"));
        // Lines printed by the director reach the log with the OUTPUT> prefix.
        assertTrue(log().contains("OUTPUT>Installing " + Constants.FEAT_BRANDING + " 1.0.0."));
    }

    @Test
    void secondRunSkipsTheDirector() throws Exception {
        mojo(dir).execute();
        String log = log();
        Files.delete(dir.resolve("product/.eclipseproduct"));

        mojo(dir).execute();

        // An unchanged log shows the second run started no director, yet the deleted
        // .eclipseproduct is written again.
        assertEquals(log, log());
        assertTrue(Files.exists(dir.resolve("product/.eclipseproduct")));
    }

    @Test
    void installerCleanReinstalls() throws Exception {
        mojo(dir).execute();
        write(dir.resolve("product/stale"), "");
        write(dir.resolve("installer/stale"), "");
        JobBuilder mojo = mojo(dir);
        mojo.installerClean = true;

        mojo.execute();

        // installerClean must clear the old product and the old installer, yet install again.
        assertFalse(Files.exists(dir.resolve("product/stale")));
        assertFalse(Files.exists(dir.resolve("installer/stale")));
        assertEquals("1.0.0", installed().getProperty(Constants.PROD_LITE_CI));
    }

    @Test
    void latestPatchIsInstalled() throws Exception {
        Path older = dir.resolve("older-patch");
        // This older patch is readable but holds no units. 1.0.9 must lose to 1.0.10, which only a
        // numeric comparison of the micro part gives; as text, "9" sorts after "1".
        write(older.resolve(Constants.FILE_PATCH_PROPERTIES), "product.version=1.0.9");
        write(older.resolve("content.xml"), "<repository/>");

        mojo(dir, older.toString(), PATCH.toString()).execute();

        assertEquals("1.0.10", installed().getProperty(Constants.PROD_LITE_CI));
        assertEquals("1.0.10", load(dir.resolve("product/.eclipseproduct")).getProperty("version"));
        // The chosen patch's content.jar must be copied into the product's updates metadata.
        assertArrayEquals(Files.readAllBytes(PATCH.resolve("content.jar")),
                Files.readAllBytes(dir.resolve("product/configuration/talend/studioLite/metadata/updates/content.jar")));
    }

    @Test
    void componentNexusSettingsWithEncryptedPassword() throws Exception {
        JobBuilder mojo = mojo(dir);
        mojo.compNexusUrl = "http://127.0.0.1:8081/nexus";
        mojo.compNexusRepository = "releases";
        mojo.compNexusSnapshotRepository = "snapshots";
        mojo.compNexusUser = "admin";
        // Encrypted with MASTER, as a server password in settings.xml would be, so config.ini must
        // hold "nexus-secret".
        mojo.compNexusPassword = CIPHER.encryptAndDecorate("nexus-secret", MASTER);

        mojo.execute();

        Properties installed = installed();
        assertEquals("http://127.0.0.1:8081/nexus", installed.getProperty("components.nexus.url"));
        assertEquals("snapshots", installed.getProperty("components.nexus.repository.snapshot"));
        assertEquals("nexus-secret", installed.getProperty("components.nexus.pass"));
        // The director names the first unit of -installIU as eclipse.product, so the product unit
        // must be listed first.
        assertEquals(Constants.PROD_LITE_CI, installed.getProperty("eclipse.product"));
    }

    @Test
    void decryptPassesPlainValuesAndNamesWhatFails() throws Exception {
        JobBuilder mojo = mojo(dir);
        // A value without braces is returned unchanged.
        assertEquals("plain", mojo.decrypt("components.nexus.pass", "plain"));
        // Braces mark the value as encrypted, but it does not decrypt, so the error must name the
        // property.
        MojoFailureException e = assertThrows(MojoFailureException.class, () -> mojo.decrypt("license.remote.password", "{AAAA}"));
        assertTrue(e.getMessage().contains("license.remote.password"));
    }

    @Test
    void licenseReplacesTheOldOne() throws Exception {
        write(dir.resolve("product/license"), "old license");
        write(dir.resolve("new-license"), "new license");
        JobBuilder mojo = mojo(dir);
        mojo.licensePath = dir.resolve("new-license").toString();

        mojo.execute();

        // An existing license must be overwritten, not kept.
        assertEquals("new license", read(dir.resolve("product/license")));
    }

    @Test
    void remoteSiteAndLicenseBehindBasicAuthentication() throws Exception {
        write(dir.resolve("served/license"), "remote license");
        // Port 0 lets the system choose a free port; getAddress().getPort() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/site/", files(SITE));
        // Only /secure/ requires basic authentication, as alice with secret; the site is served
        // openly.
        server.createContext("/secure/", files(dir.resolve("served"))).setAuthenticator(new BasicAuthenticator("license") {

            @Override
            public boolean checkCredentials(String user, String password) {
                return "alice".equals(user) && "secret".equals(password);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            JobBuilder mojo = mojo(dir);
            mojo.liteP2Origin = url + "/site/";
            mojo.licensePath = url + "/secure/license";
            mojo.licenseUser = "alice";
            // Sent only after decryption, because the server checks the plain "secret".
            mojo.licensePassword = CIPHER.encryptAndDecorate("secret", MASTER);
            mojo.execute();
        } finally {
            // Stopped in finally, so a failing execute does not leave the server running.
            server.stop(0);
        }
        assertEquals("1.0.0", installed().getProperty(Constants.PROD_LITE_CI));
        assertEquals("remote license", read(dir.resolve("product/license")));
    }

    static HttpHandler files(Path root) {
        return exchange -> {
            // Strips the context path: a request for /site/content.jar under context /site/ reads
            // root/content.jar.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A missing file gets 404 with no body (-1). The director then falls back from
            // content.jar to content.xml.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        };
    }

    @Test
    void directorFailuresEndTheBuild() throws Exception {
        // A patch repository without metadata: the director prints the delayed error, then its reason.
        Path broken = dir.resolve("broken-patch");
        write(broken.resolve(Constants.FILE_PATCH_PROPERTIES), "product.version=1.0.0");
        // Both runs must end the child JVM with exit code 1, which runInChild asserts.
        String output = runInChild(true, broken.toString(), PATCH.toString());
        assertTrue(output.contains("Installation failed."));
        // The broken patch has neither content.jar nor content.xml, so the reason names its file:
        // repository.
        assertTrue(output.contains("Cannot read repository file:" + broken));

        // Without the option that lets this JDK accept the director's JVM options, its JVM can't start.
        assertTrue(runInChild(false).contains("The p2 director's JVM could not start"));
    }

    private String runInChild(boolean ignoreUnrecognizedVMOptions, String... patches) throws Exception {
        // Runs JobBuilderTest.main on this JVM's classpath, with the temporary folder first and
        // the patches after it.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
                JobBuilderTest.class.getName(), dir.toString()));
        command.addAll(Arrays.asList(patches));
        // Merging stderr into stdout means one read captures both streams and the child cannot
        // block on a full stderr pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (!ignoreUnrecognizedVMOptions) {
            // The child inherits this process's environment; JAVA_TOOL_OPTIONS is removed from it
            // only when the flag is false.
            builder.environment().remove("JAVA_TOOL_OPTIONS");
        }
        Process process = builder.start();
        // Read to the end before waitFor, so the child never stalls on a full output pipe.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The captured output becomes the failure message when the exit code is not 1.
        assertEquals(1, process.waitFor(), output);
        return output;
    }

}
