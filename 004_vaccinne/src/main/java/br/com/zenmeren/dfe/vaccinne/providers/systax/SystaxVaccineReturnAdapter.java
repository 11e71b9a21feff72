/*
 * Adapts the XML text returned by the Systax validation call to IVaccineReturn. The text is parsed
 * once in the constructor. Each getter then reads the root's status element or the validNFe child
 * on first use and caches the result, and the vaccine status is derived from the two cached
 * counts. Occurrences are built lazily as separate adapters, and the raw text stays available
 * through getXmlRetorno.
 */
package br.com.zenmeren.dfe.vaccinne.providers.systax;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoDeterminadoException;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class SystaxVaccineReturnAdapter implements IVaccineReturn {
	
	private static final Logger LOG = Logger.getLogger(SystaxVaccineReturnAdapter.class);
	private final Element retornoSystax;
	
	// Campos de Cache
	private VACCINE_STATUS status;
	private VACCINE_REQUEST_STATUS requestStatus;
	private Integer quantidadeCriticas;
	private Integer quantidadeSugestoes;
	private Long numeroDFe;
	private ChaveAcesso chaveAcesso;
	private String mensagem;
	private String xmlResultado;
	
	// Ocorrencias
	private List<SystaxVaccineOccurrence> ocorrencias;
	
	
	/**
	 * A parse failure is logged and becomes VaccineException, so every getter can rely on a root
	 * element.
	 */
	public SystaxVaccineReturnAdapter(String xmlResultado) throws VaccineException {
		this.xmlResultado = xmlResultado;
		
		try {
			Document doc = Dom4JUtil.parse(xmlResultado);
			this.retornoSystax = doc.getRootElement();
		} catch (DocumentException e) {
			LOG.error("Falha ao parsear o XML de retorno da NTK: ", e);
			throw new VaccineException("Ocorreu erro ao transformar retorno da Systax", e);
		}
	}

	@Override
	public VACCINE_REQUEST_STATUS getRequestStatus() {
		if(this.requestStatus == null) {
			// The status text goes through Integer.parseInt before translation, so a missing or
			// non-numeric status element throws NumberFormatException rather than mapping to an
			// error status.
			String status = this.retornoSystax.elementText("status");
			requestStatus = SystaxVaccineRequestStatusTranslater.getVaccineRequestStatusFromCodStatus(Integer.parseInt(status));
		}
		
		return requestStatus;
	}

	@Override
	public VACCINE_STATUS getVaccineStatus() {
		if(this.status == null) {
			try {
				// Calls both count getters, so it shares their parsing rules; a
				// VaccineStatusNaoDeterminadoException yields DFE_SEM_VACCINE, which is cached
				// like any other result.
				this.status = VACCINE_STATUS.fromQuantidadeSugestoesECriticas(this.getQuantidadeSugestoes(), this.getQuantidadeCriticas());
			} catch (VaccineStatusNaoDeterminadoException e) {
				LOG.error("Falha ao reconhecer quantidade de sugestões e/ou críticas do documento", e);
				this.status = VACCINE_STATUS.DFE_SEM_VACCINE;
			}
		}
		
		return this.status;
	}

	@Override
	public Long getNumeroDFe() {
		if(this.numeroDFe == null) {
			// The validNFe getters assume that child exists; dom4j returns null for an absent
			// element, so the next call on it fails.
			Element validNFe = this.retornoSystax.element("validNFe");
			this.numeroDFe  = Long.parseLong(validNFe.attributeValue("numNFe"));
		}
		
		return this.numeroDFe;
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		if(this.chaveAcesso == null) {
			Element validNFe = this.retornoSystax.element("validNFe");
			String chNFe = validNFe.attributeValue("chNFe");
			
			// A blank or missing chNFe leaves the cache null, so the lookup repeats on later
			// calls; otherwise the first three characters are dropped and the rest builds the
			// ChaveAcesso.
			if(StringUtils.isNotBlank(chNFe)) {
				this.chaveAcesso = new ChaveAcesso(chNFe.substring(3, chNFe.length()));
			}
		}
		
		return this.chaveAcesso;
	}

	@Override
	public String getMensagem() {
		if(StringUtils.isBlank(this.mensagem)) {
			Element validNFe = this.retornoSystax.element("validNFe");
			this.mensagem = validNFe.elementText("mensagem");
		}
		
		return this.mensagem;
	}

	@Override
	public Long getProtocolo() {
		// No protocol is read from the Systax answer, so this always returns null.
		return null;
	}

	@Override
	public Integer getQuantidadeCriticas() {
		if(this.quantidadeCriticas == null) {
			Element validNFe = this.retornoSystax.element("validNFe");
			this.quantidadeCriticas  = Integer.parseInt(validNFe.elementText("qtdeCriticas")); 
		}
		
		return this.quantidadeCriticas;
	}

	@Override
	public Integer getQuantidadeSugestoes() {
		if(this.quantidadeSugestoes == null) {
			Element validNFe = this.retornoSystax.element("validNFe");
			this.quantidadeSugestoes = Integer.parseInt(validNFe.elementText("qtdeSugestoes"));
		}
		
		return quantidadeSugestoes;
	}

	@Override
	public List<? extends IVaccineOccurrence> getOcorrencias() {
		if(ocorrencias == null){
			List<Element> ocorrenciasXml = Dom4JUtil.getElementsByName(retornoSystax, "ocorrencia");
			ocorrencias = new ArrayList<>();
			
			// Each ocorrencia element is serialized with asXML and reparsed by its own adapter.
			// One that fails is logged and skipped, so the list may be shorter than the element
			// count, and it is cached even when empty.
			for (Element element : ocorrenciasXml) {
				try {
					SystaxVaccineOccurrence ocorrencia = new SystaxVaccineOccurrenceAdapter(element.asXML());
					ocorrencias.add(ocorrencia);
				} catch (VaccineException e) {
					LOG.error("Ocorreu erro ao parsear xml de ocorrencia. ", e);
				}
			}
		}
		
		return ocorrencias;
	}

	@Override
	public String getXmlRetorno() {
		return this.xmlResultado;
	}

}
