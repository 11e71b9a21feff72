/*
 * Turns the Tax Vision JSON answer into the generic IVaccineReturn model. The constructor parses
 * the body with Gson into RetornoProcessamentoConcluidoTaxVision and fills every field at once, so
 * the getters only return stored values. The request status is always taken from cStat. The
 * document status, access key, DF-e number and message need a non-blank statusDoc. The suggestion
 * count and occurrence list are filled only for an inconsistent document.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineRequestStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;
import br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno.Item;
import br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno.RetornoProcessamentoConcluidoTaxVision;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxVisionVaccineReturnAdapter implements TaxVisionVaccineReturn {

	private static final Logger LOG = LoggerFactory.getLogger(TaxVisionVaccineReturnAdapter.class);
	private static final Gson GSON = new Gson();
	
	/**
	 * Holds the raw JSON body despite the name; getXmlRetorno returns it unchanged.
	 */
	private String xmlResposta;
	
	private VACCINE_REQUEST_STATUS requestStatus;
	private VACCINE_STATUS vaccineStatus;
	private RetornoProcessamentoConcluidoTaxVision retorno;
	private ChaveAcesso chaveAcesso;
	private Long numeroDfe;
	private Integer quantidadeSugestoes;
	private String mensagem;
	private List<IVaccineOccurrence> ocorrencias;

	public TaxVisionVaccineReturnAdapter(String jsonResposta) {
		this.xmlResposta = jsonResposta;
		doTranslate(jsonResposta);
	}

	private void doTranslate(String jsonResposta) {
		// Gson returns null for an empty body, and preencherDados then fails with
		// NullPointerException on retorno.
		this.retorno = GSON.fromJson(jsonResposta, RetornoProcessamentoConcluidoTaxVision.class);
		
		preencherDados();
	}
	
	private void preencherDados() {
		
		try {
			// An unknown cStat is fatal: the checked exception is wrapped in RuntimeException, so
			// the adapter is never built.
			this.requestStatus = VACCINE_REQUEST_STATUS_TAX_VISION.getVaccineRequestStatusFromCodigo(retorno.getRetValidation().getcStat());
		} catch (VaccineRequestStatusNaoReconhecidoException e) {
			LOG.error("Ocorreu um erro ao tentar traduzir o status do Request do Tax Vision: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		// Without a docResult the document fields stay null. Every level below it down to
		// identificacaoNota must be present, or this throws NullPointerException.
		if (this.retorno.getRetValidation().getDocResult() == null) {
			return;
		}
		String statusDoc = this.retorno.getRetValidation().getDocResult().getAuditXML().getIdentificacaoNota().getStatusDoc();
		
		// With a blank statusDoc only requestStatus is set, and the other fields stay null.
		if(StringUtils.isNotBlank(statusDoc)) {
			try {
				// An unknown statusDoc is only logged, leaving vaccineStatus null while the key,
				// number and message below are still filled.
				vaccineStatus = VACCINE_STATUS_TAX_VISION
						.getVaccineStatusFromDescricao(this.retorno.getRetValidation().getDocResult().getAuditXML().getIdentificacaoNota().getStatusDoc());
			} catch (VaccineStatusNaoReconhecidoException e) {
				LOG.error("Ocorreu um erro ao tentar traduzir o status do Vaccine do Tax Vision: " + e.getMessage(), e);
			}
			
			// Letters are stripped before ChaveAcesso is built, so a value such as "NFe" followed
			// by digits keeps only the digits.
			String chaveAcessoString = this.retorno.getRetValidation().getDocResult().getAuditXML().getIdentificacaoNota().getChaveAcesso().replaceAll("[a-zA-Z]", "");
			chaveAcesso = new ChaveAcesso(chaveAcessoString);
			numeroDfe = chaveAcesso.getNumrDocFiscal();
			
			mensagem = retorno.getRetValidation().getxDescription();
			
			// Only an "Inconsistente" document gets here; for "Consistente" the count and list
			// stay null, not zero or empty. With three items, quantidadeSugestoes is 3 and
			// ocorrencias holds three adapters in array order.
			if(this.getVaccineStatus() == VACCINE_STATUS.DFE_COM_SUGESTOES) {
				this.quantidadeSugestoes =  this.retorno.getRetValidation().getDocResult().getAuditXML().getItens().length;
				
				ocorrencias = new ArrayList<>();
				Item[] itens = this.retorno.getRetValidation().getDocResult().getAuditXML().getItens();
				for (Item item : itens) {
					IVaccineOccurrence ocorrencia = new TaxVisionVaccineOcurrenceAdapter(item);
					this.ocorrencias.add(ocorrencia);
				}
			}
		}
	}

	@Override
	public VACCINE_REQUEST_STATUS getRequestStatus() {
		return this.requestStatus;
	}

	@Override
	public VACCINE_STATUS getVaccineStatus() {
		return this.vaccineStatus;
	}

	@Override
	public Long getNumeroDFe() {
		return this.numeroDfe;
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		return this.chaveAcesso;
	}

	@Override
	public String getMensagem() {
		return this.mensagem;
	}

	/**
	 * No protocol value is read from the answer, so this is always null.
	 */
	@Override
	public Long getProtocolo() {
		return null;
	}

	@Override
	public Integer getQuantidadeCriticas() {
		throw new RuntimeException("Integração Tax Vision não trabalha com modelo de Críticas Fiscais");
	}

	@Override
	public Integer getQuantidadeSugestoes() {
		return this.quantidadeSugestoes;
	}

	/**
	 * Null rather than an empty list unless the document status mapped to DFE_COM_SUGESTOES.
	 */
	@Override
	public List<? extends IVaccineOccurrence> getOcorrencias() {
		return this.ocorrencias;
	}

	@Override
	public String getXmlRetorno() {
		return this.xmlResposta;
	}
}
