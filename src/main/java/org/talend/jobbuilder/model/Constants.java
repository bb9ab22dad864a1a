/*
 * Collects shared string constants: project file and folder names, Equinox configuration paths,
 * product and feature identifiers, patch property names, p2 repository file names and parameter
 * keys.
 */
package org.talend.jobbuilder.model;

/**
 * Interface fields are implicitly public static final; implementing classes may use the names
 * unqualified.
 */
public interface Constants {

    public static final String FOLDER_POMS = "poms";
    public static final String FILE_TALEND_PROJECT = "talend.project";
    public static final String FILE_SETTINGS_FOLDER = ".settings";
    public static final String FILE_RECYCLE_BIN_INDEX = "recycle_bin.index";

    public static final String FILE_PROJECT = ".project";
    public static final String FILE_CLASSPATH = ".classpath";
    public static final String PATH_LIB = "lib";

    public static final String PATH_SRC = "src";
    public static final String PATH_TARGET = "target";
    public static final String PATH_TESTS = "tests";
    public static final String PATH_SETTINGS = ".settings";

    /**
     * Read once when the interface initializes, giving the running platform's separator, such as
     * \r\n on Windows or \n elsewhere.
     */
    public static final String LINE = System.getProperty("line.separator");

    public static final String PATH_INSTALLER_CONFIG_INI = "/configuration/config.ini";
    /**
     * Equinox's simple configurator reads bundles.info to learn which bundles to install at
     * startup.
     */
    public static final String PATH_INSTALLER_BUNDLES_INFO = "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info";

    // the ID of the lite product
    public static final String PROD_LITE_CI = "org.talend.studio.lite.ci.product";
    /**
     * The .feature.group suffix is how p2 names the installable unit for a feature.
     */
    public static final String FEAT_BUILTIN = "org.talend.lite.builtin.feature.feature.group";
    public static final String FEAT_BRANDING = "org.talend.lite.branding.feature.feature.group";

    // command line only
    public static final String PATH_CMDLINE_CONFIG_INI = "/configuration/config.ini";
    /**
     * Shares the config.ini and bundles.info paths with the installer.
     */
    public static final String PATH_CMDLINE_BUNDLES_INFO = "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info";

    public static final String FILE_ECLIPSE_PRODUCT = ".eclipseproduct";

    public static final String PROP_PATCH_VERSION = "product.version";
    public static final String FILE_PATCH_PROPERTIES = "patch.properties";

    /**
     * Standard p2 repository metadata names: a composite repository index and a simple
     * repository's zipped content metadata.
     */
    public static final String FILE_COMPOSITE_CONTENT_XML = "compositeContent.xml";
    public static final String FILE_CONTENT_JAR = "content.jar";

    public static final String PARAM_P2_ORIGIN = "talend.studio.p2.base";
    public static final String PARAM_P2_PATCH = "talend.studio.p2.update";

}
