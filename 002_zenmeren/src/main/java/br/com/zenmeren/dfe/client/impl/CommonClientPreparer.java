/*
 * Sends a DFe in the common-data pattern: it loads the service's DadosMsg wrapper class by
 * reflection, puts the data element in it as a one-element any-content array, then finds the stub
 * method named by the service and calls it through ClientInvoker.
 */
package br.com.zenmeren.dfe.client.impl;

import br.com.zenmeren.dfe.client.ClientInvoker;
import br.com.zenmeren.dfe.client.IClientPreparerSend;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.client.enumerators.PackageWsDfe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.axis.client.Stub;
import org.apache.axis.encoding.AnyContentType;
import org.apache.axis.message.MessageElement;

/**
 * Serve para criar o client para o padrão <b>DADOS COMUNS</b>
 */
public class CommonClientPreparer implements IClientPreparerSend {

    private final PackageWsDfe packageWsDFe;

    public CommonClientPreparer(PackageWsDfe packageWsDFe) {
        this.packageWsDFe = packageWsDFe;
    }

    @Override
    public Object prepareAndSend(IServicoDFe servico, Stub stubService, MessageElement cabecalho, MessageElement dados) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // Instancia por reflexão a classe DadosMsg do pacote do serviço
        String className = packageWsDFe.getPackageWS()
                + servico.getPacote()
                + "."
                + packageWsDFe.getDadosMsgModelo();
        // The class name joins PackageWsDfe's package, the service package and the model's
        // DadosMsg name; the class must extend AnyContentType, and a missing class throws
        // ClassNotFoundException to the caller.
        AnyContentType dfeDadosMsg = (AnyContentType) (Class.forName(className)).newInstance();

        dfeDadosMsg.set_any(new MessageElement[]{dados});

        Class<? extends Stub> stubServiceClass = stubService.getClass();
        // A non-null header selects the overload taking (MessageElement, wrapper), otherwise the
        // one taking only the wrapper; the wrapper's concrete class is the parameter type, so
        // getMethod throws NoSuchMethodException if the stub declares another.
        if (Objects.nonNull(cabecalho)) {
            Method metodoServico = stubServiceClass.getMethod(servico.getMetodo(), MessageElement.class, dfeDadosMsg.getClass());
            return ClientInvoker.invoke(metodoServico, stubService, cabecalho, dfeDadosMsg);
        }
        Method metodoServico = stubServiceClass.getMethod(servico.getMetodo(), dfeDadosMsg.getClass());
        return ClientInvoker.invoke(metodoServico, stubService, dfeDadosMsg);

    }
}
