/*
 * Wraps a remote EJB reference as serialized bytes plus a SHA1withRSA signature over them. Its
 * text form is base64(data):base64(signature). The holder of the object calls sign to fill both
 * fields. A receiver rebuilds the identifier from text, checks it with verify, and gets the
 * reference back lazily through getEJBObject. getSesionEJB narrows that reference to SesionEJB,
 * and getProxy wraps it.
 */
package es.bralera.loginModule.client;

import es.bralera.loginModule.ejb.interfaces.SesionEJB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

public class SessionIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization carries only data and signature. getEJBObject rebuilds it from
     * data.
     */
    transient EJBObject obj;

    byte[] data;

    byte[] signature;

    public SessionIdentifier(EJBObject obj)
    {
        this.obj = obj;
    }

    public SessionIdentifier(String id) throws IOException
    {
        // Splits at the first colon, so any later colons become part of the signature text.
        int i = id.indexOf(':');
        if (i < 0)
            throw new IOException("Wrong session identifier");
        data = Base64Utils.fromb64(id.substring(0, i));
        signature = Base64Utils.fromb64(id.substring(i + 1));
    }

    public SessionIdentifier(String user, String password) throws IOException
    {
        data = Base64Utils.fromb64(user);
        signature = Base64Utils.fromb64(password);
    }

    public void sign(PrivateKey pk) throws SignatureException, IOException,
            NoSuchAlgorithmException, InvalidKeyException
    {
        // Requires obj, as set by the EJBObject constructor, and replaces any earlier data and
        // signature.
        data = serialize(obj);
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(pk);
        sig.update(data);
        signature = sig.sign();
    }

    private byte[] serialize(EJBObject obj) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ObjectOutputStream(out).writeObject(obj);
        out.close();
        return out.toByteArray();
    }

    public boolean verify(PublicKey pk) throws SignatureException, IOException, NoSuchAlgorithmException, InvalidKeyException
    {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(pk);
        sig.update(data);
        // Checks only that signature matches data under pk, without deserializing anything.
        return sig.verify(signature);
    }
    

    public EJBObject getEJBObject() throws IOException, ClassNotFoundException {
        // Deserializes at most once and caches the result in obj. Returns null when neither obj
        // nor data is set.
        if (obj == null && data != null) {
            ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(data));
            obj = (EJBObject) oin.readObject();
            oin.close();
        }
        return obj;
    }

    public String toString() {
        // Output of the single-string constructor's input format, so toString and that constructor
        // round-trip.
        return Base64Utils.tob64(data) + ":" + Base64Utils.tob64(signature);
    }

    public SesionEJB getSesionEJB() throws IOException, ClassNotFoundException {
        EJBObject obj = getEJBObject();
        return (SesionEJB) PortableRemoteObject.narrow(obj, SesionEJB.class);
    }

    public SesionEJBProxy getProxy() throws IOException, ClassNotFoundException {
        return new SesionEJBProxy(getSesionEJB());
    }
}
