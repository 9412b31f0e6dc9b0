/*
 * Reads the trusted certificates and a chain from the two PEM paths and validates the chain with a
 * collection-based CertificateValidator. If a third argument is given, it checks that argument
 * against the leaf with a strict HostnameChecker. Results go to standard output. The exit status
 * is 2 for too few arguments, 1 when validation or the address check fails, and 0 when both pass.
 * A failure's numeric reason is turned back into its constant name by reflection.
 */
import com.ibm.jsse2.util.CertValidationException;
import com.ibm.jsse2.util.CertificateValidator;
import com.ibm.jsse2.util.HostnameChecker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Validates a PEM chain (leaf first) against a PEM file of trusted
 * certificates and, given a third argument, checks it as the server's IP
 * address.
 */
public class ValidateChain {

    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ValidateChain trusted.pem chain.pem [server-address]");
            System.exit(2);
        }
        final Collection<? extends Certificate> trusted = read(args[0]);
        // The X.509 factory yields X509Certificate objects, so copying them into this array type
        // works; the first certificate read serves as the leaf in the address check.
        final X509Certificate[] chain = read(args[1]).toArray(new X509Certificate[0]);
        final CertificateValidator validator = CertificateValidator.getInstance(
                CertificateValidator.TYPE_COLLECTION, CertificateValidator.VARIANT_GENERIC, trusted);
        try {
            // Prints the subject of each certificate the validator returns for the chain.
            for (final X509Certificate cert : validator.validate(chain)) {
                System.out.println("valid: " + cert.getSubjectX500Principal());
            }
        } catch (final CertValidationException e) {
            final String message = e.getMessage();
            // A null message prints only the reason, so reason 6 gives "not valid:
            // NO_TRUST_ANCHOR".
            System.out.println("not valid: " + reasonName(e.getReason()) + (message == null ? "" : ": " + message));
            // Exiting here means the address check never runs on a chain that failed.
            System.exit(1);
        }
        if (args.length > 2) {
            try {
                HostnameChecker.forType(HostnameChecker.TYPE_STRICT).verify(args[2], chain[0]);
                System.out.println("address " + args[2] + ": matches the certificate");
            } catch (final CertificateException e) {
                System.out.println("address " + args[2] + ": does not match the certificate");
                System.exit(1);
            }
        }
    }

    private static Collection<? extends Certificate> read(final String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }

    // The name of the CertValidationException constant that has this value.
    private static String reasonName(final int reason) throws IllegalAccessException {
        for (final Field field : CertValidationException.class.getFields()) {
            // getFields lists only public fields, so the private serialVersionUID is never
            // matched, and getInt(null) reads the static value; if two constants shared a value,
            // the first listed would win.
            if (field.getType() == int.class && field.getInt(null) == reason) {
                return field.getName();
            }
        }
        // A value that no constant has, such as 42, prints as "42".
        return Integer.toString(reason);
    }
}
