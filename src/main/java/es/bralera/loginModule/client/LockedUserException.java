/*
 * Failure fixed to the LOCKED_USER code and its message.
 */
package es.bralera.loginModule.client;

public class LockedUserException extends AuthenticationFailureException {
    public LockedUserException() {
        super (AuthenticationFailureException.LOCKED_USER);
    }
}
