/*
 * Names the provider's services, each with a lowercase hyphenated name. fromNome scans values()
 * and compares ignoring case. It throws ServicoNaoReconhecidoException when nothing matches,
 * including for null, since equalsIgnoreCase(null) is false.
 */
package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.dfe.vaccinne.exception.ServicoNaoReconhecidoException;

public enum NTK_VACCINE_SERVICES {
    NFE("nfe"),
    PROC_NFE("proc-nfe"),
    LOTE_NFE("lote-nfe"),
    CONSULA_LOTE_NFE("consulta-lote-nfe");

    private String nome;

    private NTK_VACCINE_SERVICES(String nome) {
        this.nome = nome;
    }

    public static NTK_VACCINE_SERVICES fromNome(String nome) throws ServicoNaoReconhecidoException {
        for (NTK_VACCINE_SERVICES service : values()) {
            // "PROC-NFE" matches PROC_NFE, but "proc_nfe" does not, because the stored names use
            // hyphens rather than underscores.
            if (service.getNome().equalsIgnoreCase(nome)) {
                return service;
            }
        }

        throw new ServicoNaoReconhecidoException("Servico da NTK Vaccine nao reconhecido: " + nome);
    }

    public String getNome() {
        return nome;
    }
}
