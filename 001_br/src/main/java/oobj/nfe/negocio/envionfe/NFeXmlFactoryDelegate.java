/*
 * Chooses, from the document version given, which versioned factory builds a cancellation,
 * number-range invalidation or event XML document, and returns that factory's Document as it comes
 * back. Each method is a single switch over a version enum with no shared state, so the methods
 * can be called in any order. Callers must pass a version the switch lists: otherwise cancellation
 * and invalidation throw IllegalArgumentException and event building throws
 * NotImplementedException. A null version makes the switch itself throw NullPointerException.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.evento.cte_300.CteXmlEventoFactory300;
import br.com.zenmeren.evento.cte_400.CteXmlEventoFactory400;
import br.com.zenmeren.evento.mdfe_300.MdfeXmlEventoFactory300;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.NotImplementedException;
import org.w3c.dom.Document;

public class NFeXmlFactoryDelegate {

	public static Document montarXmlCancelamento(
			String chaveAcesso,
			long nProt,
			String justificativa,
			TIPO_AMBIENTE amb,
			AssinaturaME assinador,
			VERSAO_ME versao
	) {
		// Some CTe versions share the NFe factories here: CTE_1_02 and CTE_1_03 go to the base
		// factory with NFE_1_10, and CTE_1_04 goes to the 2.00 factory. NFE_4_00 and NFCE_4_00
		// have no case in this switch, so they reach the default branch.
		switch (versao) {
			case NFE_1_10:
			case CTE_1_02:
			case CTE_1_03:
				return NFeXmlFactory.montarXmlCancelamento(chaveAcesso, nProt, justificativa, amb, assinador);
			case NFE_2_00:
			case CTE_1_04:
				return NFeXmlFactory2_00.montarXmlCancelamento(chaveAcesso, nProt, justificativa, amb, assinador);
			case NFE_3_00:
			case NFCE_3_00:
				return NFeXmlFactory3_00.montarXmlCancelamento(chaveAcesso, nProt, justificativa, amb, assinador);
			case NFE_3_10:
			case NFCE_3_10:
				return NFeXmlFactory3_10.montarXmlCancelamento(chaveAcesso, nProt, justificativa, amb, assinador);
			default:
				throw new IllegalArgumentException("Versao nao reconhecida: " + versao);
		}
	}

	public static Document montarXmlInutilizacao(
			TIPO_AMBIENTE ambiente,
			UF uf,
			int ano,
			UCpfCnpj cnpj,
			String modelo,
			int serie,
			long nIni,
			long nFim,
			String justificativa,
			AssinaturaME assinador,
			VERSAO_ME versao) {
		// Unlike cancellation, this switch also covers the 4.00 versions. CTe versions are sent to
		// the separate montarXmlInutilizacaoCTE methods instead of the NFe ones. Every target
		// receives the same ten arguments in the same order.
		switch (versao) {
			case NFE_1_10:
				return NFeXmlFactory.montarXmlInutilizacao(
						ambiente,
						uf,
						ano,
						cnpj,
						modelo,
						serie,
						nIni,
						nFim,
						justificativa,
						assinador
				);
			case NFE_2_00:
				return NFeXmlFactory2_00.montarXmlInutilizacao(
						ambiente,
						uf,
						ano,
						cnpj,
						modelo,
						serie,
						nIni,
						nFim,
						justificativa,
						assinador
				);
			case NFE_3_00:
			case NFCE_3_00:
				return NFeXmlFactory3_00.montarXmlInutilizacao(
						ambiente,
						uf,
						ano,
						cnpj,
						modelo,
						serie,
						nIni,
						nFim,
						justificativa,
						assinador
				);
			case NFE_3_10:
			case NFCE_3_10:
				return NFeXmlFactory3_10.montarXmlInutilizacao(
						ambiente,
						uf,
						ano,
						cnpj,
						modelo,
						serie,
						nIni,
						nFim,
						justificativa,
						assinador
				);
			case NFE_4_00:
			case NFCE_4_00:
				return NFeXmlFactory4_00.montarXmlInutilizacao(
						ambiente,
						uf,
						ano,
						cnpj,
						modelo,
						serie,
						nIni,
						nFim,
						justificativa,
						assinador);
			// CTE_1_04 and CTE_2_00 both use the 2.00 factory's CTe variant, while CTE_3_00 below
			// uses the 3.00 one.
			case CTE_1_04:
			case CTE_2_00:
				return NFeXmlFactory2_00.montarXmlInutilizacaoCTE(
						ambiente,
						uf,
						ano,
						cnpj,
						modelo,
						serie,
						nIni,
						nFim,
						justificativa,
						assinador
				);
			case CTE_3_00:
				return NFeXmlFactory3_00.montarXmlInutilizacaoCTE(
						ambiente,
						uf,
						ano,
						cnpj,
						modelo,
						serie,
						nIni,
						nFim,
						justificativa,
						assinador);

			default:
				throw new IllegalArgumentException("Versao nao reconhecida: " + versao);
		}
	}

	/**
	 * Dispatches on the event's own getVersaoEvento() instead of a version parameter. NFe and NFCe
	 * events take the ambiente enum itself. CTe and MDFe events go to singleton factories that
	 * take the environment as amb.getValueString(). MDFE_1_00 and MDFE_3_00 share the 3.00 MDFe
	 * factory.
	 */
	@Deprecated
	public static Document montarXmlEvento(
			EEventoDFe evento,
			TIPO_AMBIENTE amb,
			AssinaturaME assinador
	) {
		switch (evento.getVersaoEvento()) {
			case NFE_EVENTO_1_00:
			case NFCE_EVENTO_1_00:
				return NFeXmlFactory2_00.montarXmlEventoNFe(evento, amb, assinador);
			case CTE_3_00:
				return CteXmlEventoFactory300.getInstance().montarXmlEventoAssinado(
						evento,
						amb.getValueString(),
						assinador);
			case CTE_4_00:
				return CteXmlEventoFactory400.getInstance().montarXmlEventoAssinado(
						evento,
						amb.getValueString(),
						assinador);
			case MDFE_3_00:
			case MDFE_1_00:
				return MdfeXmlEventoFactory300.getInstance().montarXmlEventoAssinado(
						evento,
						amb.getValueString(),
						assinador);
			// Unlisted event versions raise NotImplementedException here, not the
			// IllegalArgumentException the other two methods use.
			default:
				throw new NotImplementedException("Nao implementado para " + evento.getVersaoEvento());
		}
	}
}
