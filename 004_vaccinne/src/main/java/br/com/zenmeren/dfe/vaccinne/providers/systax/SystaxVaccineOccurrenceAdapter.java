/*
 * Wraps one Systax occurrence XML fragment, parsed once in the constructor, and exposes its fields
 * through the IVaccineOccurrence getters. Each getter reads its child element or attribute from
 * the root on first use and keeps it in a cache field, while the raw fragment is kept for getXml.
 */
package br.com.zenmeren.dfe.vaccinne.providers.systax;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class SystaxVaccineOccurrenceAdapter implements SystaxVaccineOccurrence {
	
	private static final Logger LOG = Logger.getLogger(SystaxVaccineOccurrenceAdapter.class);
	private Element occurrence;
	private String xmlOcorrencia;
	
	// Elementos cache
	private Long sequencialOcorrencia;
	private String identificacaoOcorrencia;
	private String nomeOcorrencia;
	private String descricaoOcorrencia;
	private Short nItemXml;
	private String xmlInfo;
	
	
	/**
	 * A fragment that fails to parse is logged and turned into VaccineException, so no instance
	 * exists without a root element.
	 */
	public SystaxVaccineOccurrenceAdapter(String xmlOcorrencia) throws VaccineException {
		this.xmlOcorrencia = xmlOcorrencia;
		
		try {
			Document doc = Dom4JUtil.parse(xmlOcorrencia);
			this.occurrence = doc.getRootElement();
		} catch (DocumentException e) {
			LOG.error("Falha ao parsear o XML de retorno da NTK: ", e);
			throw new VaccineException("Ocorreu erro ao transformar retorno da Systax", e);
		}
	}
	
	
	@Override
	public Long getSequencialOcorrencia() {
		// The id attribute must hold a whole number; if it is missing or not numeric, parseLong
		// throws NumberFormatException on every call, since nothing gets cached.
		if(sequencialOcorrencia == null) {
			this.sequencialOcorrencia = Long.parseLong(occurrence.attributeValue("id"));
		}
		
		return this.sequencialOcorrencia;
	}

	@Override
	public String getIdentificacaoOcorrencia() {
		// The cache test here and in the other text getters is isBlank, not null, so an absent or
		// blank element is read again on each call and returned as found.
		if(StringUtils.isBlank(this.identificacaoOcorrencia)) {
			this.identificacaoOcorrencia = occurrence.elementText("nomForm");
		}
		
		return this.identificacaoOcorrencia;
	}
	
	@Override
	public String getNomeOcorrencia() {
		if(StringUtils.isBlank(this.nomeOcorrencia)){
			this.nomeOcorrencia = occurrence.elementText("Ocorr_Nome");
		}
		
		return this.nomeOcorrencia;
	}

	@Override
	public String getDescricaoOcorrencia() {
		if(StringUtils.isBlank(this.descricaoOcorrencia)) {
			this.descricaoOcorrencia = occurrence.elementText("Ocorr_Descr");
		}
		
		return this.descricaoOcorrencia;
	}

	@Override
	public Short getNItemXml() {
		if(nItemXml == null) {
			this.nItemXml = Short.parseShort(occurrence.elementText("XML_nItem"));
		}
		
		return this.nItemXml;
	}

	@Override
	public String getInfoXml() {
		if(StringUtils.isBlank(this.xmlInfo)) {
			 this.xmlInfo = occurrence.elementText("XML_Info");
		}
		
		return this.xmlInfo;
	}
	
	@Override
	public List<String> getSugestoes() {
		return Arrays.asList(getDescricaoOcorrencia());
	}

	@Override
	public String getXml() {
		return this.xmlOcorrencia;
	}

}
