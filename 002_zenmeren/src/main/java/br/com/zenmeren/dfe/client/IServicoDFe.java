package br.com.zenmeren.dfe.client;

/**
 * Describes a service as names that are resolved by reflection, so each value must match a
 * generated class or method name exactly.
 */
public interface IServicoDFe {

    /**
     * Retorna o nome/sigla do serviço que o DFe está enviando
     */
    String getName();

    /**
     * Retorna o nome da tag XML referente ao serviço do DFe
     */
    String getTagName();

    /**
     * O pacote refere-se ao namespace referente ao package do webservice
     */
    String getPacote();

    /**
     * O localizador do produto do serviço, representa o locator para chamada do Stub do serviço:
     * Ex:. Nfe --> NfeStatusServico2Locator
     */
    String getLocator();

    /**
     * O método do locator indica qual método do locator será usado para pesquisar e retornar o stub do serviço
     */
    String getLocatorMethod();

    /**
     * Informar o nome do método do serviço que realizará o processamento
     * Exemplo: consultaStatusServico
     * Só não pode ter espaços
     */
    String getMetodo();

    /**
     * Informa qual o namespace do serviço
     */
    String getNamespaceURI();

    /**
     * Indica se o DFE é de uma consulta referente a sua disponibilidade de serviços (online/offline) por parte dos SEFAZ.
     */
    Boolean isConsultaDFe();

}
