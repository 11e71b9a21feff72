/*
 * Reads companies with their certificate parameters through one shared SELECT, narrowed by a WHERE
 * clause for each lookup: by CNPJ base or by certificate type. Each lookup opens a Transacao, runs
 * a one-parameter prepared statement, maps every row with montar and closes the transaction in
 * every case.
 */
package br.com.zenmeren.nfe.negocio;

import br.com.zenmeren.nfe.entidade.EArquivo;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.UCpfCnpj;

import gov.sefaz.persistencia.Transacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Le as empresas e seus parametros de certificado das tabelas de empresa.sql, por JDBC, na conexao da
 * {@link Transacao}.
 */
public class DaoEmpresa {

	/**
	 * The LEFT JOINs keep a company with no parametros_empresa row or no A1 file in the result,
	 * with nulls in those columns; montar reads the column labels listed here.
	 */
	private static final String SELECT = "SELECT e.cnpj_base, e.nome_exibicao, p.tipo_certificado, p.validade_certificado, a.arquivo,"
			+ " p.senha_protecao, p.slot, p.pin, p.hsm_fornecedor, p.hsm_host, p.hsm_porta, p.hsm_usuario, p.hsm_senha, p.hsm_keystore,"
			+ " p.hsm_objeto_private_key, p.hsm_objeto_certificate FROM empresa e"
			+ " LEFT JOIN parametros_empresa p ON p.cnpj_base = e.cnpj_base LEFT JOIN arquivo a ON a.id = p.arquivo_certificado_a1";

	/**
	 * @param exemplo empresa com a base do CNPJ preenchida
	 * @return a empresa com seus parametros, ou null se nao esta cadastrada
	 */
	public EEmpresa consultarObjeto(EEmpresa exemplo) throws SQLException {
		// When several rows match, only the first is returned; there is no ORDER BY, so the
		// database decides which row comes first.
		List<EEmpresa> empresas = consultar(SELECT + " WHERE e.cnpj_base = ?", exemplo.getCnpjBaseString());
		return empresas.isEmpty() ? null : empresas.get(0);
	}

	public List<EEmpresa> listarPorTipoCertificado(TipoCertificado tipo) throws SQLException {
		// Filters on the parameters table, so companies without a parametros_empresa row never
		// match; the enum name must equal the stored text.
		return consultar(SELECT + " WHERE p.tipo_certificado = ?", tipo.name());
	}

	private List<EEmpresa> consultar(String sql, String parametro) throws SQLException {
		Transacao transacao = new Transacao();
		try (PreparedStatement ps = transacao.getConnection().prepareStatement(sql)) {
			ps.setString(1, parametro);
			List<EEmpresa> empresas = new ArrayList<EEmpresa>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					empresas.add(montar(rs));
				}
			}
			return empresas;
		} finally {
			// Runs on success and on failure alike, so the connection is released even when the
			// query or the mapping throws.
			transacao.closeQuietly();
		}
	}

	private EEmpresa montar(ResultSet rs) throws SQLException {
		EEmpresa empresa = new EEmpresa();
		empresa.setCnpjBase(new UCpfCnpj(rs.getString("cnpj_base")));
		empresa.setNomeExibicao(rs.getString("nome_exibicao"));
		EParametrosEmpresa parametros = new EParametrosEmpresa();
		String tipo = rs.getString("tipo_certificado");
		// Unknown type text makes valueOf throw IllegalArgumentException, which is not an
		// SQLException and so passes through the callers' catch blocks.
		parametros.setTipoCertificado(tipo == null ? null : TipoCertificado.valueOf(tipo));
		parametros.setValidadeCertificado(rs.getTimestamp("validade_certificado"));
		byte[] a1 = rs.getBytes("arquivo");
		if (a1 != null) {
			EArquivo arquivo = new EArquivo();
			arquivo.setArquivo(a1);
			parametros.setBytesCertificadoA1(arquivo);
		}
		parametros.setSenhaProtecao(rs.getString("senha_protecao"));
		// getObject keeps SQL NULL as null; the cast expects the driver to return Integer for this
		// column.
		parametros.setSlot((Integer) rs.getObject("slot"));
		parametros.setPin(rs.getString("pin"));
		parametros.setHsmFornecedor(rs.getString("hsm_fornecedor"));
		parametros.setHsmHost(rs.getString("hsm_host"));
		parametros.setHsmPorta((Integer) rs.getObject("hsm_porta"));
		parametros.setHsmUsuario(rs.getString("hsm_usuario"));
		parametros.setHsmSenha(rs.getString("hsm_senha"));
		parametros.setHsmKeystore(rs.getString("hsm_keystore"));
		parametros.setHsmObjetoPrivateKey(rs.getString("hsm_objeto_private_key"));
		parametros.setHsmObjetoCertificate(rs.getString("hsm_objeto_certificate"));
		empresa.setParametros(parametros);
		return empresa;
	}
}
