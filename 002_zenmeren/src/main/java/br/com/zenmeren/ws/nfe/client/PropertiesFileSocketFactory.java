/*
 * Axis secure socket factory that builds its SSLContext from the "socket-factory" configuration
 * rather than from JSSE system properties. initFactory creates the context and stores its socket
 * factory in the inherited sslFactory field. Key material comes from a file keystore, or from
 * PKCS11Manager when the type is "PKCS11". Trust material always comes from a file truststore.
 * Protocol and key algorithm come from the Axis attributes and default to TLS and SunX509.
 */
package br.com.zenmeren.ws.nfe.client;

import br.com.zenmeren.util.ca.PKCS11Manager;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.axis.components.net.JSSESocketFactory;
import org.apache.axis.components.net.SecureSocketFactory;

public class PropertiesFileSocketFactory extends JSSESocketFactory implements SecureSocketFactory {
	
/**
 * Loaded once when the class loads and shared by all instances.
 */
private static Config config = ConfigPool.getConfig("socket-factory");

	public PropertiesFileSocketFactory(Hashtable attributes) {
		super(attributes);
	}
	
	static String defaultKeystoreType = "JKS";
	static String defaultProtocol = "TLS";
	static String defaultAlgorithm = "SunX509";
	static boolean defaultClientAuth = false;
	static String defaultKeyPass = "changeit";
	
	/**
	 * Replaces the inherited initialization and turns security errors into unchecked exceptions.
	 */
	protected void initFactory() throws IOException {
		
		try {
			SSLContext context = getContext();
			sslFactory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private SSLContext getContext() throws GeneralSecurityException, IOException {
		
		String keystoreFile = config.getProperty("keystore");
        String keystoreType = config.getProperty("keystore-type");
        // Keystore type defaults to JKS when the property is absent.
        if (keystoreType == null) {
            keystoreType = defaultKeystoreType;
        }
        String keystorePass = config.getProperty("keystore-passwd");
        
        String protocol = (String) attributes.get("protocol");
        if (protocol == null)
            protocol = defaultProtocol;

        String algorithm = (String) attributes.get("algorithm");
        if (algorithm == null)
            algorithm = defaultAlgorithm;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);

        
        // PKCS11 keys are loaded by PKCS11Manager from the "keystore" value, and the key manager
        // gets a null password.
        if("PKCS11".equals(keystoreType)){
        	KeyStore kstore = PKCS11Manager.getInstance().getPKCS11KeyStore(keystoreFile);
        	kmf.init(kstore, null);
        }else{
	        KeyStore kstore = SocketFactoryUtil.initKeyStore(keystoreFile, keystorePass, keystoreType);
	        // The store password also unlocks the private keys, so both must match in the file.
	        kmf.init(kstore, keystorePass.toCharArray());
        }
        
        String truststoreFile = config.getProperty("truststore");
        String trustStoreType = config.getProperty("truststore-type");
        if (trustStoreType == null) {
            trustStoreType = defaultKeystoreType;
        }
        String truststorePass = config.getProperty("truststore-passwd");
        
        KeyStore tstore = SocketFactoryUtil.initKeyStore(truststoreFile, truststorePass, trustStoreType);
        // The trust algorithm is fixed and does not follow the "algorithm" attribute.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				
		tmf.init(tstore);
		TrustManager[] trustManagers = tmf.getTrustManagers();
		
        SSLContext context = SSLContext.getInstance(protocol);
        // Combines the client key managers with the truststore's trust managers and a new
        // SecureRandom.
        context.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
        return context;
	}
}
