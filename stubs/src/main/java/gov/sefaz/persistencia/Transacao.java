/*
 * Stand-in for gov.sefaz.persistencia.Transacao (outside persistence library): one JDBC connection to the database that
 * the system properties jdbc.url, jdbc.user and jdbc.password name (default: the PostgreSQL that .ci/postgres starts on
 * localhost:55432, database, user and password dfe). The connection is opened on first use, in auto-commit.
 */
package gov.sefaz.persistencia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Transacao {

	public static final String PROPRIEDADE_URL = "jdbc.url";
	public static final String PROPRIEDADE_USUARIO = "jdbc.user";
	public static final String PROPRIEDADE_SENHA = "jdbc.password";

	private Connection connection;

	public Connection getConnection() {
		if (connection == null) {
			String url = System.getProperty(PROPRIEDADE_URL, "jdbc:postgresql://localhost:55432/dfe");
			try {
				connection = DriverManager.getConnection(url, System.getProperty(PROPRIEDADE_USUARIO, "dfe"),
						System.getProperty(PROPRIEDADE_SENHA, "dfe"));
			} catch (SQLException e) {
				throw new IllegalStateException("Nao foi possivel conectar em " + url, e);
			}
		}
		return connection;
	}

	public void closeQuietly() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// fechamento silencioso
			}
			connection = null;
		}
	}
}
