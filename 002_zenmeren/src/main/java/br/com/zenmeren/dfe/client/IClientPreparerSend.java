package br.com.zenmeren.dfe.client;

import java.lang.reflect.InvocationTargetException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;

/**
 * Chooses how the stub is called for a service: by reflection, a DadosMsg wrapper or a compressed
 * Base64 string.
 */
public interface IClientPreparerSend {

    /**
     * com base no serviços vamos preparar o request para fazer o envio.
     * <p>
     * usando reflexão nós identificamos qual método precisa ser utilizado para preparar
     * os objetoS e enviar o DFe
     */
    Object prepareAndSend(IServicoDFe servico, Stub stubService, MessageElement cabecalho, MessageElement dados) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

}
