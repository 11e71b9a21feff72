/*
 * Client contract with a single-message send and a header-plus-data batch send; each default
 * throws NotImplementedException naming the runtime class, so an implementation overrides only the
 * sends its model and version offer.
 */
package br.com.zenmeren.dfe.client;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang3.NotImplementedException;

public interface IClient {

    default String sendDfe(MessageElement dados) throws ServiceException, RemoteException {
        throw new NotImplementedException("Envio de DFe para o serviço síncrono não disponível neste modelo/versão: " + getClass().getName());
    }

    default String sendLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException {
        throw new NotImplementedException("Envio de DFe para o serviço assíncrono não disponível neste modelo/versão: " + getClass().getName());
    }
}
