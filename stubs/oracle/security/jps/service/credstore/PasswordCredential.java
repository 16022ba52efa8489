/*
 * STAND-IN for the Oracle Platform Security Services (OPSS) class of this name, which is not
 * to be had here.  Only what the viewer cache calls: a password credential.
 */
package oracle.security.jps.service.credstore;

public class PasswordCredential {
    private char[] password;

    public PasswordCredential(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }
}
