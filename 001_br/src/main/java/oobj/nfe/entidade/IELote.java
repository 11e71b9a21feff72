/*
 * Interface for a batch: its id, status, receipt number, send and authorization times, XML text,
 * state and environment, and the list of IEComplNFE records it holds. IEComplNFE in turn exposes
 * getIELote, linking a note back to a batch.
 */
package oobj.nfe.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.List;

public interface IELote {

	public void setStatLote(STATUS_LOTE status);

	public Long getIdLote();

	public STATUS_LOTE getStatLote();

	public String getInfoXmlNFEString();

	public void setNumrRecibo(Long numrRecibo);

	public Long getNumrRecibo();

	public void setDataHoraEnvio(Date data);

	public void setDataHoraAutoriz(Date data);

	public void setInfoXmlNFEString(String infoXml);

	public Date getDataHoraEnvio();

	public List<IEComplNFE> getListaComplNFe();

	public br.com.zenmeren.util.UF getUf();

	public TIPO_AMBIENTE getAmbiente();
	
	/**
	 * Each status carries a two-letter code read through getCodigo. Unlike STATUS_NOTA, there is
	 * no lookup from a code back to a constant.
	 */
	public enum STATUS_LOTE
	{
		STAT_LOTE_AGUARDANDO_ENVIO_NFE("AE"),
		STAT_LOTE_AGUARDANDO_AUTORIZACAO_NFE("AA"),
		STAT_LOTE_PROCESSADO("LP"),
		STAT_LOTE_PROCESSADO_RECIBO_PERDIDO("RP"),
		STAT_LOTE_REJEITADO_NFE("LR");

		private final String codigo;

		STATUS_LOTE(String cod) { this.codigo = cod; }

		public String getCodigo() { return this.codigo; }

	}
}
