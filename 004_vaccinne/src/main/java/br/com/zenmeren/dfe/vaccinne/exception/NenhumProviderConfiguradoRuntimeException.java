package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Exception que sera lancada se nenhum provider tiver sido configurado ou se
 * as configuracoes dos providers nao puderem ser carregadas
 */
public class NenhumProviderConfiguradoRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 625465662392857243L;

	public NenhumProviderConfiguradoRuntimeException(String mensagem) {
		super(mensagem);
	}
}
