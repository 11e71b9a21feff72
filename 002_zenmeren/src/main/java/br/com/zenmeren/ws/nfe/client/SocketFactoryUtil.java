/*
 * Static helpers that load a KeyStore of a given type from a file, a byte array or a stream. The
 * file and byte-array forms open a stream and pass it to the stream form, which does the load.
 */
package br.com.zenmeren.ws.nfe.client;

import br.com.zenmeren.util.Arquivo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.log4j.Logger;

public final class SocketFactoryUtil {
	
    private final static Logger LOGGER = Logger.getLogger(SocketFactoryUtil.class);

    private SocketFactoryUtil() {
    	
    }

	public static KeyStore initKeyStore(String keystoreFile, String keyPass, String type) throws IOException {
		// The path is resolved by Arquivo before it is opened.
		File fileSensivelAmbiente = Arquivo.getFileSensivelAmbiente(keystoreFile);
		
		InputStream istream = new FileInputStream(fileSensivelAmbiente);
		LOGGER.debug("Inicializando keystore a partir de certificado A1 em: "+fileSensivelAmbiente.getAbsolutePath());
		return initKeyStore(istream, keyPass, type);
	}

	public static KeyStore initKeyStore(byte[] keyStoreByteArr, String keyPass, String type) throws IOException {
		InputStream is = new ByteArrayInputStream(keyStoreByteArr);
		return initKeyStore(is, keyPass, type);
	}
	
	/**
	 * An IOException from load, which KeyStore.load also throws for a wrong password, is rethrown
	 * unchanged. Other failures, such as an unknown type or a bad certificate, are logged at trace
	 * level and become an IOException that keeps only their message text.
	 */
	public static KeyStore initKeyStore(InputStream keyStoreIs, String keyPass, String type) throws IOException {
		try {
			KeyStore kstore = KeyStore.getInstance(type);
			kstore.load(keyStoreIs, keyPass.toCharArray());
			return kstore;
		} catch(IOException ioe){
			throw ioe;
		} catch (Exception ex) {
			LOGGER.trace(ex); 
			throw new IOException(
					"Exception trying to load keystore: " + ex.getMessage());
		}
	}
}
