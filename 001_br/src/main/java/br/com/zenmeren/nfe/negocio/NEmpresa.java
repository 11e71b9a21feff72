/*
 * Implements DatasourcePKCS over DaoEmpresa: each lookup queries the database and turns the
 * company row into an InfoPKCS with the base, name, certificate type, A1 bytes and protection
 * password. An SQLException is rethrown as CertificadoNaoLocalizadoException with the lookup key
 * in the message.
 */
package br.com.zenmeren.nfe.negocio;

import br.com.zenmeren.commons.util.DatasourcePKCS;
import br.com.zenmeren.commons.util.InfoPKCS;
import br.com.zenmeren.nfe.entidade.EArquivo;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.UCpfCnpj;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

/**
 * Cadastro das empresas e de seus certificados, lido do banco a cada consulta (nada fica em cache).
 */
public class NEmpresa implements DatasourcePKCS {

	/**
	 * Tamanho, em bytes, abaixo do qual um PKCS12 nao cabe com a cadeia de certificacao completa.
	 */
	public static final int TAMANHO_MINIMO_CADEIA_COMPLETA = 3072;

	private static final NEmpresa INSTANCE = new NEmpresa();

	private final DaoEmpresa daoService = new DaoEmpresa();

	public static NEmpresa getInstance() {
		return INSTANCE;
	}

	public DaoEmpresa getDaoService() {
		return daoService;
	}

	@Override
	public Collection<InfoPKCS> listInfoPKCS(TipoCertificado tipo) {
		try {
			List<InfoPKCS> lista = new ArrayList<InfoPKCS>();
			// Each call queries the database; the result is an empty list when no company has this
			// type.
			for (EEmpresa empresa : daoService.listarPorTipoCertificado(tipo)) {
				lista.add(toInfoPKCS(empresa));
			}
			return lista;
		} catch (SQLException e) {
			throw new CertificadoNaoLocalizadoException("Falha ao listar as empresas com certificado " + tipo, e);
		}
	}

	@Override
	public InfoPKCS getInfoPKCSByCnpjBase(UCpfCnpj cnpjBase) {
		EEmpresa exemplo = new EEmpresa();
		// Only the base of the given CPF/CNPJ is used for the lookup, while the messages below
		// print the full unmasked value received.
		exemplo.setCnpjBase(cnpjBase.getCnpjBase());
		try {
			EEmpresa empresa = daoService.consultarObjeto(exemplo);
			if (empresa == null) {
				throw new CertificadoNaoLocalizadoException("Não encontrei a empresa no cadastro: " + cnpjBase.getNoMask());
			}
			return toInfoPKCS(empresa);
		} catch (SQLException e) {
			throw new CertificadoNaoLocalizadoException("Falha ao consultar a empresa " + cnpjBase.getNoMask(), e);
		}
	}

	/**
	 * Nada a fazer: as consultas leem sempre o banco.
	 */
	@Override
	public void refreshCache(InfoPKCS infoPKCS) {
	}

	@Override
	public boolean certificadoPossuiTamanhoMinimoCadeiaCompleta(byte[] a1) {
		// For example, a 3071-byte file fails and a 3072-byte file passes; a null array throws
		// NullPointerException.
		return a1.length >= TAMANHO_MINIMO_CADEIA_COMPLETA;
	}

	private InfoPKCS toInfoPKCS(EEmpresa empresa) {
		EParametrosEmpresa parametros = empresa.getParametros();
		// getParametros is never null for rows from DaoEmpresa, because montar always sets it, but
		// its fields may be null; a missing A1 file becomes a null byte array.
		EArquivo a1 = parametros.getBytesCertificadoA1();
		return new InfoPKCS(empresa.getCnpjBase(), empresa.getNomeExibicao(), parametros.getTipoCertificado(),
				a1 == null ? null : a1.getArquivo(), parametros.getSenhaProtecao());
	}
}
