/*
 * Turns a lot XML string into an Axis MessageElement and sends it through an IClient. sendDfe
 * sends it synchronously and sendLote sends it as an asynchronous lot with a header; both go
 * through send. Parse errors become the unchecked FalhaParseXmlRuntimeException. Send errors
 * become FalhaTransmissaoException when the wrapped cause is a network, host or TLS error, and
 * FalhaComunicacaoException otherwise. validarCstat separately maps a status message to lot
 * exceptions.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.dfe.client.IClient;
import br.com.zenmeren.exception.FalhaParseXmlRuntimeException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.xml.DOMUtil;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;

import org.apache.axis.NoEndPointException;
import org.apache.axis.message.MessageElement;
import org.w3c.dom.Document;

public class NComunicacaoDfeSender {

	private NComunicacaoDfeSender() {}
	
    /**
     * Only the given exception's own type is tested, not its cause chain. A null argument yields
     * false, because instanceof is false for null.
     */
    public static boolean isErroRedeSemComunicacao(Throwable causa) {
    	boolean erroRedeSemComunicacao = 
				       causa instanceof SocketException						// erro de porta
					|| causa instanceof ProtocolException					// erro de protocolo de rede
					|| causa instanceof UnknownServiceException;			// erro de serviço de rede
    	
    	boolean erroSemAcessoServidor = causa instanceof UnknownHostException	// não achou servidor
				    		     		|| causa instanceof MalformedURLException	// url mal formada
				    		     		|| causa instanceof NoEndPointException;	// servidor sem endpoint
    	
    	boolean erroSemAutenticidadeServidor =   causa instanceof URISyntaxException
				    					  	 || causa instanceof SSLException;		// erro de certificado, chave privada, TLS, etc
    	
    	if (erroRedeSemComunicacao || erroSemAcessoServidor 
    			|| erroSemAutenticidadeServidor) {
    		return true;
    	}
    	
    	return false;
    }
    
	/**
	 * Returns quietly when the status is lot received or duplicity rejection. Any other status
	 * throws: ErroNaoCatalogadoException for the not-catalogued rejection, otherwise
	 * LoteRejeitadoException carrying the reason, date and status.
	 */
	public static void validarCstat(Mensagem cStat, String xMotivo, Date dataProcessamento) throws ErroNaoCatalogadoException, LoteRejeitadoException {
		if (!(cStat.isLoteRecebido() || cStat.isRejeicaoDuplicidade())) {
			if (cStat.isRejeicaoErroNaoCatalogado()) {
				throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: " + xMotivo);
			} else {
				throw new LoteRejeitadoException(xMotivo, dataProcessamento, cStat);
			}
		}
	}
	
	
	public static String sendDfe(IClient client, String docStr) throws FalhaTransmissaoException, FalhaComunicacaoException {
		return send(client, null, docStr, false);
	}
	
	public static String sendLote(IClient client, MessageElement cabecalho, String docStr)
			throws FalhaTransmissaoException, FalhaComunicacaoException {
		return send(client, cabecalho, docStr, true);
	}
	
	private static String send(IClient client, MessageElement cabecalho, String docStr, boolean servicoAssincrono)
			throws FalhaTransmissaoException, FalhaComunicacaoException {

		Document docGerado;
		try {
			docGerado = DOMUtil.parse(docStr);
		} catch (Exception e) {
			throw new FalhaParseXmlRuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		// The root is wrapped directly, so its own prefix is cleared here and the prefixes of
		// nested Signature elements are cleared by the walk below.
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		setPrefixAssinatura(dados);

		try {
			return servicoAssincrono
					? client.sendLote(cabecalho, dados)
					: client.sendDfe(dados);
		} catch (Exception e) {
			// The client exception's cause is tested, not the exception itself. For example, an
			// UnknownHostException wrapped by the client gives FalhaTransmissaoException with the
			// cause's message. The same exception thrown unwrapped has no cause and gives
			// FalhaComunicacaoException.
			if (isErroRedeSemComunicacao(e.getCause())) {
				throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
			} else {
				throw new FalhaComunicacaoException(e.getMessage(), e);
			}
		}
	}

	private static void setPrefixAssinatura(MessageElement dados) {
		// Depth-first walk that stops descending at each Signature element, so that element's own
		// children keep their prefixes. Children that are not MessageElement, such as text nodes,
		// are skipped.
		for (Iterator iterator = dados.getChildElements(); iterator.hasNext();) {
			Object next = iterator.next();
			if (next instanceof MessageElement) {
				if (((MessageElement)next).getLocalName().equals("Signature")) {
					((MessageElement)next).setPrefix("");
				} else {
					setPrefixAssinatura((MessageElement)next);
				}
			}
		}
	}
}
