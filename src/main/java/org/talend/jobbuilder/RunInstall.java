/*
 * Installs the Talend command-line product by running the Equinox p2 director as a child process
 * through Run's executor. doRun goes through a fixed sequence. First it optionally cleans up, then
 * bootstraps a small p2 installer from bundled bundles.info and config.ini and plugin jars taken
 * from the origin site. The director install runs unless the product's config.ini already exists,
 * and afterwards config.ini, .eclipseproduct and the license are edited. liteP2Origin counts as a
 * URL when it starts with http in any case, and as a local directory otherwise. Prepared patches
 * are added as extra repositories, and the highest patch version drives the p2 cache and the
 * product version.
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.talend.ci.util.Utils;
import org.talend.jobbuilder.model.BundleInfo;
import org.talend.jobbuilder.model.EPlatform;
import org.talend.jobbuilder.model.ERuntimeError;

class RunInstall extends Run {

    /**
     * Set once in the constructor; chooses URL-style or file-path joining for every file taken
     * from the origin.
     */
    private boolean isRemoteUpdatesite;

    RunInstall(JobBuilder mojo){
        super(mojo);
        isRemoteUpdatesite = mojo.liteP2Origin != null&& mojo.liteP2Origin.toLowerCase().startsWith("http");
    }

    @Override
    Result doRun() throws MojoExecutionException, MojoFailureException {
        try {
            cleanInstallation();
            Result result = Result.SUCCESS;

            logger.info("");
            logger.info("-----------------------------------------------------");
            logger.info("Start to install Commandline...");

            initP2Plugins();

            result = resolveFromUpdateSite();

            logger.info("");

            setupComponentNexusProperties();

            resolveEclipseProductFile();

            resolveLicense();

            logger.info("");
            logger.info("Commandline installation finished.");
            logger.info("-----------------------------------------------------");

            return result;

        } catch (MojoFailureException | MojoExecutionException e) {
            throw e;

        } catch (Exception e) {
            throw new MojoFailureException("Commandline installation failed: ", e);
        }
    }

    @Override
    List<ERuntimeError> getErrorsToCheck() {
        return ERuntimeError.getErrorsForP2Install();
    }

    @Override
    String getApplication() {
        return "org.eclipse.equinox.p2.director";
    }

    @Override
    File getExecDir() {
        return new File(mojo.p2InstallerPath);
    }

    @Override
    List<String> getExecutionCommand() throws MojoFailureException {
        List<String> commandList = new ArrayList<String>();
        String classpath = new File(mojo.p2InstallerPath).toPath().resolve("plugins")
                .resolve("org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar").normalize().toString();

        commandList.add("java");

        commandList.add("-ea");
        commandList.add("-Xms512m");
        commandList.add("-Xmx2000m");
        commandList.add("-Dfile.encoding=UTF-8");
        addArrangedProperties("install", true, commandList);


        commandList.add("-XX:+UseG1GC");
        commandList.add("-XX:+UseStringDeduplication");
        commandList.add("-XX:+CMSClassUnloadingEnabled");
        commandList.add("-XX:MinHeapFreeRatio=10");
        commandList.add("-XX:MaxHeapFreeRatio=20");
        commandList.add("-XX:+HeapDumpOnOutOfMemoryError");

        commandList.add("-cp");
        commandList.add(classpath);
        commandList.add("org.eclipse.core.launcher.Main");
        commandList.add("-application");
        commandList.add(getApplication());
        commandList.add("-consolelog");
        commandList.add("-installIU");
        // Three installable units in one comma-separated argument.
        commandList.add("org.talend.studio.lite.ci.product,org.talend.lite.builtin.feature.feature.group,org.talend.lite.branding.feature.feature.group");
        commandList.add("-repository");
        try {
            commandList.add(getRepositories());
        } catch (Exception e) {
            throw new MojoFailureException("Failed to get P2 repositories.", e);
        }
        commandList.add("-destination");
        commandList.add(new File(mojo.productPath).toPath().normalize().toString());
        commandList.add("-tag");
        commandList.add("cmdline");
        commandList.add("-profile");
        commandList.add("profile");
        commandList.add("-profileProperties");
        commandList.add("org.eclipse.update.install.features=true");
        commandList.add("-roaming");

        // The target OS is mapped to the p2 os and ws values the director uses to pick
        // platform-specific artifacts.
        EPlatform platform = EPlatform.getPlatformInfo(mojo.targetOs);
        commandList.add("-p2.os");
        commandList.add(platform.getOs());
        commandList.add("-p2.ws");
        commandList.add(platform.getWs());

        return commandList;
    }

    /**
     * Acts only when productPath/.eclipseproduct is missing. It copies the file from the origin,
     * rewrites name and id, and when patches are prepared sets version to the highest patch key. A
     * blank version or a patch lookup error is only logged, and the file is still stored.
     * Properties.store writes the whole file again in properties format, so the copied file's
     * comments and key order are lost.
     */
    private void resolveEclipseProductFile() throws Exception {
        File targetFile = new File(mojo.productPath).toPath().resolve(".eclipseproduct").toFile();
        if (targetFile.exists()) {
            return;
        }
        logger.info("Resolve .eclipseproduct file...");

        String source;
        if(isRemoteUpdatesite) {
            source = StringUtils.stripEnd(mojo.liteP2Origin, "/") + "/" + ".eclipseproduct";
        } else {
            source = new File(mojo.liteP2Origin).toPath().resolve(".eclipseproduct").toString();
        }
        mojo.transferFile(source, targetFile);

        Properties properties = new Properties();
        try(InputStream in = new FileInputStream(targetFile)){
            properties.load(in);
        }

        properties.setProperty("name", "Talend Commandline");
        properties.setProperty("id", "org.talend.studio.lite.ci.product");

        try {
            Collection<String> patches = mojo.getPreparedPatchesMap().values();
            if (patches != null && !patches.isEmpty()) {
                String latestVersion = getLatestPatchVersion();
                if(StringUtils.isBlank(latestVersion)) {
                    logger.error(new Exception("No patch version defination found in patch"));
                }else {
                    properties.setProperty("version", latestVersion);                    
                }
            }
        } catch (Exception patchError) {
            logger.error( patchError);
        }

        try (OutputStream out = new FileOutputStream(targetFile)) {
            properties.store(out, "");
        }
    }

    /**
     * Runs before the director and replaces the product's cached update metadata content.jar with
     * the one from the highest patch's path. Does nothing when there is no patch or the lookup
     * fails, which is only logged. The path is joined with a slash so that both URLs and local
     * paths work.
     */
    private void updateP2Cache() throws MojoFailureException {
        String path = null;
        try {
            String latestPatchVersion = this.getLatestPatchVersion();
            if(latestPatchVersion != null) {
                path = mojo.getPreparedPatchesMap().get(latestPatchVersion);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        if (path != null) {
            String contentJar = StringUtils.stripEnd(path, "/") + "/" + "content.jar";
            File targetFile = new File(mojo.productPath, "configuration/talend/studioLite/metadata/updates/content.jar");
            if (targetFile.exists()) {
                targetFile.delete();
            }
            mojo.transferFile(contentJar, targetFile);
        }
    }


    /**
     * Returns the greatest key as a version, segment by segment. For example, "8.0.10" wins over
     * "8.0.9". Returns null when there are no patches.
     */
    private String getLatestPatchVersion() throws Exception {
        // The comparator compares v2 to v1, which sorts the keys in descending order so that
        // findFirst yields the highest one.
        Optional<String> optional = mojo.getPreparedPatchesMap().keySet().stream().sorted((v1, v2) -> new ComparableVersion(v2).compareTo(new ComparableVersion(v1))).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        return null;
    }


    /**
     * Runs only when licensePath is set: any existing license file under productPath is deleted
     * and fetched again. When both user and password are set, they are passed to
     * Utils.setupCredential before the transfer, with the password first run through mojo.decrypt.
     */
    private void resolveLicense() throws Exception {
        if (mojo.licensePath == null) {
            return;
        }
        File target = new File(mojo.productPath).toPath().resolve("license").toFile();
        if (target.exists()) {
            target.delete();
        }
        if (mojo.licenseUser != null && mojo.licensePassword != null) {
            Utils.setupCredential(mojo.licenseUser, mojo.decrypt("license.remote.password", mojo.licensePassword));
        }
        logger.info("Resolve license...");
        mojo.transferFile(mojo.licensePath, target);
    }

    /**
     * Skips when p2InstallerPath/configuration/config.ini exists. That file is written last, so a
     * bootstrap cut off midway runs again from the start next time. Non-comment lines of the
     * bundled bundles.info become BundleInfo entries; the LinkedHashSet keeps their order and
     * drops entries equal to one already added.
     */
    private void initP2Plugins() throws Exception {
        File configIniFile = new File(StringUtils.stripEnd(mojo.p2InstallerPath, "/") + "/configuration/config.ini");

        if (configIniFile.exists()) {
            return;
        }

        logger.info("");
        logger.info("Init P2Installer plugins...");
        URL bundlesInfoURL = RunInstall.class.getClassLoader().getResource("p2installer/bundles.info");
        File bundleInfoFile = new File(StringUtils.stripEnd(mojo.p2InstallerPath, "/") + "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
        mojo.transferFile(bundlesInfoURL, bundleInfoFile);

        Set<BundleInfo> bundleList = new LinkedHashSet<BundleInfo>();
        try (BufferedReader reader = new BufferedReader(new FileReader(bundleInfoFile))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                bundleList.add(new BundleInfo(line));
            }
        }

        logger.info( "Get P2Installer plugins from updatesite...");

        String targetFolder = StringUtils.stripEnd(mojo.p2InstallerPath, "/") + "/plugins";
        if(isRemoteUpdatesite) {
            String sourcePath = StringUtils.stripEnd(mojo.liteP2Origin, "/") + "/plugins/";
            for (BundleInfo bundleInfo : bundleList) {
                // The jar name is the bundle id, an underscore, the version and .jar; for example,
                // id a.b with version 1.0 gives a.b_1.0.jar.
                String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath + bundleName;
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                mojo.transferFile(source, targetFile);
            }
        } else {
            File sourcePath = new File(mojo.liteP2Origin).toPath().resolve("plugins").toFile();
            for (BundleInfo bundleInfo : bundleList) {
                String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath.toPath().resolve(bundleName).toString();
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                mojo.transferFile(source, targetFile);
            }
        }

        logger.info( "Synchronize P2Installer configration files...");
        URL configURL = RunInstall.class.getClassLoader().getResource("p2installer/config.ini");
        mojo.transferFile(configURL, configIniFile);
    }


    private Result resolveFromUpdateSite() throws Exception {
        // An existing product config.ini is taken as a finished installation. exec's return value
        // is not read here: a failing exit code already ends the JVM inside exec.
        File configIniFile = new File(StringUtils.stripEnd(mojo.productPath, "/") + "/configuration/config.ini");

        if (configIniFile.exists()) {
            logger.info( "");
            logger.info( "Found existing installation, skipping...");
            return Result.SKIPPED;
        }

        updateP2Cache();

        new RuntimeExecutor(this).exec();

        return Result.SUCCESS;
    }

    /**
     * Builds the director's -repository value: the origin, then each patch path, each passed
     * through formatUriStr and joined by commas. For example, origin O with patches P1 and P2
     * gives O,P1,P2, with patches in the map's value order.
     */
    private String getRepositories() throws Exception {
        StringBuilder repositories = new StringBuilder();
        repositories.append(Utils.formatUriStr(mojo.liteP2Origin));
        Collection<String> patches = mojo.getPreparedPatchesMap().values();
        if (patches != null && !patches.isEmpty()) {
            for (String path : patches) {
                repositories.append(",");
                repositories.append(Utils.formatUriStr(path));
            }
        }
        return repositories.toString();
    }


    /**
     * Only with installerClean: empties both directories but keeps them. An IOException is only
     * logged, so the install continues over whatever is left.
     */
    private void cleanInstallation() {
        if (mojo.installerClean) {
            logger.info( "");
            logger.info( "Cleaning up existing P2Installer and Commandline installation...");
            try {
                File productDir = new File(mojo.productPath);
                if (productDir.exists() && productDir.isDirectory()) {
                    FileUtils.cleanDirectory(productDir);
                }

                File p2InstallerDir = new File(mojo.p2InstallerPath);
                if (p2InstallerDir.exists() && p2InstallerDir.isDirectory()) {
                    FileUtils.cleanDirectory(p2InstallerDir);
                }

            } catch (IOException e) {
                logger.error( e);
            }
        }
    }

    /**
     * Only when compNexusUrl is not blank: loads the product config.ini, sets five
     * components.nexus.* keys with the password decrypted, and writes the file back.
     * Properties.setProperty throws NullPointerException on a null value, so the repository,
     * snapshot repository, user and password must all be set whenever the URL is.
     */
    private void setupComponentNexusProperties() throws MojoFailureException {
        if (StringUtils.isNotBlank(mojo.compNexusUrl)) {
            File configIniFile = new File(StringUtils.stripEnd(mojo.productPath, "/") + "/configuration/config.ini");
            logger.info( "Setup Component Nexus properties...");
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(configIniFile)) {
                properties.load(reader);
            } catch (IOException e) {
                logger.error( e);
            }

            properties.setProperty("components.nexus.url", mojo.compNexusUrl);
            properties.setProperty("components.nexus.repository", mojo.compNexusRepository);
            properties.setProperty("components.nexus.repository.snapshot", mojo.compNexusSnapshotRepository);
            properties.setProperty("components.nexus.user", mojo.compNexusUser);
            properties.setProperty("components.nexus.pass", mojo.decrypt("components.nexus.pass", mojo.compNexusPassword));

            try (FileWriter writer = new FileWriter(configIniFile)) {
                properties.store(writer, "Update by Commandline Installer");
            } catch (IOException e) {
                logger.error( e);
            }
        }
    }

}
