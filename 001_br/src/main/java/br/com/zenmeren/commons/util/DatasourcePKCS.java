package br.com.zenmeren.commons.util;

import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Collection;

/**
 * Origem dos certificados das empresas usados nas conexoes TLS com a SEFAZ.
 */
public interface DatasourcePKCS {

	Collection<InfoPKCS> listInfoPKCS(TipoCertificado tipo);

	/**
	 * Lookup is by the base of the CNPJ, the same key InfoPKCS uses for equality.
	 */
	InfoPKCS getInfoPKCSByCnpjBase(UCpfCnpj cnpjBase);

	/**
	 * Atualiza o que a origem guarda da empresa.
	 */
	void refreshCache(InfoPKCS infoPKCS);

	/**
	 * Um PKCS12 menor que o tamanho minimo provavelmente nao traz a cadeia de certificacao completa.
	 */
	boolean certificadoPossuiTamanhoMinimoCadeiaCompleta(byte[] a1);
}
