/*
 * Interface for one note record: its status, number, emission date, authorization and cancellation
 * protocol data, access info, returned messages, and the IELote batch it belongs to. The nested
 * STATUS_NOTA enum pairs each status with a two-letter code and converts a code back to its
 * constant.
 */
package oobj.nfe.entidade;

import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

public interface IEComplNFE {

	public void setStatNota(STATUS_NOTA status);

	public Long getNumeroNota();

	public STATUS_NOTA getStatNota();

	public java.util.Date getDataEmissao();

	public void setDataHoraEnvioCancel(Date dataHoraEventoCanc);

	public void setDataHoraAutoriz(Date dataHoraAutoriz);

	public void setNumrProtocoloAutoriz(Long numrProtocoloAuto);

	public void setInfoAcessoNFE(String infoAcessoMsg);

	public String getInfoAcessoNFE();

	public Long getNumrProtocoloAutoriz();

	public void setNumrProtocoloCancel(Long numrProtocoloCanc);

	public void setDataHoraCancel(Date dataHoraCanc);

	public void setRetornoNFE(Mensagem mens);

	public void setRetornoCancelNFE(Mensagem mensagem);

	public IELote getIELote();

	public String getJustificativaCanc();

	public void setJustificativaCanc(String justific);

	public void setInfoXmlCancString(String infoXmlCancString);

	public enum STATUS_NOTA
	{
		STAT_NOTA_NAO_PROCESSADA("NP"),
		STAT_NOTA_AUTORIZADA("NA"),
		STAT_NOTA_CANCELADA("NC"),
		STAT_NOTA_REJEITADA_NFE("NR");

		private final String codigo;

		STATUS_NOTA(String valor) { this.codigo = valor; }

		public String getCodigo() { return codigo; }

		/**
		 * Linear search over values() comparing with codigo.equals(cod): "NA" returns
		 * STAT_NOTA_AUTORIZADA, while a null or unknown code such as "XX" falls out of the loop
		 * and throws a RuntimeException instead of returning null.
		 */
		public static STATUS_NOTA fromCodigo(String cod) {
			for (STATUS_NOTA status : STATUS_NOTA.values()) {
				if (status.codigo.equals(cod)) {
					return status;
				}
			}
			throw new RuntimeException("Valor nao reconhecido: " + cod);
		}
	}
}
