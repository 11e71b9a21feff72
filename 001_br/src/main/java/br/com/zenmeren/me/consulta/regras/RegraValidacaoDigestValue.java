/*
 * Checks a document's digest values and reports each failure as a FacadeException carrying a
 * STATUS_ARQUIVO code. The checks run only when isProcAutorizacao, isProcEventoDFe or isCfe is
 * true; a null or other type is only logged. getInstance hands out one eagerly created, stateless
 * instance.
 */
package br.com.zenmeren.me.consulta.regras;

import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.me.consulta.FacadeException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RegraValidacaoDigestValue {

	private static RegraValidacaoDigestValue INSTANCE = new RegraValidacaoDigestValue();

	private RegraValidacaoDigestValue() {
		super();
	}

	public static RegraValidacaoDigestValue getInstance() {
		return INSTANCE;
	}

	private static final Logger LOGGER = Logger.getLogger(RegraValidacaoDigestValue.class);

	public void validate(String assinaturaHashPV, String assinaturaHash, String hash, TIPO_DOCUMENTO tipoDocumento) throws FacadeException {
		if (tipoDocumento != null && (tipoDocumento.isProcAutorizacao() || tipoDocumento.isProcEventoDFe() || tipoDocumento.isCfe())) {
			// A blank (null, empty or whitespace) value in either signature field fails first, so
			// the later branches only see both values present.
			if (StringUtils.isBlank(assinaturaHashPV) || StringUtils.isBlank(assinaturaHash)) {
				throw new FacadeException(STATUS_ARQUIVO.DIGEST_VALUE_NULL);
			} else if (StringUtils.isNotBlank(assinaturaHashPV) && StringUtils.isNotBlank(assinaturaHash)
					&& !assinaturaHashPV.equals(assinaturaHash)) {
				throw new FacadeException(STATUS_ARQUIVO.DIGEST_VALUE_PROT_DIVERGE_ASSINATURA);
			} else if (StringUtils.isNotBlank(hash)) {
				// hash is compared with assinaturaHash after a Base64 decode and re-encode, not
				// with the raw string. A blank hash skips this content check, and validation still
				// logs success.
				String digestValue = Base64.encodeBytes(Base64.decodeString(assinaturaHash));
				if (!digestValue.equals(hash)) {
					throw new FacadeException(STATUS_ARQUIVO.CONTEUDO_DIVERGENTE);
				}
			}
			LOGGER.debug("Digest-Value (Hash) ok!");
		} else {
			LOGGER.debug("Digest-Value (Hash) não verificado, o arquivo não é um PROC de autorização");
		}
	}
}
