/*
 * Builds the client certificate data for a CNPJ from the company record in the database.
 * localizarDadosCert looks the company up by CNPJ base through the NEmpresa DAO and rejects an
 * expired certificate date. It then fills a DadosCertClienteBuilder according to the stored
 * certificate type: an A1 file and password, an A3 token path, slot, PIN and library, or the HSM
 * connection fields. Expiry leaves as CertificadoVencidoException, and any other exception leaves
 * as CertificadoNaoLocalizadoException, which a pool of locators treats as "try the next source".
 */
package oobj.nfe.util;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EArquivo;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.builder.DadosCertClienteBuilder;

import java.util.Date;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;
import oobj.nfe.util.exception.CertificadoVencidoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BancoLocalizadorCertCliente implements LocalizadorCertCliente {

	private static final Logger LOGGER = LoggerFactory.getLogger(BancoLocalizadorCertCliente.class);

	private final NEmpresa empresaService;

	/**
	 * Creates its own NEmpresa; the other constructor lets a caller supply the company service
	 * instead.
	 */
	public BancoLocalizadorCertCliente() {
		this(new NEmpresa());
	}

	public BancoLocalizadorCertCliente(NEmpresa nempresa) {
		this.empresaService = nempresa;
	}

	public DadosCertCliente localizarDadosCert(UCpfCnpj cnpj) {
		try {
			EEmpresa eEmpresa = new EEmpresa();
			// Only the CNPJ base is set on the example object, so the lookup matches by base, not
			// by the full CNPJ.
			eEmpresa.setCnpjBase(cnpj.getCnpjBase());
			eEmpresa = empresaService.getDaoService().consultarObjeto(eEmpresa);
			if (eEmpresa == null) {
				throw new CertificadoNaoLocalizadoException("Não encontrei a empresa no cadastro: " + cnpj.getCnpjBase().getNoMask());
			}

			DadosCertCliente dc = new DadosCertCliente();
			EParametrosEmpresa parametros = eEmpresa.getParametros();

			final TipoCertificado tipoCertificado = parametros.getTipoCertificado();
			final Date dataValidadeCertificado = parametros.getValidadeCertificado();

			// Expiry is checked before the certificate type, so an expired date is reported even
			// when no type is stored, and a null date skips the check. Example: a validity of
			// yesterday makes before() true, so a warning is logged and
			// CertificadoVencidoException is thrown.
			if (dataValidadeCertificado != null && dataValidadeCertificado.before(Data.getDataAtual())) {
				final String message = String.format("Certificado '%s-%s' vencido. Data de vencimento: %s.",
					eEmpresa.getCnpjBaseString(), eEmpresa.getNomeExibicao(), dataValidadeCertificado);
				LOGGER.warn(message);
				throw new CertificadoVencidoException(message, dataValidadeCertificado);
			}

			if (tipoCertificado == null) {
				throw new CertificadoNaoLocalizadoException(String.format(
					"A empresa '%s-%s' não possui certificado cadastrado.", eEmpresa.getCnpjBaseString(), eEmpresa.getNomeExibicao()));
			}

			switch (tipoCertificado) {
			case A1:
				EArquivo a1 = parametros.getBytesCertificadoA1();
				if (a1 != null) {
					dc = new DadosCertClienteBuilder(dc)
							.a1()
							.arquivo(a1.getArquivo())
							.senhaCriptografada(parametros.getSenhaProtecao())
							.emptyAlias()
							.build()
							;
				} else {
					// This message shows the full CNPJ, while the company lookup error above shows
					// only the base.
					throw new CertificadoNaoLocalizadoException("O arquivo do certificado não está configurado na empresa: " + cnpj.getNoMask());
				}
				break;
			case A3:
				String dll = MEConfig.getInstance().getString(MEConfig.ME_KEYS.BIBLIOTECA_A3_PADRAO);
				// For A3 the token path is the unmasked CNPJ base, and the library comes from the
				// global BIBLIOTECA_A3_PADRAO setting, not from the company parameters.
				dc = new DadosCertClienteBuilder(dc)
						.a3()
						.path(eEmpresa.getCnpjBase().getNoMask())
						.slot(parametros.getSlot())
						.senhaCriptografada(parametros.getPin())
						.dll(dll)
						.build()
						;
				break;
			case HSM:
				// HSM fields are copied one by one from the parameters, with no local check for
				// missing values.
				dc = new DadosCertClienteBuilder(dc)
						.fornecedorHsm(parametros.getHsmFornecedor())
						.hostHsm(parametros.getHsmHost())
						.portaHsm(parametros.getHsmPorta())
						.usuarioHsm(parametros.getHsmUsuario())
						.senhaCriptografadaHsm(parametros.getHsmSenha())
						.keystoreHsm(parametros.getHsmKeystore())
						.objetoPrivateKeyHsm(parametros.getHsmObjetoPrivateKey())
						.objetoCertificateHsm(parametros.getHsmObjetoCertificate())
						.build()
						;
				break;
			default:
				throw new CertificadoNaoLocalizadoException("Tipo de certificado não reconhecido: " + tipoCertificado);
			}

			return dc;
		} catch (CertificadoVencidoException e) {
			// Rethrown unchanged so expiry keeps its own type and date instead of being wrapped
			// below.
			throw e;
		} catch (Exception e) {
			// Wraps everything else, including the CertificadoNaoLocalizadoException thrown above
			// and a NullPointerException from missing parametros, so callers see a single
			// not-found type.
			throw new CertificadoNaoLocalizadoException(e);
		}
	}
}
