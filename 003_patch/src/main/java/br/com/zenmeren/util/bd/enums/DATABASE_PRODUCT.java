package br.com.zenmeren.util.bd.enums;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Bancos de dados suportados, reconhecidos pelo nome do produto informado pelo driver.
 */
public enum DATABASE_PRODUCT {

	POSTGRESQL("postgresql"),
	SQLSERVER("microsoft sql server"),
	ORACLE("oracle"),
	DB2("ibm");

	private final String trechoNomeProduto;

	DATABASE_PRODUCT(String trechoNomeProduto) {
		this.trechoNomeProduto = trechoNomeProduto;
	}

	/**
	 * @throws SQLException quando o banco n&atilde;o &eacute; um dos suportados.
	 */
	public static DATABASE_PRODUCT getDatabase(Connection conn) throws SQLException {
		String nome = conn.getMetaData().getDatabaseProductName();
		if (nome != null) {
			// Values are checked in declaration order and the first fragment found in the
			// lowercased name wins. A null name, or one that matches no fragment, ends in the
			// SQLException.
			for (DATABASE_PRODUCT database : values()) {
				if (nome.toLowerCase().contains(database.trechoNomeProduto)) {
					return database;
				}
			}
		}
		throw new SQLException("Banco de dados nao suportado: " + nome);
	}
}
