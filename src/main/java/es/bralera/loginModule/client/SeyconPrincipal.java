/*
 * Holds the identity of an authenticated user and is Serializable so it can travel in RMI calls.
 * The password constructor sets the name and the intranet user to the login code and keeps the NIF
 * as given. The certificate constructor derives an upper-cased NIF from the certificate subject,
 * uses it as the name, and leaves the intranet user null. Equality and hash code depend only on
 * the name. The first character of the NIF classifies the holder as a natural or a legal person.
 */
package es.bralera.loginModule.client;

import java.io.Serializable;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Identidad de un usuario autenticado: por usuario y contraseña (usuario de intranet) o por
 * certificado digital (NIF del titular).
 */
public class SeyconPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Values returned by getCredentialType: 1 for the password constructor, 2 for the certificate
     * constructor.
     */
    public static final int PASSWORD_CREDENTIAL = 1;
    public static final int SIGNATURE_CREDENTIAL = 2;

    private static final String SERIALNUMBER_OID = "2.5.4.5";
    /**
     * Takes the first run of letters and digits that follows the word NIF and whitespace in the
     * CN. For a CN ending in "- NIF 1234a", group 1 is "1234a".
     */
    private static final Pattern NIF_EN_CN = Pattern.compile("NIF\\s+([0-9A-Za-z]+)");

    private String name;
    private String intranetUser;
    private String fullName;
    private String nif;
    private int credentialType;

    /**
     * Identidad obtenida por usuario y contraseña.
     */
    public SeyconPrincipal(String user, String fullName, String nif)
    {
        this.name = user;
        this.intranetUser = user;
        this.fullName = fullName;
        this.nif = nif;
        this.credentialType = PASSWORD_CREDENTIAL;
    }

    /**
     * Identidad obtenida del certificado: el NIF del atributo SERIALNUMBER del titular, o el
     * "NIF xxx" de su CN.
     */
    public SeyconPrincipal(X509Certificate cert) throws CertificateException
    {
        // With this keyword map, the RFC 2253 output names the serial number attribute
        // SERIALNUMBER instead of giving its dotted OID, so the loop below can match it by name.
        Map oids = new HashMap();
        oids.put(SERIALNUMBER_OID, "SERIALNUMBER");
        String subject = cert.getSubjectX500Principal().getName(X500Principal.RFC2253, oids);
        String serialNumber = null;
        String cn = null;
        try {
            Rdn[] rdns = new LdapName(subject).getRdns().toArray(new Rdn[0]);
            // When an attribute appears more than once, the last one in the parsed order is kept.
            for (int i = 0; i < rdns.length; i++) {
                if (rdns[i].getType().equalsIgnoreCase("SERIALNUMBER"))
                    serialNumber = rdns[i].getValue().toString();
                else if (rdns[i].getType().equalsIgnoreCase("CN"))
                    cn = rdns[i].getValue().toString();
            }
        } catch (InvalidNameException e) {
            // A subject that the LDAP name parser rejects is reported as a certificate error.
            throw new CertificateException(e);
        }
        // A non-blank serial number takes precedence; the CN is searched only when the serial
        // number is missing or blank.
        if (serialNumber != null && serialNumber.trim().length() > 0) {
            nif = serialNumber.trim();
        } else if (cn != null) {
            Matcher m = NIF_EN_CN.matcher(cn);
            if (m.find())
                nif = m.group(1);
        }
        if (nif == null)
            throw new CertificateException("Certificate without NIF: " + subject);
        // Upper-casing makes "1234a" and "1234A" the same name and lets the X/Y/Z test below
        // match.
        nif = nif.toUpperCase();
        this.name = nif;
        // fullName is the raw CN, or null when the subject has none.
        this.fullName = cn;
        this.credentialType = SIGNATURE_CREDENTIAL;
    }

    public String getName()
    {
        return name;
    }

    public String getIntranetUser()
    {
        return intranetUser;
    }

    public String getNif()
    {
        return nif;
    }

    public int getCredentialType()
    {
        return credentialType;
    }

    /**
     * NIF de una persona jurídica: empieza por una letra que no es X, Y ni Z.
     */
    public boolean isPersonaJuridica()
    {
        // The X/Y/Z test is case sensitive. The certificate constructor upper-cases the NIF, but
        // the password constructor keeps it as given.
        if (nif == null || nif.length() == 0)
            return false;
        char c = nif.charAt(0);
        // For example, a NIF starting with B gives true, while one starting with X, Y, Z or a
        // digit gives false. A null or empty NIF makes both checks false.
        return Character.isLetter(c) && !isLetraNie(c);
    }

    /**
     * NIF o NIE de una persona física: empieza por una cifra, X, Y o Z.
     */
    public boolean isPersonaFisica()
    {
        if (nif == null || nif.length() == 0)
            return false;
        char c = nif.charAt(0);
        return Character.isDigit(c) || isLetraNie(c);
    }

    private static boolean isLetraNie(char c)
    {
        return c == 'X' || c == 'Y' || c == 'Z';
    }

    public boolean equals(Object obj)
    {
        // Only the name is compared, so two principals with the same name but a different NIF or
        // credential type are equal. A null name equals only another null name.
        if (!(obj instanceof SeyconPrincipal))
            return false;
        String other = ((SeyconPrincipal) obj).getName();
        return name == null ? other == null : name.equals(other);
    }

    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
