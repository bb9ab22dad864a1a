// Stand-in for the launcher running the p2 director, which can't be had here. It reads the units
// of each repository's content.jar or content.xml and records the chosen ones in the destination's
// configuration/config.ini; it installs no files.
package org.eclipse.core.launcher;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Main {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // An option followed by another option is dropped here, so flags without a value are
            // ignored, unlike the Eclipse launcher, which acts on flags such as -nosplash.
            if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                options.put(args[i], args[++i]);
            }
        }
        if (!"org.eclipse.equinox.p2.director".equals(options.get("-application"))) {
            fail("Unknown application " + options.get("-application"));
        }
        Map<String, String> available = new HashMap<>();
        for (String repository : options.get("-repository").split(",")) {
            readUnits(repository.replaceAll("/$", ""), available);
        }
        File configIni = new File(options.get("-destination"), "configuration/config.ini");
        configIni.getParentFile().mkdirs();
        String[] units = options.get("-installIU").split(",");
        StringBuilder installed = new StringBuilder("eclipse.product=" + units[0] + "\nosgi.os=" + options.get("-p2.os")
                + "\nosgi.ws=" + options.get("-p2.ws") + "\n");
        for (String unit : units) {
            if (!available.containsKey(unit)) {
                fail("No repository found containing: " + unit);
            }
            System.out.println("Installing " + unit + " " + available.get(unit) + ".");
            installed.append(unit).append('=').append(available.get(unit)).append('\n');
        }
        try (PrintWriter writer = new PrintWriter(configIni, "UTF-8")) {
            writer.print(installed);
        }
        System.exit(0);
    }

    private static void readUnits(String repository, Map<String, String> available) {
        NodeList units;
        try (InputStream in = openContent(repository)) {
            units = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("unit");
        } catch (Exception e) {
            fail("Cannot read repository " + repository + ": " + e);
            return;
        }
        for (int i = 0; i < units.getLength(); i++) {
            Element unit = (Element) units.item(i);
            String version = unit.getAttribute("version");
            // Keeps only the highest version of each unit id across all repositories and reads no
            // requirements; the p2 director also resolves and installs what each unit requires.
            available.merge(unit.getAttribute("id"), version, (v1, v2) -> compare(v1, v2) >= 0 ? v1 : v2);
        }
    }

    private static InputStream openContent(String repository) throws Exception {
        try {
            ZipInputStream zip = new ZipInputStream(new URL(repository + "/content.jar").openStream());
            while (!"content.xml".equals(zip.getNextEntry().getName())) {
                // skips the entries before content.xml
            }
            return zip;
        } catch (Exception e) {
            return new URL(repository + "/content.xml").openStream();
        }
    }

    /** OSGi order: major, minor and micro as numbers, then the qualifier as text. */
    private static int compare(String v1, String v2) {
        String[] p1 = (v1 + ".0.0.0").split("\\.", 4);
        String[] p2 = (v2 + ".0.0.0").split("\\.", 4);
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(Integer.parseInt(p1[i]), Integer.parseInt(p2[i]));
            if (c != 0) {
                return c;
            }
        }
        return p1[3].compareTo(p2[3]);
    }

    private static void fail(String reason) {
        System.err.println("Installation failed.");
        System.err.println(reason);
        System.exit(13);
    }

}
