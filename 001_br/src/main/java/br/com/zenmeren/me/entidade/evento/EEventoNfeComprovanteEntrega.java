/*
 * Holds the delivery-proof data of an NF-e event: when and where the delivery happened, who
 * received it, and the proof's hash with the time it was produced. The timestamps are
 * OffsetDateTime, so each carries its own offset, unlike the Date fields elsewhere in this
 * package.
 */
package br.com.zenmeren.me.entidade.evento;

import java.time.OffsetDateTime;

/**
 * Dados do evento de comprovante de entrega da NF-e.
 */
public class EEventoNfeComprovanteEntrega {

	private OffsetDateTime dhEntrega;
	private String nDoc;
	private String xNome;
	/**
	 * Coordinates are kept as text, so the decimal form the caller supplies is passed on without
	 * rounding or range checks.
	 */
	private String latitude;
	private String longitude;
	private String hashComprovante;
	/**
	 * This timestamp is separate from dhEntrega, so the hash time need not equal the delivery
	 * time.
	 */
	private OffsetDateTime dhHashComprovante;

	public OffsetDateTime getDhEntrega() {
		return dhEntrega;
	}

	public void setDhEntrega(OffsetDateTime dhEntrega) {
		this.dhEntrega = dhEntrega;
	}

	/** Documento de quem recebeu. */
	public String getNDoc() {
		return nDoc;
	}

	public void setNDoc(String nDoc) {
		this.nDoc = nDoc;
	}

	/** Nome de quem recebeu. */
	public String getXNome() {
		return xNome;
	}

	public void setXNome(String xNome) {
		this.xNome = xNome;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/** Hash do comprovante, em Base64. */
	public String getHashComprovante() {
		return hashComprovante;
	}

	public void setHashComprovante(String hashComprovante) {
		this.hashComprovante = hashComprovante;
	}

	public OffsetDateTime getDhHashComprovante() {
		return dhHashComprovante;
	}

	public void setDhHashComprovante(OffsetDateTime dhHashComprovante) {
		this.dhHashComprovante = dhHashComprovante;
	}
}
