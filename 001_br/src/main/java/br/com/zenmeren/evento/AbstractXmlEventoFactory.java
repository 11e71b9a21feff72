/*
 * Defines the common base for builders of DFe event XML. Subclasses build the event as an
 * XmlObject, build its type-specific detail, and produce a signed DOM Document. This base supplies
 * in-place signing and event id composition, and stores the default version given at construction.
 */
package br.com.zenmeren.evento;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.exception.FalhaAssinaturaXmlRuntimeException;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.Numero;

import java.text.MessageFormat;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class AbstractXmlEventoFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractXmlEventoFactory.class);

	private final String versaoDefault;

	public AbstractXmlEventoFactory(final String pVersaoDefault) {
		versaoDefault = pVersaoDefault;
	}
	
	/**
	 * Signs pDocGerado in place only when a signer is given, so a null signer leaves the document
	 * unsigned. Any signer failure is logged and rethrown unchecked as
	 * FalhaAssinaturaXmlRuntimeException.
	 */
	protected void assinar(final AssinaturaME pAssinador, final Document pDocGerado, String pNomeTag, String pIdTag){
		if (pAssinador != null) {
			pAssinador.setDocument(pDocGerado);

			try {
				pAssinador.setDocument(pDocGerado);
				pAssinador.assinar(pNomeTag, pIdTag);
			} catch (Exception e) {
				LOGGER.error("Erro inesperado: " + e.getMessage(), e);
				throw new FalhaAssinaturaXmlRuntimeException("Erro inesperado:" + e.getMessage(), e);
			}
		}
	}

	public abstract Document montarXmlEventoAssinado(final EEventoDFe pConfiguracaoEventoDFe, final String pCnpj, final AssinaturaME pAssinador);

	public abstract XmlObject montarXmlEvento(final EEventoDFe pConfiguracaoEventoDFe, final String pCnpjDestinatario, final String pProtocoloAutorizacao) throws XmlException;

	public abstract XmlObject montarXmlDetalhamentoTipoEvento(final EEventoDFe pConfiguracaoEventoDFe);
	
	public String getVersaoDefault() {
		return versaoDefault;
	}
	
	public String getIdEvento(final EEventoDFe pDfe) {
		// Builds "ID" followed by the event type id, the access key, and the sequence number
		// formatted with the "00" pattern; the "#" number pattern keeps a large type id such as
		// 110111 free of grouping separators.
		return MessageFormat.format("ID{0,number,#}{1}{2}", pDfe.getTipoEvento().getTipoId(), pDfe.getChaveAcessoString(), (Numero.formatar(pDfe.getNumSeqEvento().intValue(), "00")));
	}

}
