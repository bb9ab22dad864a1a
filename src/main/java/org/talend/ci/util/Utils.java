package org.talend.ci.util;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class Utils {

    /**
     * Makes the later URL transfers of this JVM authenticate with this user and password.
     */
    public static void setupCredential(String user, String password) {
        Authenticator.setDefault(new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password.toCharArray());
            }
        });
    }

    /**
     * A location as a p2 repository URI: an http(s) URL is kept, a local path becomes an absolute
     * file: URI.
     */
    public static String formatUriStr(String location) {
        if (location.toLowerCase().startsWith("http")) {
            return location;
        }
        return new File(location).getAbsoluteFile().toURI().toString();
    }

}
