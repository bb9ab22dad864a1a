/*
 * Maven goal install, runnable without a project, that installs the product from the p2 site and
 * the patch repositories named by its parameters. execute makes the commandlineWorkspace folder,
 * then hands this mojo to a RunInstall, which opens its log and runs. Because RunInstall is given
 * the mojo itself, the run steps can reach the package-private fields and helpers below. The
 * helpers copy a file from a path or URL, read each patch's version once and cache the result in
 * preparedPatches, append the site and the patches as -D options, and decrypt Maven-encrypted
 * secrets.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;
import org.talend.ci.util.Utils;
import org.talend.jobbuilder.model.Constants;

/**
 * Installs the command-line product from a p2 update site into productPath.
 */
@Mojo(name = "install", requiresProject = false)
public class JobBuilder extends AbstractMojo {

    /**
     * A folder or http(s) URL; it comes first in the director's -repository list, ahead of the
     * patches.
     */
    @Parameter(property = "liteP2Origin", required = true)
    String liteP2Origin;

    /** Patch repository locations, folders or URLs. */
    @Parameter(property = "liteP2Patch")
    String[] liteP2Patch;

    /**
     * A run leaves the director's configuration/config.ini here, and the license file is copied
     * here as license.
     */
    @Parameter(property = "productPath", required = true)
    String productPath;

    /**
     * A run leaves the launcher jar under plugins/ and a configuration/config.ini here.
     */
    @Parameter(property = "p2InstallerPath", required = true)
    String p2InstallerPath;

    /**
     * Holds the run log, ci-builder.log.
     */
    @Parameter(property = "commandlineWorkspace", required = true)
    String commandlineWorkspace;

    /**
     * When unset, a launcher jar under productPath/plugins is looked up and stored here; if none
     * is found, the build fails.
     */
    @Parameter(property = "launcherPath")
    String launcherPath;

    /**
     * Split into JVM options on spaces, with double quotes keeping one option together: -Xmx1g
     * "-Dp=a b" gives -Xmx1g and -Dp=a b.
     */
    @Parameter(property = "jvmArguments")
    String jvmArguments;

    @Parameter(property = "debug")
    boolean debug;

    /**
     * Empties both productPath and p2InstallerPath before installing again.
     */
    @Parameter(property = "installerClean")
    boolean installerClean;

    /**
     * The name or os of a platform, in any case: MacOSX gives -p2.os macosx and -p2.ws cocoa.
     */
    @Parameter(property = "targetOs")
    String targetOs;

    /**
     * A path or URL; the result replaces any existing productPath/license.
     */
    @Parameter(property = "licensePath")
    String licensePath;

    @Parameter(property = "licenseUser")
    String licenseUser;

    /**
     * May be a braced, Maven-encrypted value; it goes through decrypt before use.
     */
    @Parameter(property = "licensePassword")
    String licensePassword;

    /**
     * These component settings reach the installed config.ini as components.nexus.url,
     * components.nexus.repository.snapshot, components.nexus.pass and so on.
     */
    @Parameter(property = "compNexusUrl")
    String compNexusUrl;

    @Parameter(property = "compNexusRepository")
    String compNexusRepository;

    @Parameter(property = "compNexusSnapshotRepository")
    String compNexusSnapshotRepository;

    @Parameter(property = "compNexusUser")
    String compNexusUser;

    /**
     * May be Maven-encrypted; config.ini gets the decrypted value.
     */
    @Parameter(property = "compNexusPassword")
    String compNexusPassword;

    /**
     * Its user properties feed the -D options of the child commands: install.a=1 becomes -Da=1,
     * and talend.b=2 stays -Dtalend.b=2.
     */
    @Parameter(defaultValue = "${session}", readonly = true)
    MavenSession session;

    @Component
    SettingsDecrypter settingsDecrypter;

    /**
     * Null until getPreparedPatchesMap first runs, then its cached result, which is an empty map
     * when there are no patches.
     */
    private Map<String, String> preparedPatches;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        RunInstall install = new RunInstall(this);
        // Made before initLogFile, because the log file is written in this folder.
        new File(commandlineWorkspace).mkdirs();
        install.initLogFile();
        install.run();
    }

    /**
     * A source starting with http (any case) is read as a URL, anything else as a local path.
     */
    void transferFile(String source, File target) throws MojoFailureException {
        try {
            // formatUriStr turns a local path into an absolute file: URI, which new URL accepts. A
            // malformed URL is an IOException, so it ends in the same failure.
            transferFile(new URL(Utils.formatUriStr(source)), target);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to transfer " + source, e);
        }
    }

    void transferFile(URL source, File target) throws MojoFailureException {
        try {
            // copyURLToFile creates missing parent folders of the target and overwrites an
            // existing target.
            FileUtils.copyURLToFile(source, target);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to transfer " + source, e);
        }
    }

    /**
     * Maps each patch's product.version to its location, in the given order. Each patch.properties
     * is read once, on the first call.
     */
    Map<String, String> getPreparedPatchesMap() throws MojoFailureException {
        if (preparedPatches != null) {
            return preparedPatches;
        }
        Map<String, String> patches = new LinkedHashMap<String, String>();
        if (liteP2Patch != null) {
            for (String patch : liteP2Patch) {
                // stripEnd avoids a double slash: both /p/ and /p lead to /p/ followed by the
                // properties file name.
                String source = StringUtils.stripEnd(patch, "/") + "/" + Constants.FILE_PATCH_PROPERTIES;
                Properties properties = new Properties();
                try (InputStream in = new URL(Utils.formatUriStr(source)).openStream()) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new MojoFailureException("Failed to read " + source, e);
                }
                // Patches that share a version keep the first one's position but the last one's
                // location. A file without the property gives a null key.
                patches.put(properties.getProperty(Constants.PROP_PATCH_VERSION), patch);
            }
        }
        preparedPatches = patches;
        return patches;
    }

    void appendLiteP2Origin(List<String> commandList) {
        if (liteP2Origin != null) {
            commandList.add("-D" + Constants.PARAM_P2_ORIGIN + "=" + liteP2Origin);
        }
    }

    void appendLiteP2Patch(List<String> commandList) {
        if (liteP2Patch != null && liteP2Patch.length > 0) {
            commandList.add("-D" + Constants.PARAM_P2_PATCH + "=" + String.join(",", liteP2Patch));
        }
    }

    /**
     * Decrypts a value encrypted with Maven's password encryption; a plain value comes back as it is.
     */
    String decrypt(String name, String value) throws MojoFailureException {
        // A throwaway Server carries the value as its password, so SettingsDecrypter treats it as
        // a settings.xml server password; the name serves only as the id and in the error.
        Server server = new Server();
        server.setId(name);
        server.setPassword(value);
        SettingsDecryptionResult result = settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(server));
        // Only the first problem's message is reported. A braced value that does not decrypt, such
        // as {AAAA}, fails here.
        if (!result.getProblems().isEmpty()) {
            throw new MojoFailureException("Failed to decrypt " + name + ": " + result.getProblems().get(0).getMessage());
        }
        return result.getServer().getPassword();
    }

}
