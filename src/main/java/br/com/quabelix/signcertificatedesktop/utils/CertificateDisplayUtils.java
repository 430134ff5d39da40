package br.com.quabelix.signcertificatedesktop.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Formats certificate fields for the certificate table.
 */
public final class CertificateDisplayUtils {

    private static final String DATE_PATTERN = "dd/MM/yyyy";

    private CertificateDisplayUtils() {
    }

    /**
     * Returns the CN value of an RFC 2253 DN, or the DN itself when it has no CN or cannot be
     * parsed. A null DN gives null.
     */
    public static String extractCN(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            return dn;
        }
        return dn;
    }

    /**
     * Formats the date as dd/MM/yyyy; a null date gives an empty string.
     */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_PATTERN).format(date);
    }
}
