package oobj.nfe.util;

import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;
import oobj.nfe.util.exception.CertificadoVencidoException;

/**
 * Encontra os dados do certificado de um cliente pelo CNPJ.
 */
public interface LocalizadorCertCliente {

	/**
	 * @throws CertificadoNaoLocalizadoException se nao ha certificado para o CNPJ
	 * @throws CertificadoVencidoException se o certificado esta vencido
	 */
	DadosCertCliente localizarDadosCert(UCpfCnpj cnpj);
}
