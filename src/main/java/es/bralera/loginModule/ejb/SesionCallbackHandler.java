/*
 * Answers JAAS callbacks with fixed values. NameCallback gets the user, PasswordCallback gets the
 * password as a char array, and JBoss's ObjectCallback gets the certificate object as its
 * credential. SesionEJBImpl builds one handler for each login: password logins pass the user and
 * password with a null certificate, and certificate logins pass only the chain.
 */
package es.bralera.loginModule.ejb;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jboss.security.auth.callback.ObjectCallback;

/**
 * Responde a los módulos de login con el usuario, la contraseña y el certificado (o null) de una
 * autenticación de sesión.
 */
public class SesionCallbackHandler implements CallbackHandler
{
    private String usuario;
    private String password;
    private Object certificado;

    public SesionCallbackHandler(String usuario, String password, Object certificado)
    {
        this.usuario = usuario;
        this.password = password;
        this.certificado = certificado;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        // Callbacks are answered in the order given. A null password is passed on as null, not as
        // an empty array. A single unrecognised callback aborts the whole call, even if earlier
        // callbacks were already filled.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(usuario);
            } else if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback) callbacks[i]).setPassword(
                        password == null ? null : password.toCharArray());
            } else if (callbacks[i] instanceof ObjectCallback) {
                ((ObjectCallback) callbacks[i]).setCredential(certificado);
            } else {
                throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
            }
        }
    }
}
