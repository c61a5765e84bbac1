/*
 * Stand-in for java.security.acl.Group, which left the JDK after Java 13. PicketBox's SimpleGroup
 * and the login modules still use it. Compiled with the program, but loaded only from its own
 * folder on the boot class path (target/boot, -Xbootclasspath/a).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
