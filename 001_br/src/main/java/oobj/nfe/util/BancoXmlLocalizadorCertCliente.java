/*
 * Finds certificate data by trying the company database first and an XML certificate configuration
 * second, both through a PoolLocalizadorDadosCertCliente. The constructors differ only in where
 * the XML source comes from. The pool's result is accepted only if it names a keystore type and,
 * for PKCS11, also a slot and a password.
 */
package oobj.nfe.util;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

public class BancoXmlLocalizadorCertCliente implements LocalizadorCertCliente, Serializable {

	private static final long serialVersionUID = -2102412426312281897L;

	private final PoolLocalizadorDadosCertCliente pool;

	/**
	 * Busca os dados em 2 fontes: primeiro no cadastro da empresa, caso nao encontre, busca no bdxml
	 */
	public BancoXmlLocalizadorCertCliente(ServletContext sc) {
		this.pool = new PoolLocalizadorDadosCertCliente(montarLista(new XmlConfigLocalizadorCertCliente(Arquivo.garantirBarraFim(sc.getRealPath("WEB-INF/certs")))));
	}

	public BancoXmlLocalizadorCertCliente(File arquivoCerts) {
		// When the path is not a regular file, for example missing or a directory, the pool holds
		// only the database locator.
		if(arquivoCerts.isFile()){
			this.pool = new PoolLocalizadorDadosCertCliente(montarLista(new XmlConfigLocalizadorCertCliente(arquivoCerts)));
		} else {
			this.pool = new PoolLocalizadorDadosCertCliente(montarLista(null));
		}
	}

	private List<LocalizadorCertCliente> montarLista(XmlConfigLocalizadorCertCliente xml) {
		List<LocalizadorCertCliente> lista = new ArrayList<LocalizadorCertCliente>();
		lista.add(new BancoLocalizadorCertCliente());
		if(xml != null){
			lista.add(xml);
		}
		return lista;
	}

	public DadosCertCliente localizarDadosCert(UCpfCnpj cnpj) {
		DadosCertCliente dc = pool.localizarDadosCert(cnpj);
		// Example: PKCS11 with a slot but a null password is rejected, while any other type passes
		// as long as the type is set.
		if(dc.getKeystoreType() != null && (!dc.getKeystoreType().equals("PKCS11") || (dc.getKeySlot() != null && dc.getKeystorePass() != null))){
			return dc;
		} else {
			throw new CertificadoNaoLocalizadoException("O certificado do CNPJ " + cnpj + " nao esta configurado corretamente.");
		}
	}
}
