/*
 * Parses one occurrence XML fragment during construction. The root element's id attribute and its
 * named child texts fill the fields. Each of the nine suggestion texts is stored in its own field,
 * and the non-blank ones are also appended to sugestoes in a fixed order. A parse failure is
 * logged and leaves every field null except xml, including sugestoes.
 */
package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class NTKVaccineOccurrenceXMLAdapter implements NTKVaccineOccurrence {

	private static final Logger LOG = Logger.getLogger(NTKVaccineOccurrenceXMLAdapter.class);

	/**
	 * Shared by every translate method, and set only after a successful parse.
	 */
	private Element ocorrencia;
	private Long sequencialOcorrencia;
	private String identificacaoOcorrencia;
	private String nomeOcorrencia;
	private String descricaoOcorrencia;
	private Short nItemXml;
	private String infoXml;
	/**
	 * Holds only non-blank suggestions, in the order translateSugestoes calls its helpers.
	 */
	private List<String> sugestoes;
	private String sugestaoIndustrializacao;
	private String sugestaoComercializacao;
	private String sugestaoAquisicaoAtivo;
	private String sugestaoUsoEConsumo;
	private String sugestaoServicos;
	private String sugestaoServicosISSQN;
	private String sugestaoOutras1;
	private String sugestaoOutras2;
	private String sugestaoOutras3;

	private String xml;

	public NTKVaccineOccurrenceXMLAdapter(String xml) {
		doAdapt(xml);
	}

	private void doAdapt(String xml) {
		this.xml = xml;
		Document doc;
		try {
			doc = Dom4JUtil.parse(xml);
		} catch (DocumentException e) {
			LOG.error("Falha ao parsear o XML de retorno da NTK: ", e);
			return;
		}

		// The root is the occurrence element itself, so its id is read as a root attribute and the
		// other values as its direct children.
		ocorrencia = doc.getRootElement();
		translateSequencialOcorrencia();
		translateIdentificacaoOcorrencia();
		translateNomeOcorrencia();
		translateNItemXML();
		translateInfoXml();
		translateDescricaoOcorrencia();
		translateSugestoes();
	}

	private void translateSequencialOcorrencia() {
		try {
			// A missing id attribute makes attributeValue() return null, which parseLong rejects
			// with NumberFormatException, the same as non-numeric text.
			sequencialOcorrencia = Long.parseLong(ocorrencia.attributeValue("id"));
		} catch (NumberFormatException e) {
			return;
		}
	}

	private void translateIdentificacaoOcorrencia() {
		// elementText gives null for a missing child and its text for a present one, so string
		// fields stay null when the element is absent.
		identificacaoOcorrencia = ocorrencia.elementText("nomForm");
	}

	private void translateNomeOcorrencia() {
		nomeOcorrencia = ocorrencia.elementText("Ocorr_Nome");
	}

	private void translateNItemXML() {
		try {
			// Short.valueOf rejects null, non-numeric text and values outside -32768 to 32767. For
			// example, "40000" leaves nItemXml null.
			nItemXml = Short.valueOf(ocorrencia.elementText("XML_nItem"));
		} catch (NumberFormatException e) {
			return;
		}
	}

	private void translateInfoXml() {
		infoXml = ocorrencia.elementText("XML_Info");
	}

	private void translateDescricaoOcorrencia() {
		descricaoOcorrencia = ocorrencia.elementText("Ocorr_Descr");
	}

	private void translateSugestoes() {
		// Must be created before the helpers run, because addSugestoes reaches the list through
		// getSugestoes().
		this.sugestoes = new ArrayList<String>();

		// The call order fixes the list order. For example, blank Sug_Ind, Sug_Comerc "X" and
		// Sug_Outras_3 "Y" give ["X", "Y"], while the individual getters still return the blank or
		// null values.
		translateSugestaoIndustria();
		translateSugestaoComercializacao();
		translateSugestaoAtivo();
		translateSugestaoConsumo();
		translateSugestaoServ();
		translateSugestaoServISSQN();
		translateSugestaoOutras1();
		translateSugestaoOutras2();
		translateSugestaoOutras3();
	}

	private void translateSugestaoIndustria() {
		sugestaoIndustrializacao = ocorrencia.elementText("Sug_Ind");
		addSugestoes(sugestaoIndustrializacao);
	}

	private void translateSugestaoComercializacao() {
		sugestaoComercializacao = ocorrencia.elementText("Sug_Comerc");
		addSugestoes(sugestaoComercializacao);
	}

	private void translateSugestaoAtivo() {
		sugestaoAquisicaoAtivo = ocorrencia.elementText("Sug_Ativo");
		addSugestoes(sugestaoAquisicaoAtivo);
	}

	private void translateSugestaoConsumo() {
		sugestaoUsoEConsumo = ocorrencia.elementText("Sug_Cons");
		addSugestoes(sugestaoUsoEConsumo);
	}

	private void translateSugestaoServ() {
		sugestaoServicos = ocorrencia.elementText("Sug_Serv");
		addSugestoes(sugestaoServicos);
	}

	private void translateSugestaoServISSQN() {
		sugestaoServicosISSQN = ocorrencia.elementText("Sug_Serv_ISSQN");
		addSugestoes(sugestaoServicosISSQN);
	}

	private void translateSugestaoOutras1() {
		sugestaoOutras1 = ocorrencia.elementText("Sug_Outras_1");
		addSugestoes(sugestaoOutras1);
	}

	private void translateSugestaoOutras2() {
		sugestaoOutras2 = ocorrencia.elementText("Sug_Outras_2");
		addSugestoes(sugestaoOutras2);
	}

	private void translateSugestaoOutras3() {
		sugestaoOutras3 = ocorrencia.elementText("Sug_Outras_3");
		addSugestoes(sugestaoOutras3);
	}

	private void addSugestoes(String sugestao) {
		// isNotBlank skips null, empty and whitespace-only text. Accepted text is not trimmed, so
		// " A " is added as it is.
		if (StringUtils.isNotBlank(sugestao)) {
			getSugestoes().add(sugestao);
		}
	}

	@Override
	public Long getSequencialOcorrencia() {
		return sequencialOcorrencia;
	}

	@Override
	public String getIdentificacaoOcorrencia() {
		return identificacaoOcorrencia;
	}

	@Override
	public String getNomeOcorrencia() {
		return nomeOcorrencia;
	}

	@Override
	public String getDescricaoOcorrencia() {
		return descricaoOcorrencia;
	}

	@Override
	public Short getNItemXml() {
		return nItemXml;
	}

	@Override
	public String getInfoXml() {
		return infoXml;
	}

	@Override
	public List<String> getSugestoes() {
		// Returns the field itself, the same list the helpers filled.
		return sugestoes;
	}

	@Override
	public String getXml() {
		return xml;
	}

	@Override
	public String getSugestaoIndustrializacao() {
		return sugestaoIndustrializacao;
	}

	@Override
	public String getSugestaoComercializacao() {
		return sugestaoComercializacao;
	}

	@Override
	public String getSugestaoAquisicaoAtivo() {
		return sugestaoAquisicaoAtivo;
	}

	@Override
	public String getSugestaoUsoEConsumo() {
		return sugestaoUsoEConsumo;
	}

	@Override
	public String getSugestaoServicos() {
		return sugestaoServicos;
	}

	@Override
	public String getSugestaoServicosISSQN() {
		return sugestaoServicosISSQN;
	}

	@Override
	public String getSugestaoOutras1() {
		return sugestaoOutras1;
	}

	@Override
	public String getSugestaoOutras2() {
		return sugestaoOutras2;
	}

	@Override
	public String getSugestaoOutras3() {
		return sugestaoOutras3;
	}
}
