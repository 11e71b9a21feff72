/*
 * Static helpers that call a stub method reflectively with a string, a message body, or a header
 * followed by a body. Exceptions thrown by the called method surface as
 * `InvocationTargetException`, the form `AbstractDfeClient` inspects for retries.
 */
package br.com.zenmeren.dfe.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.axis.client.Stub;
import org.apache.axis.encoding.AnyContentType;
import org.apache.axis.message.MessageElement;

public class ClientInvoker {
    
	private ClientInvoker() {}
	
	public static Object invoke(final Method metodoServico, final Stub stubService, final String dados)
			throws InvocationTargetException, IllegalAccessException {
		return metodoServico.invoke(stubService, dados);
	}

	public static Object invoke(final Method metodoServico, final Stub stubService,
			final AnyContentType dfeDadosMsg) throws InvocationTargetException, IllegalAccessException {
		return metodoServico.invoke(stubService, dfeDadosMsg);
	}

	public static Object invoke(final Method metodoServico, final Stub stubService,
			final MessageElement cabecalho, final AnyContentType dfeDadosMsg)
					throws InvocationTargetException, IllegalAccessException {
        // Arguments are passed as header then body, so the target method's parameters must be in
        // that order.
        return metodoServico.invoke(stubService, cabecalho, dfeDadosMsg);
	}

}
