/*
 * Deprecated alias of MDFE1_00AmbienteConfig under the older package; both constructors pass their
 * arguments straight to the superclass, so the old type name stays usable.
 */
package br.com.zenmeren.mdfe.client.ambiente;

import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteConfig;

import org.dom4j.Element;

@Deprecated
public class MDFeAmbienteConfig extends MDFE1_00AmbienteConfig {
    public MDFeAmbienteConfig(Element element, String sigla, String svc) {
        super(element, sigla, svc);
    }

    public MDFeAmbienteConfig(Element element, String sigla, String svc, boolean virtual) {
        super(element, sigla, svc, virtual);
    }
}
