package br.com.zenmeren.me.entidade.evento;

/**
 * Dados do cancelamento do comprovante de entrega da NF-e.
 */
public class EEventoNfeCancComprovanteEntrega {

	/**
	 * Kept as text, so any leading zeros of the protocol stay as given.
	 */
	private String nProtEvento;

	/** Protocolo do evento de comprovante de entrega cancelado. */
	public String getNProtEvento() {
		return nProtEvento;
	}

	public void setNProtEvento(String nProtEvento) {
		this.nProtEvento = nProtEvento;
	}
}
