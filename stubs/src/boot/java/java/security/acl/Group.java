/*
 * Stand-in for java.security.acl.Group, the Java 8 API removed from Java 17.
 * JaasAdaptor and picketbox's SimpleGroup use it; this file is compiled apart and
 * put on the boot class path (-Xbootclasspath/a) of every JVM that runs JaasAdaptor.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A principal that holds other principals.
 */
public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
