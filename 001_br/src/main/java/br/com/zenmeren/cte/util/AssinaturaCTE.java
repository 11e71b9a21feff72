/*
 * Adapts the inherited XML signer to CT-e documents. The overridden getters give the parent the
 * outer and inner tag names for a normal CT-e and for a cancellation request, plus the CT-e
 * namespace. Each constructor except the empty one passes its arguments unchanged to the matching
 * parent constructor.
 */
package br.com.zenmeren.cte.util;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.util.DadosCertCliente;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Document;

public class AssinaturaCTE extends AssinaturaME {

    public AssinaturaCTE() {
    }

    public AssinaturaCTE(DadosCertCliente dc)
            throws GeneralSecurityException, IOException {
        super(dc);
    }

    public AssinaturaCTE(Document doc, DadosCertCliente dc)
            throws GeneralSecurityException, IOException {
        super(doc, dc);
    }

    public AssinaturaCTE(Document doc, String keystorePath,
            String keystoreType, String keyAlias, String keystorePass)
            throws GeneralSecurityException, IOException {
        super(doc, keystorePath, keystoreType, keyAlias, keystorePass);
    }

    public AssinaturaCTE(Document doc) {
        super(doc);
    }

    public AssinaturaCTE(String keystorePath, String keystoreType,
            String keyAlias, String keystorePass)
            throws GeneralSecurityException, IOException {
        super(keystorePath, keystoreType, keyAlias, keystorePass);
    }

    /**
     * Inner element of a cancellation request, the counterpart of getSubTagMe for the outer
     * "cancCTe" tag.
     */
    @Override
    public String getSubTagCancelamento() {
        return "infCanc";
    }

    /**
     * The lowercase "te" is returned exactly as written, and callers depend on that casing.
     */
    @Override
    public String getSubTagMe() {
        return "infCte";
    }

    @Override
    public String getTagCancelamento() {
        return "cancCTe";
    }

    @Override
    public String getTagMe() {
        return "CTe";
    }

    /**
     * URL que define o namespace do CT-e
     */
    @Override
    public String getNamespace() {
        return "http://www.portalfiscal.inf.br/cte";
    }

}
