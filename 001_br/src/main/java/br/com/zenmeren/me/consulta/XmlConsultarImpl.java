/*
 * Queries a document's situation through the facade chosen by MEFacadeFactory for the key's
 * version, UF, environment, series and emission type. When no version is given, it tries every
 * version of the key's model from the highest enum order down and returns the first success. When
 * the response rejects the transmitting certificate, it retries by recursing, limited by a counter
 * held on the instance. Communication and response failures become ConsultarException with a
 * message from the MessageResources bundle, chosen by inspecting the failure text.
 */
package br.com.zenmeren.me.consulta;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.util.UF;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

import org.apache.log4j.Logger;
import org.utils.core.MessageUtil;
import org.utils.core.mensagem.Mensagem;
import org.utils.core.mensagem.TypeMessage;

final public class XmlConsultarImpl implements XmlConsultar {

    private static final Logger LOGGER = Logger.getLogger(XmlConsultarImpl.class);
    /**
     * Always passed as false to MEFacadeFactory, so the regular facade is requested rather than
     * the one that flag selects.
     */
    private static final boolean FORCAR_FACADE_SVC = false;
    /**
     * Starts at 1 and is incremented on each allowed retry; it lives on the instance, so retries
     * are counted across all queries made through the same object.
     */
    private AtomicInteger recursiveCounter = new AtomicInteger(1);
    private final Integer LIMITE_RECURSAO_CERT_REVOGADO = 5;

    /*
     * Private ctor: instances are obtained through getInstance().
     */
    private XmlConsultarImpl() {
    }

    public static XmlConsultar getInstance() {
        // The instance is taken from the FactoryUtil factory keyed by this class, which is why the
        // constructor is private.
        return (XmlConsultar) FactoryUtil.getFactory().get(XmlConsultarImpl.class);
    }

    @Override
    public RetConsSit consultar(IChaveAcesso chave, VERSAO_ME versao, TIPO_AMBIENTE tipoAmbiente, UF ufEmitenteDfe)
            throws ConsultarException {
        if (versao != null) {
            return buscarRetConsit(chave, versao, tipoAmbiente, ufEmitenteDfe);
        } else {
            LOGGER.info(String.format(
                    "Consulta SEFAZ com versao null, ser\u00e1 testado todas as versoes do modelo '%s' a partir do \u00faltimo vigente",
                    chave.getModelo()));
            List<VERSAO_ME> versoes = VERSAO_ME.getVersoes(chave.getModelo());
            // Enums sort by declaration order, so sorting and then reversing tries the
            // last-declared version first.
            Collections.sort(versoes);
            Collections.reverse(versoes);
            for (VERSAO_ME versaoTemp : versoes) {
                try {
                    return buscarRetConsit(chave, versaoTemp, tipoAmbiente, ufEmitenteDfe);
                } catch (Exception ex) {
                    LOGGER.debug(String.format("Falha consulta SEFAZ chave '%s' | versao '%s' | ambiente '%s' | UF '%s'",
                            chave.toString(), versaoTemp, tipoAmbiente, ufEmitenteDfe), ex);
                }
            }
            // Reached only when every version failed, or when the model has no versions; the
            // message is generic and carries no cause.
            throw new ConsultarException(new Mensagem(getMessage("oobj.falha.comunicacao"), TypeMessage.ALERTA), null);
        }
    }

    private RetConsSit buscarRetConsit(IChaveAcesso chave, VERSAO_ME versao, TIPO_AMBIENTE tipoAmbiente, UF ufEmitenteDfe)
            throws ConsultarException {
        try {
            // Rebuilds the key from its string with the requested version, so the same key can be
            // queried under each candidate version.
            ChaveAcesso chaveConsulta = new ChaveAcesso(chave.toString(), versao);
            LOGGER.info(String.format("Consulta SEFAZ chave '%s' | versao '%s' | ambiente '%s' | UF '%s'", chaveConsulta.toString(),
                    versao, tipoAmbiente, ufEmitenteDfe));
            RetConsSit retConsSit = MEFacadeFactory.getFacade(versao, ufEmitenteDfe, tipoAmbiente,
                    Integer.valueOf(chaveConsulta.getSerie()),
                    chaveConsulta.getTipoEmissao(), FORCAR_FACADE_SVC).consultar(chaveConsulta);
            br.com.zenmeren.mensagem.Mensagem cStat = retConsSit.getCStat();
            if (cStat.isRejeicaoDeCertificadoTransmissor()) {
                LOGGER.warn("SEFAZ retornou que o cert usado na consulta esta revogado. Iniciando mecanismo de recursao");
                if (checarLimiteMaximoConsultaComCertificadoRevogado()) {
                    // Recurses with the same parameters, and the recursive call may retry again.
                    // With the counter at 1, retries #1 through #5 raise it to 6, and the sixth
                    // check then fails, so the last rejected response is returned as it is.
                    retConsSit = buscarRetConsit(chaveConsulta, versao, tipoAmbiente, ufEmitenteDfe);
                } else {
                    LOGGER.warn(new StringBuilder("Limite de recursao atingido (").append(LIMITE_RECURSAO_CERT_REVOGADO)
                            .append("x). O DFe permanecera com o status de 'falha ao consultar' pois nao irei mais consulta-lo").toString());
                }
            }
            LOGGER.debug("Consulta SEFAZ concluida");
            return retConsSit;
        } catch (FalhaComunicacaoException e) {
            final String exceptionMessage = e.getMessage();
            // The failure text is matched by substring: a mention of FileNotFoundException maps to
            // the missing-certificate message, "certificado expirado" maps to the expired one, and
            // anything else maps to the generic failure.
            if (exceptionMessage.contains(FileNotFoundException.class.getSimpleName())) {
                throw new ConsultarException(new Mensagem(getMessage("oobj.falha.comunicacao.certificado.transmissor.nao.existe"), TypeMessage.ALERTA), e);
            } else if (exceptionMessage.contains("certificado expirado")) {
                throw new ConsultarException(new Mensagem(getMessage("oobj.falha.comunicacao.certificado.transmissor.expirado"), TypeMessage.ALERTA), e);
            } else {
                throw new ConsultarException(new Mensagem(getMessage("oobj.falha.comunicacao"), TypeMessage.ALERTA), e);
            }
        } catch (RespostaInvalidaException e) {
            throw new ConsultarException(new Mensagem(getMessage("oobj.resposta.invalida"), TypeMessage.ALERTA), e);
        }
    }

    private boolean checarLimiteMaximoConsultaComCertificadoRevogado() {
        // Allows a retry while the counter is at most 5, logs the attempt number and then
        // increments the counter. Once the counter passes 5 it returns false without changing it.
        if (recursiveCounter.get() <= LIMITE_RECURSAO_CERT_REVOGADO) {
            LOGGER.warn(new StringBuilder("Chamada recursiva numero #")
                    .append(recursiveCounter.get())
                    .append(" na esperanca de usar um cert nao revogado..")
                    .append(".").toString());
            recursiveCounter.incrementAndGet();
            return true;
        }
        return false;
    }

    protected String getMessage(final String key) {
        // Looks the key up in the MessageResources bundle with no arguments.
        return MessageUtil.getMessage(key, null, "MessageResources");
    }

}
