/*
 * Holds a session identifier and an optional password, parsed from or built for a colon-separated
 * token. The string constructor splits at most twice: "a:b" builds the identifier from a and b,
 * and "a:b:c" also keeps c as the password.
 */
package es.bralera.loginModule.client;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidParameterException;

public class AuthorizationToken implements Serializable {
    public AuthorizationToken(String id) throws IOException {
        String[] tokenize = id.split(":", 3);
        // A token with no colon gives one part and is rejected. The limit of 3 keeps any further
        // colons inside the password.
        if (tokenize.length == 2) {
            this.identifier = new SessionIdentifier (tokenize[0],tokenize[1]);
        }
        else if (tokenize.length == 3) {
            this.identifier = new SessionIdentifier (tokenize[0],tokenize[1]);
            this.password = tokenize[2];
        }
        else
            throw new InvalidParameterException ("Wrong token");
    }
    
    public AuthorizationToken() {
        this.identifier = null;
    }
    
    public AuthorizationToken(String user, String password) throws IOException {
        // SessionIdentifier(String) throws IOException unless user itself contains a colon.
        this.identifier = new SessionIdentifier (user);
        this.password = password;		
	}

    /**
     * Throws NullPointerException while identifier is null, as after the no-arg constructor.
     */
    public String getUser() {
        return identifier.toString();
    }
    
    private SessionIdentifier identifier;
    
    public SessionIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(SessionIdentifier identifier) {
        this.identifier = identifier;
    }

    private String password;
    

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
