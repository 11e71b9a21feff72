/*
 * Supplies the NF-e element names and XML namespace that the AssinaturaME hooks ask for, so the
 * inherited signing code is set up for NF-e documents. Each constructor only passes its arguments
 * to the matching superclass constructor.
 */
package br.com.zenmeren.nfe.util;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.util.DadosCertCliente;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Document;

public class AssinaturaNFE extends AssinaturaME {
    public AssinaturaNFE() {
    }

    public AssinaturaNFE(DadosCertCliente dc) throws GeneralSecurityException, IOException {
        super( dc );
    }

    public AssinaturaNFE(Document doc, DadosCertCliente dc) throws GeneralSecurityException, IOException {
        super( doc, dc );
    }

    public AssinaturaNFE(Document doc, String pathCaCerts, String keyStoreType, String alias, String password) throws GeneralSecurityException, IOException {
        super( doc, pathCaCerts, keyStoreType, alias, password );
    }

    public AssinaturaNFE(Document doc) {
        super( doc );
    }

    public AssinaturaNFE(String keyStorePath, String keyStoreType, String keyStoreAlias, String keyStorePass) throws GeneralSecurityException, IOException {
        super( keyStorePath, keyStoreType, keyStoreAlias, keyStorePass );
    }

    /**
     * Each getter returns a fixed literal. Changing one changes which element name or namespace
     * the superclass is given, for every instance.
     */
    @Override
    public String getSubTagCancelamento() {
        return "infCanc";
    }

    @Override
    public String getSubTagMe() {
        return "infNFe";
    }

    @Override
    public String getTagCancelamento() {
        return "cancNFe";
    }

    @Override
    public String getTagMe() {
        return "NFe";
    }

    @Override
    public String getNamespace() {
        return "http://www.portalfiscal.inf.br/nfe";
    }
}
