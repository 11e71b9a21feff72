/*
 * Keeps four values per service tag name, read from one environment XML element: the endpoint URL,
 * header version, SSL protocol and stub version. The constructor fills the four maps from the
 * subclass's `getServicos` list. Later, `merge` copies all four values from another config for
 * each service whose URL is blank. Getters return null for services that had no child element and
 * were not merged.
 */
package br.com.zenmeren.dfe.client;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public abstract class AbstractAmbienteConfig implements IAmbienteConfig {

    private static final String ATRIBUTO_VERSAO = "versao";
    private static final String ATRIBUTO_VERSAO_STUB = "versaoStub";
	private static final String ATRIBUTO_SSL_PROTOCOL = "ssl-protocol";
    private static final String DEFAULT_SSL_PROTOCOL = "SSL";

    /**
     * The capacity comes from the CT-e service list and is only an initial size; the maps grow if
     * a subclass declares more services.
     */
    private final Map<String, String> urlServicos = new HashMap<>(CTeAmbienteConfig.SERVICOS.values().length);
    private final Map<String, String> versoesCabecalho = new HashMap<>(CTeAmbienteConfig.SERVICOS.values().length);
    private final Map<String, String> sslProtocols = new HashMap<>(CTeAmbienteConfig.SERVICOS.values().length);
    private final Map<String, String> versoesStubConsCad = new HashMap<>(CTeAmbienteConfig.SERVICOS.values().length);

    private boolean sefazVirtual;

	private final String sigla;
    private final String svc;
    private final String defaultSSLProtocol;

    public AbstractAmbienteConfig(final Element element, final String sigla, final String svc, final boolean virtual,
                                  final String versaoCabec) {

        this.sigla = sigla;
		this.svc = svc;
        // Environment-wide `ssl-protocol` attribute, default "SSL", used as the fallback for each
        // service.
        this.defaultSSLProtocol = element.attributeValue(ATRIBUTO_SSL_PROTOCOL, DEFAULT_SSL_PROTOCOL);
        this.sefazVirtual = virtual;
        // Inicializar os parametros
        for (final IServicoDFe s : getServicos()) {
            final Element childElement = element.element(s.getTagName());
            if (childElement != null) {
                final String url = childElement.getTextTrim();
                // A blank or missing `versao` takes `versaoCabec`. For example, a child with no
                // `versao` in a CT-e 4.00 config gets the `CTE_4_00` version.
                String versao = childElement.attributeValue(ATRIBUTO_VERSAO);
                // May be null and is stored without any fallback.
                final String versaoStubConsCad = childElement.attributeValue(ATRIBUTO_VERSAO_STUB);
                final String sslProtocol = childElement.attributeValue(ATRIBUTO_SSL_PROTOCOL,
                        defaultSSLProtocol);

                sslProtocols.put(s.getTagName(), sslProtocol);
                urlServicos.put(s.getTagName(), url);
                versoesStubConsCad.put(s.getTagName(), versaoStubConsCad);
                if (StringUtils.isBlank(versao)) {
                    versao = versaoCabec;
                }
                versoesCabecalho.put(s.getTagName(), versao);
            }
        }
    }

    public abstract IServicoDFe[] getServicos();

    @Override
    public String getSigla() {
        return sigla;
    }

	@Override
	public String getURL(final IServicoDFe servico) {
        return urlServicos.get(servico.getTagName());
    }

    @Override
    public boolean isSefazVirtual() {
        return sefazVirtual;
    }

    @Override
    public String getVersaoCabecalho(final IServicoDFe servico) {
        return versoesCabecalho.get(servico.getTagName());
    }

    @Override
    public String getSSLProtocol(final IServicoDFe servico) {
        return sslProtocols.get(servico.getTagName());
    }
    
    @Override
	public String getVersaoStubConsCad(final IServicoDFe servico) {
		return versoesStubConsCad.get(servico.getTagName());
	}

    @Override
    public String getSvc() {
		return svc;
	}

	/**
     * Completa os serviços sem URL deste ambiente com os dados do ambiente
     * informado.
     *
     * @param ambEspecificos ambiente que irá tentar atualizar este
     */
    public void merge(final AbstractAmbienteConfig ambEspecificos) {
        for (final IServicoDFe servico : getServicos()) {
            // A blank URL replaces all four values together. For example, a child with empty text
            // but `versao` set loses that version to the other config's value.
            if (StringUtils.isBlank(urlServicos.get(servico.getTagName()))) {
                // Values taken from the other config can themselves be null when that config also
                // lacks the service.
                urlServicos.put(servico.getTagName(), ambEspecificos.getURL(servico));
                versoesCabecalho.put(servico.getTagName(), ambEspecificos.getVersaoCabecalho(servico));
                sslProtocols.put(servico.getTagName(), ambEspecificos.getSSLProtocol(servico));
                versoesStubConsCad.put(servico.getTagName(), ambEspecificos.getVersaoStubConsCad(servico));
            }
        }
    }
}
