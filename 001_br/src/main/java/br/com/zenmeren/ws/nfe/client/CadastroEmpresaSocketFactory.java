/*
 * Exposes the shared CadastroEmpresaSocketFactory under this package name and passes the
 * attributes table straight to the parent constructor.
 */
package br.com.zenmeren.ws.nfe.client;

import java.util.Hashtable;

public class CadastroEmpresaSocketFactory extends br.com.zenmeren.facade.socketfatory.CadastroEmpresaSocketFactory {

	public CadastroEmpresaSocketFactory(Hashtable<String, String> attributes) {
		super(attributes);
	}
}
