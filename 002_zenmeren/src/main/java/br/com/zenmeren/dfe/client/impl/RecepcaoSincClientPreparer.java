package br.com.zenmeren.dfe.client.impl;

import br.com.zenmeren.dfe.client.ClientInvoker;
import br.com.zenmeren.dfe.client.IClientPreparerSend;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.client.exception.EnvioDfeClientException;
import br.com.zenmeren.util.ArquivoCompress;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.commons.codec.binary.Base64;

/**
 * Cria o client para o padrão de <b>DADOS COMPRIMIDOS</b>
 * <p>
 * A mensagem é compactada com Gzip e enviada em Base64.
 */
public class RecepcaoSincClientPreparer implements IClientPreparerSend {
    /**
     * The header is ignored; the service method takes one String parameter.
     */
    @Override
    public Object prepareAndSend(IServicoDFe servico, Stub stubService, MessageElement cabecalho, MessageElement dados) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method metodoServico = stubService.getClass().getMethod(servico.getMetodo(), String.class);

        byte[] withGzip;
        try {
            // The bytes are encoded as UTF-8, so the compressed payload does not depend
            // on the JVM encoding.
            withGzip = ArquivoCompress.withGzip(dados.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The checked IOException is wrapped so it fits the declared throws list.
            throw new EnvioDfeClientException("Não foi possível realizar o Gzip na mensagem de envio.", e);
        }

        // The gzip bytes are sent as Base64 text because the service parameter is a String.
        return ClientInvoker.invoke(metodoServico, stubService, Base64.encodeBase64String(withGzip));
    }
}
