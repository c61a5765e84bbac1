package es.bralera.loginModule.ejb.interfaces;

import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.AuthorizationToken;
import es.bralera.loginModule.client.SessionIdentifier;
import es.bralera.loginModule.client.SeyconPrincipal;
import es.bralera.signatura.api.Signature;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.PublicKey;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.naming.NamingException;

/**
 * Remote view of the session bean; every call may fail with RemoteException because it crosses the
 * EJB container boundary.
 */
public interface SesionEJB extends EJBObject
{
    /**
     * @return Clave de autentificación del portal.
     * @exception AuthenticationFailureException
     *                Fallo en la autentificación
     * @throws RemoteException
     */
    String autenticar() throws AuthenticationFailureException,
            RemoteException;

    /**
     * Autentica al usuario través de la firma y devuelve el ID de sesion.
     * 
     * @param firma
     *            Firma del portal
     * @return Identificación de la sesion.
     * @throws RemoteException
     * @throws AuthenticationFailureException
     *             El portal no es válido
     */
    String autenticar(Signature firma) throws AuthenticationFailureException,
            RemoteException;

    /**
     * Autentica al usuario través de su certificado X.509
     * 
     * @param certificadoX509
     *            Certificado X.509
     * @return Identificación de la sesion.
     * @throws RemoteException
     * @throws AuthenticationFailureException
     *             Imposible autenticar al usuario con ese certificado.
     */
    String autenticar(Object certificadoX509)
            throws AuthenticationFailureException, RemoteException;

    /**
     * Autentica al usuario a través de un token de autorización
     * 
     * @param credential
     *            Token de autorización
     * @return Identificación de la sesion.
     * @throws RemoteException
     * @throws AuthenticationFailureException
     *             Imposible autenticar al usuario con ese token.
     */
    String autenticar(AuthorizationToken credential) throws AuthenticationFailureException, RemoteException;

    /**
     * Builds a principal for the given name; fails with AuthenticationFailureException when no
     * identity can be made for it.
     */
    SeyconPrincipal createIdentity(String name)
            throws AuthenticationFailureException, RemoteException;
    
    /**
     * Autentica al usuario proporcionado usando login/password
     * 
     * @param login
     *            Nombre de usuario
     * @param password
     *            Contraseña
     * @return Identificación de la sesion.
     * @throws RemoteException
     * @throws AuthenticationFailureException
     *             Imposible autenticar al usuario con esas credenciales
     */
    String autenticar(String login, String password)
            throws AuthenticationFailureException, RemoteException;

    /**
     * Comprueba si el identificador de sesion es correcto
     * 
     * @param idSesion
     *            Identificador de sesion a comprobar
     * @return Si el identificador de sesion es correcto
     * @exception RemoteException
     */
    boolean verify(String idSesion) throws RemoteException;

    /**
     * Obtiene un nuevo identificador de sesion.
     * 
     * @return Nuevo identificador de sesion
     */
    String obtenerSesion() throws RemoteException;

    /**
     * Obtiene los roles para los que el usuario ha sido autenticado.
     * 
     * @param domains
     *            Dominios de los que se obtienen los roles
     * @return Lista de String con los roles del usuario
     * @throws AuthenticationFailureException
     */
    List obtenerRoles(String[] domains) throws AuthenticationFailureException,
            RemoteException;

    /**
     * Principal of the user authenticated in this session.
     */
    SeyconPrincipal obtenerPrincipal() throws RemoteException;

    /**
     * Establece la ruta IP desde la cual se utiliza una sesión de autentificación.
     * 
     * 
     * @param clientRoute
     *            Cadena ASCII con la nomenclatura "xxx.xxx.xxx.xxx"
     */
    void setIPRoute(String clientRoute) throws RemoteException;
    /**
     * Returns the route stored by setIPRoute for this session.
     */
    String getIPRoute() throws RemoteException;
    
    /**
     * Public half of the key pair; the broad throws list covers reading a serialized key file, a
     * JNDI lookup and bean creation.
     */
    PublicKey getPublicKey() throws FileNotFoundException, IOException,
            ClassNotFoundException, NamingException, CreateException,
            RemoteException;

    /**
     * Identifier object for this session, as opposed to the String ids returned by the autenticar
     * methods.
     */
    SessionIdentifier getSessionIdentifier () throws RemoteException;
}
