package br.com.zenmeren.dfe;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;

/**
 * Resposta da recep&ccedil;&atilde;o s&iacute;ncrona de um DF-e, com o status lido no modelo da chave de acesso; uma
 * rejei&ccedil;&atilde;o &eacute; devolvida como resposta, sem exce&ccedil;&atilde;o.
 */
public class ERetDfe implements RetEnvi {

	private final IXmlRetDfe ret;
	private final IChaveAcesso chaveAcesso;

	public ERetDfe(IXmlRetDfe ret, IChaveAcesso chaveAcesso) {
		this.ret = ret;
		this.chaveAcesso = chaveAcesso;
	}

	@Override
	public Mensagem getCStat() {
		// The code is resolved against the model taken from the access key, not from the response.
		// A null chaveAcesso fails only here, not in the constructor.
		return MensagemBuilder.mensagem(ret.getCStat(), chaveAcesso.getModelo());
	}

	@Override
	public String getXml() {
		return ret.getXml();
	}
}
