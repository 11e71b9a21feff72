/*
 * Tries a list of certificate locators in order and returns the first result. A not-found failure
 * is logged and the next locator is tried, while an expired certificate ends the search at once.
 * If the list is empty, or every locator reports not found, a CertificadoNaoLocalizadoException is
 * thrown.
 */
package oobj.nfe.util;

import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.Serializable;
import java.util.List;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;
import oobj.nfe.util.exception.CertificadoVencidoException;

import org.apache.log4j.Logger;

public class PoolLocalizadorDadosCertCliente implements LocalizadorCertCliente, Serializable {

	private static final long serialVersionUID = -2553343890917979798L;

	private static final Logger LOGGER = Logger.getLogger(PoolLocalizadorDadosCertCliente.class);

	private final List<LocalizadorCertCliente> lista;

	public PoolLocalizadorDadosCertCliente(List<LocalizadorCertCliente> lista) {
		// Keeps the caller's list as given; its order sets which source wins.
		this.lista = lista;
	}

	public DadosCertCliente localizarDadosCert(UCpfCnpj cnpj) {
		LOGGER.info("Iniciando busca certificado do cnpj: " + cnpj.getNoMask());
		// Exception types other than the two caught below are not handled and leave the loop
		// directly.
		for(LocalizadorCertCliente loc : lista){
			try {
				return loc.localizarDadosCert(cnpj);

			} catch (CertificadoNaoLocalizadoException e) {
				String message = String.format("Certificado não localizado: [%s] | Localizador utilizado: [%s].",
					cnpj.getNoMask(), loc.getClass().getSimpleName());
				LOGGER.error(message + " " + e.getMessage());

			} catch (CertificadoVencidoException e) {
				String message = String.format("Certificado vencido: [%s] | Localizador utilizado: [%s].",
					cnpj.getNoMask(), loc.getClass().getSimpleName());
				LOGGER.error(message + " " + e.getMessage());
				// Rethrown with a message naming the locator, keeping the expiry date, so later
				// locators are never consulted.
				throw new CertificadoVencidoException(message, e.getDataVencimentoCertificado());
			}
		}
		String message = "Nenhum localizador encontrou os dados do certificado para o cnpj: " + cnpj.getNoMask();
		LOGGER.error(message);
		throw new CertificadoNaoLocalizadoException(message);
	}
}
