/*
 * Schema-migration helpers that run DDL and probe queries against whatever database a JDBC
 * connection reports. The dialect (PostgreSQL, SQL Server, Oracle or DB2) is picked by matching
 * text in the product name from the connection metadata. Column, index, constraint and sequence
 * operations build one SQL string, run it once, and on SQLException only log a warning, so a patch
 * that meets an object that already exists keeps going. Methods with no Connection parameter open
 * their own Transacao from the factory and close it in finally; methods that take a Connection use
 * it and leave it open for the caller. Per-dialect SQL text arrives in maps keyed by
 * DATABASE_PRODUCT or by the deprecated BANCOS_PATCH, which from() converts. Patch version numbers
 * are read from MEConfig integer properties.
 */
package br.com.zenmeren.dfe.patch;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.bd.enums.DATABASE_PRODUCT;

import gov.sefaz.persistencia.Transacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PatchUtil {
	private static final Logger LOG = Logger.getLogger( PatchUtil.class );
	/**
	 * Matches "where" in any letter case, with a CR, LF, tab or space on each side, captured as
	 * group 1 so replaceFirst can put it back. The raw string is also used directly in
	 * inserirLimiteRegistrosSql, so this text and WHERE_PATTERN must stay in step.
	 */
	private static final String WHERE_REGEX = "(?i)([\\r\\n\\t ]where[\\r\\n\\t ])";
	/**
	 * Compiled once and used only for the find() test that picks the Oracle WHERE branch.
	 */
	private static final Pattern WHERE_PATTERN = Pattern.compile( WHERE_REGEX );

	/**
	 * Ends with a space so a table name can be appended straight after it.
	 */
	public final static String ALTER_TABLE = "ALTER TABLE ";
	public static final String COLUNA_NAO_FOI_CRIADA_POSSIVELMENTE_PORQUE_JA_EXISTIA = "Coluna nao foi criada (possivelmente porque ja existia): ";

	/**
	 * Returns the product name the driver reports. Each isX check below calls this twice, so each
	 * check costs two metadata lookups.
	 */
	public static String getBanco( Connection conn ) throws  SQLException {
		return conn.getMetaData().getDatabaseProductName();
	}

	public static boolean isPostgres( Connection conn ) throws SQLException {
		// The name is lowercased and searched for a substring, so any letter case and any extra
		// text around it still match. A null product name gives false instead of throwing.
		if ( getBanco( conn ) != null && getBanco( conn ).toLowerCase().contains( "postgresql" ) ) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSqlServer( Connection conn ) throws SQLException {
		// True whenever "microsoft sql server" appears anywhere in the lowercased product name.
		if ( getBanco( conn ) != null && getBanco( conn ).toLowerCase().contains( "microsoft sql server" ) ) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isOracle( Connection conn ) throws SQLException {
		// True for any product name that contains "oracle".
		if ( getBanco( conn ) != null && getBanco( conn ).toLowerCase().contains( "oracle" ) ) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDb2( Connection conn ) throws SQLException {
		// DB2 is recognised only by the substring "ibm", so any product name containing "ibm"
		// counts as DB2 here.
		if ( getBanco( conn ) != null && getBanco( conn ).toLowerCase().contains( "ibm" ) ) {
			return true;
		} else {
			return false;
		}
	}

	//region Métodos de criar coluna para tabela

	public static void garantirColuna( String tabela, String defColunaPostgres ){
		// Uses one definition for both dialects. For example, "obs varchar(10)" becomes "ADD
		// COLUMN obs varchar(10)" on PostgreSQL and "ADD obs varchar(10)" on SQL Server.
		garantirColuna( tabela, defColunaPostgres, defColunaPostgres );
	}

	@Deprecated
	public static void garantirColuna( Connection conn, String tabela, String defColunaPostgres ){
		// The connection argument is ignored; the work runs on a new transaction opened by the
		// two-argument overload.
		garantirColuna( tabela, defColunaPostgres );
	}

	@Deprecated
	public static void garantirColuna( Connection conn, String tabela, String defColunaPostgres, String defColunaSqlServer ) {
		// The connection argument is ignored; this delegates to the overload that opens its own
		// transaction.
		garantirColuna( tabela, defColunaPostgres, defColunaSqlServer );
	}

	/**
	 * PostgreSQL gets "ALTER TABLE t ADD COLUMN def" and SQL Server gets "ALTER TABLE t ADD def".
	 * For example, tabela "nota" with "obs varchar(10)" on PostgreSQL gives "ALTER TABLE nota ADD
	 * COLUMN obs varchar(10)".
	 */
	public static void garantirColuna( String tabela, String defColunaPostgres, String defColunaSqlServer ) {
		// The transaction comes from the factory, not from the caller, and the finally block
		// releases it whatever the outcome.
		Transacao transacao = FactoryUtil.getFactory().create( Transacao.class );
		Connection conn = transacao.getConnection();
		PreparedStatement ps = null;
		try {
			if ( isPostgres( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( " ADD COLUMN " ).append( defColunaPostgres ).toString() );
			} else if ( isSqlServer( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( " ADD " ).append( defColunaSqlServer ).toString() );
			} else {
				// Oracle and DB2 are not handled by this overload. NotImplementedException is
				// unchecked, so the catch below does not stop it; finally still runs, then it
				// reaches the caller.
				throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
			}
			ps.executeUpdate();
			// Reached only when executeUpdate returned normally. The message shows the PostgreSQL
			// definition text on every dialect.
			LOG.info( String.format( "Coluna '%s' criada na tabela %s", defColunaPostgres, tabela ) );
		} catch ( SQLException e ) {
			// A failed ALTER, for example because the column already exists, is only logged; the
			// caller gets no exception and no result.
			LOG.trace( e );
			LOG.warn( "Coluna nao foi criada (possivelmente porque ja existia): " + e.getMessage() );
		} finally {
			// The statement is closed before the transaction that owns its connection.
			DbUtils.closeQuietly( ps );
			transacao.closeQuietly();
		}
	}

	@Deprecated
	public static void garantirColuna( Connection conn, String tabela, Map<BANCOS_PATCH, String> definicoes ){
		// Converts the legacy keys with from() and delegates to garantirColunaNova; the connection
		// argument is not used.
		garantirColunaNova( tabela, from( definicoes ) );
	}

	@Deprecated
	public static void garantirColuna( String tabela, Map<BANCOS_PATCH, String> definicoes ){
		// Converts the legacy keys with from(); the DDL then runs on a transaction opened by
		// garantirColunaNova.
		garantirColunaNova( tabela, from( definicoes ) );
	}

	/**
	 * Same flow as garantirColuna, but the text for each dialect comes from the map, and Oracle is
	 * supported as "ALTER TABLE t ADD (def)". If the map has no entry for the detected dialect,
	 * StringBuilder appends the text "null", so the statement fails and is only logged.
	 */
	public static void garantirColunaNova( String tabela, Map<DATABASE_PRODUCT, String> definicoes ){
		Transacao transacao = FactoryUtil.getFactory().create( Transacao.class );
		Connection conn = transacao.getConnection();
		PreparedStatement ps = null;
		try {
			if ( isPostgres( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( " ADD COLUMN " ).append( definicoes.get( DATABASE_PRODUCT.POSTGRESQL ) ).toString() );
			} else if ( isSqlServer( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( " ADD " ).append( definicoes.get( DATABASE_PRODUCT.SQLSERVER ) ).toString() );
			} else if ( isOracle( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( " ADD (" ).append( definicoes.get( DATABASE_PRODUCT.ORACLE ) ).append( ")" ).toString() );
			} else {
				throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
			}
			ps.executeUpdate();
		} catch ( SQLException e ) {
			LOG.trace( e );
			// On failure, this rolls back the transaction's connection and discards any
			// uncommitted work on it. A failure of the rollback itself is only traced.
			try {
				DbUtils.rollback( conn );
			} catch ( SQLException e1 ) {
				LOG.trace( e1 );
			}
			LOG.warn( "Coluna nao foi criada (possivelmente porque ja existia): " + e.getMessage() );
		} finally {
			DbUtils.closeQuietly( ps );
			transacao.closeQuietly();
		}
	}

	//endregion

	//region Métodos para alterar definição para tabela

	@Deprecated
	public static void alterarColuna( Connection conn, String tabela, Map<BANCOS_PATCH, String> definicoes ) {
		// Legacy form of redefinirColuna; it runs the ALTER on the caller's connection after
		// converting the keys with from().
		redefinirColuna( conn, tabela, from( definicoes ) );
	}

	/**
	 * Builds the nullable fragments for the ALTER path. PostgreSQL becomes "ALTER TABLE t ALTER
	 * COLUMN c DROP NOT NULL", SQL Server "ALTER TABLE t ALTER COLUMN c NULL", and Oracle "ALTER
	 * TABLE t MODIFY (  c NULL)", with two spaces because the fragment starts with one.
	 */
	public static void permitirValoresNull( final String tabela, final String coluna, final Connection conn ) {
		Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( DATABASE_PRODUCT.POSTGRESQL, String.format( "%s DROP NOT NULL", coluna ) );
		definicoes.put( DATABASE_PRODUCT.SQLSERVER, String.format( "%s NULL", coluna ) );
		definicoes.put( DATABASE_PRODUCT.ORACLE, String.format( " %s NULL", coluna ) );
		PatchUtil.redefinirColuna( conn, tabela, definicoes );
	}

	/**
	 * Changes the column to a variable-length string of the given size. With size 60 on PostgreSQL
	 * this gives "ALTER TABLE t ALTER COLUMN c TYPE character varying(60)". The existence check
	 * runs on its own transaction, but the ALTER runs on conn. A missing column is skipped
	 * silently.
	 */
	public static void redefinirColunaString( String tabela, String coluna, Integer size, Connection conn ) {
		Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( DATABASE_PRODUCT.POSTGRESQL, String.format( "%s TYPE character varying(%d)", coluna, size ) );
		definicoes.put( DATABASE_PRODUCT.SQLSERVER, String.format( "%s varchar(%d)", coluna, size ) );
		definicoes.put( DATABASE_PRODUCT.ORACLE, String.format( "%s varchar2(%d)", coluna, size ) );
		if ( temColuna( tabela, coluna ) ) {
			redefinirColuna( conn, tabela, definicoes );
		}
	}

	/**
	 * ALTER mode of modificarColuna: ALTER COLUMN on PostgreSQL and SQL Server, MODIFY on Oracle,
	 * all on the caller's connection.
	 */
	public static void redefinirColuna( Connection conn, String tabela, Map<DATABASE_PRODUCT, String> definicoes ) {
		modificarColuna( true, conn, tabela, definicoes );
	}

	/**
	 * DROP mode. The map values are the column names per legacy key, converted with from().
	 */
	public static void droparColuna( Connection conn, String tabela, Map<BANCOS_PATCH, String> definicoes ) {
		modificarColuna( false, conn, tabela, from( definicoes ) );
	}

	/**
	 * Puts the column under the detected dialect key only, since modificarColuna reads just that
	 * key. For example, column "obs" on PostgreSQL gives "ALTER TABLE t DROP COLUMN obs", and on
	 * Oracle "ALTER TABLE t DROP ( obs)".
	 */
	public static void droparColuna( Connection conn, String tabela, String coluna ) throws SQLException {
		Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( determinarDatabase( conn ), coluna );
		modificarColuna( false, conn, tabela, definicoes );
	}

	/**
	 * somenteAlterar chooses the verb: true gives ALTER (MODIFY on Oracle), false gives DROP on
	 * every dialect. PostgreSQL and SQL Server share "ALTER TABLE t <verb> COLUMN def", and Oracle
	 * wraps the fragment as "ALTER TABLE t <verb> ( def)". The caller's connection is neither
	 * closed nor rolled back here.
	 */
	private static void modificarColuna( boolean somenteAlterar, Connection conn, String tabela, Map<DATABASE_PRODUCT, String> definicoes ) {
		String acaoModificadoraPostgresESQLServer = somenteAlterar ? " ALTER" : " DROP";
		String acaoModificadoraOracle = somenteAlterar ? " MODIFY" : " DROP";
		PreparedStatement ps = null;
		try {
			if ( isPostgres( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( acaoModificadoraPostgresESQLServer ).append( " COLUMN " )
						.append( definicoes.get( DATABASE_PRODUCT.POSTGRESQL ) ).toString() );
			} else if ( isSqlServer( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( acaoModificadoraPostgresESQLServer ).append( " COLUMN " )
						.append( definicoes.get( DATABASE_PRODUCT.SQLSERVER ) ).toString() );
			} else if ( isOracle( conn ) ) {
				ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
						.append( acaoModificadoraOracle ).append( " ( " ).append( definicoes.get( DATABASE_PRODUCT.ORACLE ) ).append( ")" ).toString() );
			} else {
				// DB2 and unknown products end up here; the unchecked exception is not caught
				// below and reaches the caller.
				throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
			}
			ps.executeUpdate();
		} catch ( SQLException e ) {
			LOG.trace( e );
			// Any failure, alter or drop alike, is logged with the same creation message and then
			// swallowed.
			LOG.warn( "Coluna nao foi criada (possivelmente porque ja existia): " + e.getMessage() );
		} finally {
			DbUtils.closeQuietly( ps );
		}
	}

	//endregion

	//region Métodos para deletar constraints

	public static void dropConstraint( Connection conn, String tabela, String constraintName ) {
		// Runs "ALTER TABLE t DROP CONSTRAINT name" with the same syntax on every dialect, on the
		// caller's connection. A failure, such as a constraint that does not exist, is only
		// logged.
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
					.append( " DROP CONSTRAINT " ).append( constraintName ).toString() );
			ps.executeUpdate();
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Constraint nao foi deletado (possivelmente nao existia): " + e.getMessage() );
		} finally {
			DbUtils.closeQuietly( ps );
		}
	}

	//endregion

	//region Métodos para criar constraints

	public static void criarConstraint( Connection conn, String tabela, String constraintName, String fkColumn,
			String tableNameRef ) {
		// Passing null as columnRef leaves out the referenced column list, so the statement ends
		// with "REFERENCES table".
		criarConstraint( conn, tabela, constraintName, fkColumn, tableNameRef, null );
	}

	/**
	 * Cria uma fk
	 * Exemplo: ALTER TABLE {0} ADD CONSTRAINT {1} FOREIGN KEY ({2}) REFERENCES {3} ({4}) param2=constraintName, param3=fkColumn, param4 = tableNameRef e param5 = columnRef
	 */
	public static void criarConstraint( Connection conn, String tabela, String constraintName, String fkColumn,
			String tableNameRef, String columnRef ) {
		PreparedStatement ps = null;
		try {
			// For example, ("item", "fk_item_nota", "id_nota", "nota", "id") gives "ALTER TABLE
			// item ADD CONSTRAINT fk_item_nota FOREIGN KEY (id_nota) REFERENCES nota(id)". A blank
			// columnRef drops the "(...)" part.
			ps = conn.prepareStatement( new StringBuilder().append( ALTER_TABLE ).append( tabela )
					.append( " ADD CONSTRAINT " ).append( constraintName ).append( " FOREIGN KEY (" ).append( fkColumn )
					.append( ") REFERENCES " ).append( tableNameRef )
					.append( StringUtils.isNotBlank( columnRef ) ? new StringBuilder().append( "(" ).append( columnRef ).append( ")" ).toString() : "" )
					.toString() );
			ps.executeUpdate();
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Constraint nao foi criada (possivelmente ja existia): " + e.getMessage() );
		} finally {
			DbUtils.closeQuietly( ps );
		}
	}

	public static void criarUniqueConstraint( Connection conn, String tabela, String constraintName, String... columns ) {
		PreparedStatement ps = null;
		try {
			// Joins the columns with commas and no spaces: ("a", "b") gives "UNIQUE (a,b)". With
			// no columns the join is empty, so the statement ends in "UNIQUE ()", fails, and is
			// only logged.
			String columnNames = StringUtils.join( columns, ',' );
			String format = "ALTER TABLE %s ADD CONSTRAINT %s UNIQUE (%s)";
			ps = conn.prepareStatement( String.format( format, tabela, constraintName, columnNames ) );
			ps.executeUpdate();
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Constraint nao foi criada (possivelmente ja existia): " + e.getMessage() );
		} finally {
			DbUtils.closeQuietly( ps );
		}
	}

	//endregion

	//region Métodos para criar Index

	public static void criarIndexWhere(Connection conn, String tabela, String indexName, String column, String where) {
		// Builds a partial index, "CREATE INDEX i ON t (c) WHERE cond", on the caller's
		// connection. It does no dialect check; the where text is inserted as given.
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement( new StringBuilder("CREATE INDEX ").append(indexName).append(" ON ")
					.append(tabela).append(" (").append(column).append(")").append(" WHERE ").append(where).toString() );
			ps.executeUpdate();
			LOG.info( "Indice " + indexName + " da tabela " + tabela + " criado com sucesso!" );
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Index nao foi criada (possivelmente ja existia)" );
		} finally {
			DbUtils.closeQuietly( ps );
		}
	}

	@Deprecated
	public static void criarIndex( Connection conn, String tabela, String indexName, String... columns ) {
		// The connection argument is ignored; the index is created on a new transaction.
		criarIndex( tabela, indexName, columns );
	}

	public static void criarIndex( String tabela, String indexName, String... columns ) {
		// The format arguments are filled in the order index name, table, columns.
		criarIndex( "CREATE INDEX %s ON %s (%s)", tabela, indexName, columns );
	}

	public static void criarUniqueIndex( String tabela, String indexName, String... columns ) {
		// Same as criarIndex, with UNIQUE added to the statement.
		criarIndex( "CREATE UNIQUE INDEX %s ON %s (%s)", tabela, indexName, columns );
	}

	/**
	 * Shared by both public index creators. The format string must take its %s slots in the order
	 * index name, table, column list.
	 */
	private static void criarIndex( String sql, String tabela, String indexName, String... columns ) {
		Transacao transacao = FactoryUtil.getFactory().create( Transacao.class );
		Connection conn = transacao.getConnection();
		PreparedStatement ps = null;
		try {
			// Comma-joined with no spaces: criarIndex("nota", "idx_nota", "serie", "numero") runs
			// "CREATE INDEX idx_nota ON nota (serie,numero)".
			String columnNames = StringUtils.join( columns, ',' );
			ps = conn.prepareStatement( String.format( sql, indexName, tabela, columnNames ) );
			ps.executeUpdate();
			LOG.info( "Indice " + indexName + " da tabela " + tabela + " criado com sucesso!" );
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Index nao foi criada (possivelmente ja existia)" );
		} finally {
			DbUtils.closeQuietly( ps );
			transacao.closeQuietly();
		}
	}

	@Deprecated
	public static void dropIndex( Connection conn, String tabela, String indexName ) {
		dropIndex( tabela, indexName );
	}

	/**
	 * Opens its own transaction. Oracle, DB2 and PostgreSQL get "DROP INDEX i", and SQL Server
	 * gets "DROP INDEX t.i".
	 */
	public static void dropIndex( String tabela, String indexName ) {
		Transacao transacao = FactoryUtil.getFactory().create( Transacao.class );
		Connection conn = transacao.getConnection();
		StringBuilder sql = new StringBuilder().append( "DROP INDEX " );
		PreparedStatement ps = null;
		try {
			// If no branch matches, sql stays "DROP INDEX " with no name; that statement fails and
			// the failure is logged below.
			if ( isOracle( conn ) || isDb2( conn ) || isPostgres( conn ) ) {
				sql.append( indexName );
			} else if ( isSqlServer( conn ) ) {
				sql.append( tabela ).append( '.' ).append( indexName );
			}

			ps = conn.prepareStatement( sql.toString() );
			ps.execute();
			LOG.info( "Indice " + indexName + " da tabela " + tabela + " removido com sucesso!" );
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Index " + indexName + " não foi removido (possivelmente não existia)" );
		} finally {
			DbUtils.closeQuietly( ps );
			transacao.closeQuietly();
		}
	}

	//endregion

	public static void executeCommandSql( Connection conn, Map<BANCOS_PATCH, String> definicoes ) {
		// Picks the SQL for the detected dialect and runs it as a plain Statement on the caller's
		// connection. An SQLException is logged with the column-creation message whatever the
		// command was. DB2 reaches the unchecked NotImplementedException in
		// extractSqlFromDefinicoes.
		Statement statement = null;
		String sql = null;
		try {
			statement = conn.createStatement();
			// After from(), legacy keys that were absent map to null. extractSqlFromDefinicoes
			// then returns null for that dialect.
			sql = extractSqlFromDefinicoes( conn, from( definicoes ) );
			statement.execute( sql );
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Coluna nao foi criada (possivelmente porque ja existia): " + e.getMessage() );
		} finally {
			DbUtils.closeQuietly( statement );
		}
	}

	@Deprecated
	public static ResultSet executeSql( Connection conn, Map<BANCOS_PATCH, String> definicoes ) {
		// Converts the keys with from() and returns the open ResultSet, or null on failure.
		return executeSqlStatement( conn, from( definicoes ) );
	}

	/**
	 * Stores the same text under every DATABASE_PRODUCT key, so extractSqlFromDefinicoes finds it
	 * on every dialect it supports.
	 */
	public static ResultSet executeSqlStatementGenerico( Connection conn, String sqlGenerico ) {
		Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		for ( DATABASE_PRODUCT database : DATABASE_PRODUCT.values() ) {
			definicoes.put( database, sqlGenerico );
		}
		return executeSqlStatement( conn, definicoes );
	}

	/**
	 * Returns a live ResultSet. The statement stays open because, under JDBC, closing a Statement
	 * also closes its ResultSet; the caller has to close them. On SQLException this logs the query
	 * text and returns null, so callers must check for null.
	 */
	public static ResultSet executeSqlStatement( Connection conn, Map<DATABASE_PRODUCT, String> definicoes ) {
		Statement statement = null;
		String sql = null;
		try {
			statement = conn.createStatement();
			sql = extractSqlFromDefinicoes( conn, definicoes );
			return statement.executeQuery( sql );
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Ocorreu algum problema ao executar a Query '" + sql + "': " + e.getMessage() );
			return null;
		}
	}

	/**
	 * Checks PostgreSQL, then SQL Server, then Oracle, and returns the map value for the first
	 * match, which is null if the key is absent. Any other product throws the unchecked
	 * NotImplementedException.
	 */
	private static String extractSqlFromDefinicoes( Connection conn, Map<DATABASE_PRODUCT, String> definicoes ) throws SQLException {
		String sql;
		if ( isPostgres( conn ) ) {
			sql = definicoes.get( DATABASE_PRODUCT.POSTGRESQL );
		} else if ( isSqlServer( conn ) ) {
			sql = definicoes.get( DATABASE_PRODUCT.SQLSERVER );
		} else if ( isOracle( conn ) ) {
			sql = definicoes.get( DATABASE_PRODUCT.ORACLE );
		} else {
			throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
		}
		return sql;
	}

	/**
	 * Unlike the other helpers, this logs at error level and rethrows the SQLException; it always
	 * closes the statement.
	 */
	public static void runScript( Connection connection, String sql ) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement( sql );
			statement.execute();
		} catch ( SQLException e ) {
			LOG.error( e.getMessage(), e );
			throw e;
		} finally {
			DbUtils.closeQuietly( statement );
		}
	}

	/**
	 * Splits the script on every ';' and adds each trimmed piece to one batch. "a; b" becomes "a"
	 * and "b"; String.split drops trailing empty pieces, but "a; " leaves an empty second command.
	 * Every SQLException from creating, batching, running or closing is caught and logged as a
	 * warning, so none reaches the caller.
	 */
	public static void runScriptOracle( Connection conn, String script ) throws SQLException {
		try ( Statement statement = conn.createStatement()) {
			for ( String sql : script.split( ";" ) ) {
				statement.addBatch( sql.trim() );
			}
			statement.executeBatch();
		} catch ( SQLException e ) {
			LOG.warn( e );
		}
	}

	/**
	 * An error while preparing the statement propagates. An error while running it returns false
	 * and is logged only at debug, so callers can try SQL that is allowed to fail.
	 */
	public static boolean executarUpdateOpcional( Connection conn, String sql ) throws SQLException {
		PreparedStatement ps = conn.prepareStatement( sql );
		try {
			ps.executeUpdate();
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.debug( String.format( "SQL Opcional falhou (%s): %s", sql, e.getMessage() ) );
			return false;
		} finally {
			DbUtils.closeQuietly( ps );
		}
		return true;
	}

	/**
	 * Returns the driver's update count and lets any SQLException propagate; the statement is
	 * closed in every case.
	 */
	public static int executarUpdate( Connection conn, String sql ) throws SQLException {
		PreparedStatement ps = conn.prepareStatement( sql );
		try {
			return ps.executeUpdate();
		} finally {
			DbUtils.closeQuietly( ps );
		}
	}

	/**
	 * Returns -1 when the update throws, which tells a failure apart from a statement that changed
	 * 0 rows.
	 */
	public static int executarUpdateQuietly( Connection conn, String sql ) {
		try {
			return executarUpdate( conn, sql );
		} catch ( SQLException e ) {
			LOG.error( "Comando lancou excecao que sera suprimida: " + e.getMessage(), e );
			return -1;
		}
	}

	@Deprecated
	public static boolean temColuna( Connection conn, String tabela, String nomeColuna ) {
		// The connection argument is ignored; the probe runs on its own transaction.
		return temColuna( tabela, nomeColuna );
	}

	/**
	 * Probes with "SELECT count(c) FROM t WHERE 1 <> 1". The condition is always false, so no rows
	 * are returned, and the query fails only when the table or column cannot be resolved. Any
	 * SQLException, including a connection problem, gives false.
	 */
	public static boolean temColuna( String tabela, String nomeColuna ) {
		Transacao transacao = FactoryUtil.getFactory().create( Transacao.class );
		Connection conn = transacao.getConnection();
		PreparedStatement ps = null;
		try {
			String sql = new StringBuilder().append( "SELECT count(" ).append( nomeColuna )
					.append( ") FROM " ).append( tabela ).append( " WHERE 1 <> 1" ).toString();
			inserirLimiteRegistrosSql( conn, sql, 1 );
			ps = conn.prepareStatement( sql );
			ps.executeQuery();
		} catch ( SQLException e ) {
			LOG.trace( e );
			return false;
		} finally {
			DbUtils.closeQuietly( ps );
			transacao.closeQuietly();
		}
		return true;
	}

	/**
	 * Same probe on the caller's connection, selecting the column directly. The ResultSet is
	 * closed at once, since only success or failure matters.
	 */
	public static boolean temColunaUsandoAMesmaConnection( Connection conn, String tabela, String nomeColuna ) {
		PreparedStatement ps = null;
		try {
			String sql = new StringBuilder().append( "SELECT " ).append( nomeColuna )
					.append( " FROM " ).append( tabela ).append( " WHERE 1 <> 1" ).toString();
			inserirLimiteRegistrosSql( conn, sql, 1 );
			ps = conn.prepareStatement( sql );
			ps.executeQuery().close();
		} catch ( SQLException e ) {
			LOG.trace( e );
			return false;
		} finally {
			DbUtils.closeQuietly( ps );
		}
		return true;
	}

	@Deprecated
	public static boolean temTabela( Connection conn, String tabela ) {
		return temTabela( tabela );
	}

	/**
	 * Opens its own transaction and runs "SELECT 1 FROM t WHERE 1 <> 1"; any SQLException means
	 * false.
	 */
	public static boolean temTabela( String tabela ) {
		Transacao transacao = FactoryUtil.getFactory().create( Transacao.class );
		Connection conn = transacao.getConnection();
		String sql = new StringBuilder().append( "SELECT 1 FROM " ).append( tabela ).append( " WHERE 1 <> 1" ).toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement( sql );
			ps.executeQuery();
		} catch ( SQLException e ) {
			LOG.trace( e );
			return false;
		} finally {
			DbUtils.closeQuietly( ps );
			transacao.closeQuietly();
		}
		return true;
	}

	/**
	 * Same probe as temTabela, but on the caller's connection, which stays open.
	 */
	public static boolean temTabelaUsandoAMesmaConnection( Connection conn, String tabela ) {
		String sql = new StringBuilder().append( "SELECT 1 FROM " ).append( tabela ).append( " WHERE 1 <> 1" ).toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement( sql );
			ps.executeQuery();
		} catch ( SQLException e ) {
			LOG.trace( e );
			return false;
		} finally {
			DbUtils.closeQuietly( ps );
		}
		return true;
	}

	@Deprecated
	public static boolean temSequence( Connection conn, String sequence ) {
		return temSequence( sequence );
	}

	public static boolean temSequence( String sequence ) {
		// Checks a sequence by running the table probe on its name, so the result depends on
		// whether the database accepts SELECT FROM on a sequence name.
		return temTabela( sequence );
	}

	/**
	 * Returns a new string and leaves sql unchanged. With 5, PostgreSQL "select c from t" becomes
	 * "select c from t LIMIT 5". On SQL Server the first "select" followed by whitespace, in any
	 * case, gets TOP: "select c from t" becomes "select TOP 5 c from t".
	 */
	public static String inserirLimiteRegistrosSql( Connection conn, String sql, int maxRegistros ) throws SQLException {
		if ( isPostgres( conn ) ) {
			return sql + " LIMIT " + maxRegistros;
		} else if ( isSqlServer( conn ) ) {
			return sql.replaceFirst( "([Ss][Ee][Ll][Ee][Cc][Tt])([ \\t\\r\\n])", "$1 TOP " + maxRegistros + "$2" );
		} else if ( isOracle( conn ) ) {
			Matcher m = WHERE_PATTERN.matcher( sql );
			if ( m.find() ) {
				// Oracle variant when the query already has a where clause: the row limit is
				// spliced in as the first condition. For example, "select c from t where a = 1"
				// with 1 becomes "select c from t where ROWNUM <= 1 AND a = 1". WHERE_REGEX
				// ignores letter case and needs whitespace on both sides, so a "where" in any
				// letter case takes this branch.
				return sql.replaceFirst( WHERE_REGEX, "$1 ROWNUM <= " + maxRegistros + " AND " );
			} else {
				// The search is lowercase and needs exactly one space in "order by" and "group
				// by".
				String lsql = sql.toLowerCase();
				int orderBy = lsql.indexOf( "order by" );
				int groupBy = lsql.indexOf( "group by" );
				// first of "order by" / "group by" that is present, or -1 when neither is
				int min = orderBy < 0 ? groupBy : groupBy < 0 ? orderBy : Math.min( orderBy, groupBy );
				if ( min >= 0 ) {
					// The insert goes just before the clause. For example, "select c from t order
					// by c" with 5 becomes "select c from t  WHERE ROWNUM <= 5 order by c".
					return new StringBuilder( sql ).insert( min, " WHERE ROWNUM <= " + maxRegistros + " " ).toString();
				} else {
					// With no WHERE, ORDER BY or GROUP BY, the condition is appended at the end.
					return sql + " WHERE ROWNUM <= " + maxRegistros;
				}
			}
		} else {
			throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
		}
	}

	/**
	 * Padded with spaces so the name can be joined straight into SQL text before its argument
	 * list.
	 */
	public static String getComandoSubstring( Connection conn ) throws SQLException {
		if ( isPostgres( conn ) || isSqlServer( conn ) ) {
			return " substring ";
		} else if ( isOracle( conn ) ) {
			return " substr ";
		} else {
			throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
		}
	}

	/**
	 * Returns the string concatenation operator for each dialect, padded with spaces for direct
	 * splicing.
	 */
	public static String getSinalConcatenacao( Connection conn ) throws SQLException {
		if ( isPostgres( conn ) || isOracle( conn ) ) {
			return " || ";
		} else if ( isSqlServer( conn ) ) {
			return " + ";
		} else {
			throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
		}
	}

	/**
	 * Existence checks use the deprecated temColuna, so they run on a separate transaction, while
	 * the rename uses conn. If only the new column exists, the rename is taken as already done and
	 * nothing happens. If neither exists, this throws.
	 */
	public static void renomearColuna( Connection conn, String tabela, String colunaOld, String colunaNew ) throws SQLException {
		if ( temColuna( conn, tabela, colunaOld ) ) {
			aplicarRenomeioDeColuna( conn, tabela, colunaOld, colunaNew );
		} else if ( !temColuna( conn, tabela, colunaNew ) ) {
			throw new SQLException(
					MessageFormat.format( "Nao existe na tabela ''{0}'' nem a coluna antiga ''{1}'' nem a nova ''{2}''", tabela, colunaOld, colunaNew ) );
		}
	}

	/**
	 * Same decision as renomearColuna, but every probe and the rename run on the caller's
	 * connection.
	 */
	public static void renomearColunaUsandoAMesmaConnection( Connection conn, String tabela, String colunaAtual, String colunaNew )
			throws SQLException {
		if ( temColunaUsandoAMesmaConnection( conn, tabela, colunaAtual ) ) {
			aplicarRenomeioDeColuna( conn, tabela, colunaAtual, colunaNew );
		} else if ( !temColunaUsandoAMesmaConnection( conn, tabela, colunaNew ) ) {
			throw new SQLException(
					MessageFormat.format( "Nao existe na tabela ''{0}'' nem a coluna antiga ''{1}'' nem a nova ''{2}''", tabela, colunaAtual, colunaNew ) );
		}
	}

	/**
	 * In MessageFormat, '' writes one quote. Renaming nota.obs to observacao on SQL Server gives
	 * "sp_rename N'dbo.nota.obs', N'observacao', 'COLUMN'". Oracle uppercases only the table name.
	 * A failed rename is only logged by executeCommandSql.
	 */
	private static void aplicarRenomeioDeColuna( Connection conn, String tabela, String colunaAtual, String colunaNew ) {
		Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, MessageFormat.format( "ALTER TABLE {0} RENAME {1} TO {2}", tabela, colunaAtual, colunaNew ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, MessageFormat.format( "sp_rename N''dbo.{0}.{1}'', N''{2}'', ''COLUMN''", tabela, colunaAtual, colunaNew ) );
		definicoes.put( BANCOS_PATCH.ORACLE,
				MessageFormat.format( "ALTER TABLE {0} RENAME column {1} TO {2}", tabela.toUpperCase(), colunaAtual, colunaNew ) );
		executeCommandSql( conn, definicoes );
	}

	/**
	 * The existence checks open their own transactions, and the rename runs on the given
	 * connection. If only the new name exists, this logs a warning and returns. If neither name
	 * exists, it throws.
	 */
	public static void renomearTabela( String nomeAtualTabela, String novoNomeTabela, Connection connection ) throws SQLException {
		if ( temTabela( nomeAtualTabela ) ) {
			aplicarRenomeioDeTabela( connection, nomeAtualTabela, novoNomeTabela );
		} else if ( !temTabela( novoNomeTabela ) ) {
			throw new SQLException( MessageFormat.format( "A tabela ''{0}'' nao existe", nomeAtualTabela ) );
		} else {
			LOG.warn( "Novo nome de tabela já existia" );
		}
	}

	/**
	 * For example, renaming a to b gives "ALTER TABLE a RENAME TO b" on PostgreSQL and "sp_rename
	 * N'dbo.a', N'b'" on SQL Server. Oracle uppercases both names.
	 */
	private static void aplicarRenomeioDeTabela( Connection conn, String nomeAtualTabela, String novoNomeTabela ) {
		Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, MessageFormat.format( "ALTER TABLE {0} RENAME TO {1}", nomeAtualTabela, novoNomeTabela ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, MessageFormat.format( "sp_rename N''dbo.{0}'', N''{1}''", nomeAtualTabela, novoNomeTabela ) );
		definicoes.put( BANCOS_PATCH.ORACLE,
				MessageFormat.format( "ALTER TABLE {0} RENAME TO {1}", nomeAtualTabela.toUpperCase(), novoNomeTabela.toUpperCase() ) );
		executeCommandSql( conn, definicoes );
	}

	/**
	 * True only when getInt returns a value for the key. NoSuchElementException is treated as
	 * absent; any other exception from getInt is not caught here.
	 */
	public static boolean existePropriedade( String key ) {
		MEConfig config = MEConfig._getInstance();
		try {
			config.getInt( key );
			return true;
		} catch ( NoSuchElementException e ) {
			LOG.trace( e );
		}
		return false;
	}

	/**
	 * Writes the default only when the key is absent, so a value already stored is never
	 * overwritten.
	 */
	public static void setPropriedadeValorDefault( String key, int valorDefault ) {
		MEConfig config = MEConfig._getInstance();
		if ( !existePropriedade( key ) ) {
			config.setProperty( key, valorDefault );
		}
	}

	/**
	 * Returns 0 when the property is absent, so a patch with no recorded version is read as
	 * version 0.
	 */
	public static int getVersaoPatch( String key ) {
		MEConfig config = MEConfig._getInstance();
		if ( existePropriedade( key ) ) {
			return config.getInt( key );
		}
		return 0;
	}

	/**
	 * Same as the single-argument form, but the caller chooses the fallback used when the key is
	 * missing.
	 */
	public static int getVersaoPatch( String key, int valorDefault ) {
		MEConfig config = MEConfig._getInstance();
		if ( existePropriedade( key ) ) {
			return config.getInt( key );
		}
		return valorDefault;
	}

	//region Verificação de database e definição

	@Deprecated
	public enum BANCOS_PATCH {
		/**
		 * Legacy keys for definition maps; from() maps each one to the DATABASE_PRODUCT constant
		 * of the same name.
		 */
		POSTGRESQL,
		SQLSERVER,
		ORACLE,
		DB2
	}

	@Deprecated
	public static BANCOS_PATCH determinarBancoDeDados( Connection conn ) throws SQLException {

		// A null result here would make the switch below throw NullPointerException, which the
		// Java language requires for a switch on a null enum.
		final DATABASE_PRODUCT db = determinarDatabase( conn );

		switch ( db ) {
			case POSTGRESQL:
				return BANCOS_PATCH.POSTGRESQL;
			case ORACLE:
				return BANCOS_PATCH.ORACLE;
			case SQLSERVER:
				return BANCOS_PATCH.SQLSERVER;
			case DB2:
				return BANCOS_PATCH.DB2;
		}

		// Reached for any DATABASE_PRODUCT constant not listed in the switch; the method then logs
		// the product name and returns null.
		LOG.error( "Tipo de banco de dados nao previsto: " + getBanco( conn ) );
		return null;
	}

	public static DATABASE_PRODUCT determinarDatabase( Connection conn ) throws SQLException {
		return DATABASE_PRODUCT.getDatabase( conn );
	}

	/**
	 * Returns true when the column was missing and an ADD was attempted. garantirColunaNova
	 * reports no result, so true does not confirm the column now exists. The existence check and
	 * the ALTER each use their own transaction.
	 */
	public static boolean garantirColunaInteger( final String tabela, final String coluna, final Connection conn ) {
		final Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( DATABASE_PRODUCT.POSTGRESQL, String.format( "%s integer", coluna ) );
		definicoes.put( DATABASE_PRODUCT.SQLSERVER, String.format( "%s integer", coluna ) );
		definicoes.put( DATABASE_PRODUCT.ORACLE, String.format( "%s number(19)", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColunaNova( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	@Deprecated
	public static boolean garantirColunaDecimal( final String tabela, final String coluna, final Connection conn, final Integer parteInteira, final Integer parteDecimal ) {
		final Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( DATABASE_PRODUCT.POSTGRESQL, String.format( "%s numeric(%d, %d)", coluna, parteInteira, parteDecimal ) );
		definicoes.put( DATABASE_PRODUCT.SQLSERVER, String.format( "%s numeric(%d, %d)", coluna, parteInteira, parteDecimal ) );
		definicoes.put( DATABASE_PRODUCT.ORACLE, String.format( "%s number(%d, %d)", coluna, parteInteira, parteDecimal ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColunaNova( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a floating-point column: double precision on PostgreSQL and SQL Server, float on
	 * Oracle. Returns true only if the column was missing before.
	 */
	public static boolean garantirColunaDecimal( final String tabela, final String coluna ) {
		final Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( DATABASE_PRODUCT.POSTGRESQL, String.format( "%s double precision", coluna ) );
		definicoes.put( DATABASE_PRODUCT.SQLSERVER, String.format( "%s double precision", coluna ) );
		definicoes.put( DATABASE_PRODUCT.ORACLE, String.format( "%s float", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColunaNova( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses legacy keys, which go through the deprecated garantirColuna and from() into
	 * garantirColunaNova. The column is bigint, numeric(19,0) or number(19) depending on the
	 * dialect.
	 */
	public static boolean garantirColunaLong( final String tabela, final String coluna, final Connection conn ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, String.format( "%s bigint", coluna ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, String.format( "%s numeric(19,0)", coluna ) );
		definicoes.put( BANCOS_PATCH.ORACLE, String.format( "%s number(19)", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColuna( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Oracle has no separate time type here and gets a date column instead.
	 */
	public static boolean garantirColunaTime( final String tabela, final String coluna, final Connection conn ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, String.format( "%s time", coluna ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, String.format( "%s time", coluna ) );
		definicoes.put( BANCOS_PATCH.ORACLE, String.format( "%s date", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColuna( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * SQL Server uses datetime; PostgreSQL and Oracle use timestamp.
	 */
	public static boolean garantirColunaDateTime( final String tabela, final String coluna, final Connection conn ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, String.format( "%s timestamp", coluna ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, String.format( "%s datetime", coluna ) );
		definicoes.put( BANCOS_PATCH.ORACLE, String.format( "%s timestamp", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColuna( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * SQL Server stores the offset with datetimeoffset; the other two use timestamp with time
	 * zone.
	 */
	public static boolean garantirColunaDateTimeComTimezone( final String tabela, final String coluna, final Connection conn ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, String.format( "%s timestamp with time zone", coluna ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, String.format( "%s datetimeoffset", coluna ) );
		definicoes.put( BANCOS_PATCH.ORACLE, String.format( "%s timestamp with time zone", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColuna( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Booleans are boolean on PostgreSQL, bit on SQL Server and number(1) on Oracle.
	 */
	public static boolean garantirColunaBoolean( final String tabela, final String coluna, final Connection conn ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, String.format( "%s boolean", coluna ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, String.format( "%s bit", coluna ) );
		definicoes.put( BANCOS_PATCH.ORACLE, String.format( "%s number(1)", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColuna( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, size 30 gives "c character varying(30)", "c varchar(30)" or "c varchar2(30)".
	 */
	public static boolean garantirColunaString( final String tabela, final String coluna, final int size, final Connection conn ) {
		final Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( DATABASE_PRODUCT.POSTGRESQL, String.format( "%s character varying(%d)", coluna, size ) );
		definicoes.put( DATABASE_PRODUCT.SQLSERVER, String.format( "%s varchar(%d)", coluna, size ) );
		definicoes.put( DATABASE_PRODUCT.ORACLE, String.format( "%s varchar2(%d)", coluna, size ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColunaNova( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses smallint on all three dialects.
	 */
	public static boolean garantirColunaByte( final String tabela, final String coluna ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, String.format( "%s smallint", coluna ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, String.format( "%s smallint", coluna ) );
		definicoes.put( BANCOS_PATCH.ORACLE, String.format( "%s smallint", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColuna( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Large text is stored as text on PostgreSQL and SQL Server and as CLOB on Oracle.
	 */
	public static boolean garantirColunaLob( final String tabela, final String coluna, final Connection conn ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		definicoes.put( BANCOS_PATCH.POSTGRESQL, String.format( "%s text", coluna ) );
		definicoes.put( BANCOS_PATCH.SQLSERVER, String.format( "%s text", coluna ) );
		definicoes.put( BANCOS_PATCH.ORACLE, String.format( "%s CLOB", coluna ) );
		if ( !temColuna( tabela, coluna ) ) {
			garantirColuna( tabela, definicoes );
			return true;
		} else {
			return false;
		}
	}

	//endregion Verificação de database e definição

	//region Foreign Keys

	public static void garantirColunaLongFK( final String tabela, final String coluna, final String refTabela, final String refColuna, final Connection conn ) {
		// Adds the foreign key only when garantirColunaLong reports the column was just added. A
		// column that already existed gets no constraint from this call.
		if ( garantirColunaLong( tabela, coluna, conn ) ) {
			garantirForeignkey( tabela, coluna, refTabela, refColuna, conn );
		}
	}

	/**
	 * Opens a transaction, runs the connection overload on it, and releases it in finally even if
	 * an unchecked exception is thrown.
	 */
	public static void garantirForeignkey( final String tabela, final String coluna, final String refTabela, final String refColuna ) {
		Transacao transacao = FactoryUtil.getFactory().create( Transacao.class );
		try {
			garantirForeignkey( tabela, coluna, refTabela, refColuna, transacao.getConnection() );
		} finally {
			transacao.closeQuietly();
		}
	}

	public static void garantirForeignkey( final String tabela, final String coluna, final String refTabela, final String refColuna, final Connection conn ) {
		final Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		String sql = "ALTER TABLE %s ADD CONSTRAINT fk_%d FOREIGN KEY (%s) REFERENCES %s (%s)";
		// The constraint is named fk_ followed by the current time in milliseconds, so 1234 gives
		// "fk_1234". Two calls in the same millisecond produce the same name, and the second ALTER
		// fails and is only logged.
		sql = String.format( sql, tabela, System.currentTimeMillis(), coluna, refTabela, refColuna );
		definicoes.put( PatchUtil.BANCOS_PATCH.POSTGRESQL, sql );
		definicoes.put( PatchUtil.BANCOS_PATCH.SQLSERVER, sql );
		// The same standard ALTER text is used for all three dialects; executeCommandSql only
		// picks which copy to run.
		definicoes.put( PatchUtil.BANCOS_PATCH.ORACLE, sql );
		PatchUtil.executeCommandSql( conn, definicoes );
	}
	//endregion Foreign Keys

	//region Sequence

	// Nao cria a sequence no SQL Server, nem no Oracle quando o nome passa de 30 caracteres
	public static void criarSequence( Connection conn, String nomeSequence ) {

		PreparedStatement ps = null;
		try {
			// Returns before preparing any statement, so nothing needs closing.
			if ( isSqlServer( conn ) ) {
				LOG.info( "Sequence " + nomeSequence + " nao sera criada pois o banco eh SQL Server." );
				return;
			}
			// A null name is not rejected here; StringBuilder turns it into "CREATE SEQUENCE
			// null", which then runs like any other name.
			if ( isOracle( conn ) && nomeSequence != null && nomeSequence.length() > 30 ) {
				LOG.info( "Sequence " + nomeSequence + " nao sera criada pois o banco eh Oracle e o nome da sequence possui mais de 30 caracteres." );
				return;
			}
			ps = conn.prepareStatement( new StringBuilder().append( "CREATE SEQUENCE " ).append( nomeSequence ).toString() );
			ps.executeUpdate();
		} catch ( SQLException e ) {
			LOG.trace( e );
			LOG.warn( "Sequence nao foi criada (possivelmente ja existia)" );
		} finally {
			DbUtils.closeQuietly( ps );
		}
	}

	//endregion Sequence

	//region SQL Server 2005

	public static String getDatabaseVersion( Connection conn ) {
		String versao = null;
		final Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		try {
			// Only the detected dialect's query is put in the map. Other products throw
			// NotImplementedException, which is unchecked and is not caught by the SQLException
			// handler below.
			switch ( determinarDatabase( conn ) ) {
				case POSTGRESQL:
					definicoes.put( DATABASE_PRODUCT.POSTGRESQL, "SELECT version() " );
					break;
				case ORACLE:
					definicoes.put( DATABASE_PRODUCT.ORACLE, "SELECT * FROM V$VERSION" );
					break;
				case SQLSERVER:
					definicoes.put( DATABASE_PRODUCT.SQLSERVER, "SELECT @@version " );
					break;
				default:
					throw new NotImplementedException( "Nao implementado para banco: " + getBanco( conn ) );
			}

			ResultSet rs = PatchUtil.executeSqlStatement( conn, definicoes );
			// A null ResultSet, meaning the query failed, is handled the same way as an empty one.
			// Only the first column of the first row is read.
			if ( rs != null && rs.next() ) {
				versao = rs.getString( 1 );
				LOG.debug( "Versao obtida do banco de dados: " + versao );
			} else {
				LOG.debug( "A consulta pela versao aparentemente nao retornou nenhum resultado." );
			}
		} catch ( SQLException e ) {
			LOG.error( "Falha ao obter a versao do banco de dados", e );
		}
		return versao;
	}

	/**
	 * True only when the connection is SQL Server and the version text contains "SQL Server 2005".
	 * Every other outcome logs a warning and returns false.
	 */
	public static boolean isSQLServer2005( Connection conn ) {
		boolean isSQLServer2005 = false;
		try {
			if ( PatchUtil.isSqlServer( conn ) ) {
				String versao = getDatabaseVersion( conn );
				if ( versao != null ) {
					if ( versao.contains( "SQL Server 2005" ) ) {
						isSQLServer2005 = true;
					} else {
						LOG.warn( "Aparentemente nao se trata de um SQL Server 2005" );
					}
				} else {
					LOG.warn( "Nao foi possivel determinar se a versao do SQL Server eh a 2005" );
				}
			} else {
				LOG.warn( "A connection passada para checagem nao se trata de um SQL Server." );
			}
		} catch ( SQLException e ) {
			LOG.warn( "Ocorreu alguma falha de SQL e nao foi possivel checar o conexao informada", e );
		}
		return isSQLServer2005;
	}

	//endregion SQL Server 2005

	public static String getColumnType( final Connection connection, final String table, final String field ) throws SQLException {
		// Reads the type from the data dictionary. Oracle and SQL Server compare uppercased names;
		// PostgreSQL compares them as given. If several rows match, the last one read wins, and
		// null means no row matched. Names are placed inside quotes in the SQL text as they are.
		final DATABASE_PRODUCT banco = DATABASE_PRODUCT.getDatabase( connection );
		final StringBuilder sql = new StringBuilder();
		Statement statement = null;
		ResultSet result = null;
		String dataType = null;

		try {
			switch ( banco ) {
				case ORACLE:
					sql.append( "SELECT DATA_TYPE FROM all_tab_columns " ).append( "WHERE table_name = '" ).append( table.toUpperCase() ).append( "' " )
							.append( "AND column_name = '" ).append( field.toUpperCase() ).append( "'" );
					break;
				case POSTGRESQL:
					sql.append( "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS " ).append( "WHERE TABLE_NAME = '" ).append( table ).append( "' " )
							.append( "AND COLUMN_NAME = '" ).append( field ).append( "'" );
					break;
				case SQLSERVER:
					sql.append( "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS " ).append( "WHERE TABLE_NAME = '" ).append( table.toUpperCase() )
							.append( "' " ).append( "AND COLUMN_NAME = '" ).append( field.toUpperCase() ).append( "'" );
					break;
			}

			statement = connection.createStatement();
			result = statement.executeQuery( sql.toString() );
			while ( result.next() ) {
				dataType = result.getString( 1 );
			}
		} finally {
			DbUtils.closeQuietly( result );
			DbUtils.closeQuietly( statement );
		}

		return dataType;
	}

	/**
	 * Returns 0 when no row matches. JDBC getInt also returns 0 for SQL NULL, which is the value
	 * for columns with no character length.
	 */
	public static int getColumnLength( final Connection connection, final String table, final String field ) throws SQLException {
		final DATABASE_PRODUCT database = DATABASE_PRODUCT.getDatabase( connection );
		final StringBuilder sql = new StringBuilder();
		Statement statement = null;
		ResultSet result = null;
		int columnLength = 0;

		try {
			switch ( database ) {
				case ORACLE:
					sql.append( "SELECT CHAR_LENGTH FROM all_tab_columns " ).append( "WHERE table_name = '" ).append( table.toUpperCase() ).append( "' " )
							.append( "AND column_name = '" ).append( field.toUpperCase() ).append( "'" );
					break;
				case POSTGRESQL:
					sql.append( "SELECT character_maximum_length FROM INFORMATION_SCHEMA.COLUMNS " ).append( "WHERE TABLE_NAME = '" ).append( table ).append( "' " )
							.append( "AND COLUMN_NAME = '" ).append( field ).append( "'" );
					break;
				case SQLSERVER:
					sql.append( "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS " ).append( "WHERE TABLE_NAME = '" ).append( table.toUpperCase() )
							.append( "' " ).append( "AND COLUMN_NAME = '" ).append( field.toUpperCase() ).append( "'" );
					break;
			}

			statement = connection.createStatement();
			result = statement.executeQuery( sql.toString() );
			while ( result.next() ) {
				columnLength = result.getInt( 1 );
			}
		} finally {
			DbUtils.closeQuietly( result );
			DbUtils.closeQuietly( statement );
		}

		return columnLength;
	}

	/**
	 * Commons Lang toBoolean accepts "true", "yes", "on", "y" and "t" in any case. So "YES" from
	 * INFORMATION_SCHEMA and "Y" from Oracle give true, while "NO", "N" or no row give false.
	 */
	public static Boolean getColumnIsNullable( final Connection connection, final String table, final String field ) throws SQLException {
		final DATABASE_PRODUCT banco = DATABASE_PRODUCT.getDatabase( connection );
		final StringBuilder sql = new StringBuilder();
		Statement statement = null;
		ResultSet result = null;
		String isNullable = null;

		try {
			switch ( banco ) {
				case ORACLE:
					sql.append( "SELECT NULLABLE FROM all_tab_columns " ).append( "WHERE table_name = '" ).append( table.toUpperCase() ).append( "' " )
							.append( "AND column_name = '" ).append( field.toUpperCase() ).append( "'" );
					break;
				case POSTGRESQL:
					sql.append( "SELECT IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS " ).append( "WHERE TABLE_NAME = '" ).append( table ).append( "' " )
							.append( "AND COLUMN_NAME = '" ).append( field ).append( "'" );
					break;
				case SQLSERVER:
					sql.append( "SELECT IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS " ).append( "WHERE TABLE_NAME = '" ).append( table.toUpperCase() )
							.append( "' " ).append( "AND COLUMN_NAME = '" ).append( field.toUpperCase() ).append( "'" );
					break;
			}

			statement = connection.createStatement();
			result = statement.executeQuery( sql.toString() );
			while ( result.next() ) {
				isNullable = result.getString( 1 );
			}
		} finally {
			DbUtils.closeQuietly( result );
			DbUtils.closeQuietly( statement );
		}

		return BooleanUtils.toBoolean( isNullable );
	}

	/**
	 * The result always has all four keys. A legacy key missing from the input becomes a null
	 * value; for example, a map with only POSTGRESQL gives null for ORACLE, SQLSERVER and DB2.
	 */
	public static Map<DATABASE_PRODUCT, String> from( Map<BANCOS_PATCH, String> definicoes ) {
		Map<DATABASE_PRODUCT, String> definicoesTemp = new HashMap<>();
		definicoesTemp.put( DATABASE_PRODUCT.POSTGRESQL, definicoes.get( BANCOS_PATCH.POSTGRESQL ) );
		definicoesTemp.put( DATABASE_PRODUCT.ORACLE, definicoes.get( BANCOS_PATCH.ORACLE ) );
		definicoesTemp.put( DATABASE_PRODUCT.SQLSERVER, definicoes.get( BANCOS_PATCH.SQLSERVER ) );
		definicoesTemp.put( DATABASE_PRODUCT.DB2, definicoes.get( BANCOS_PATCH.DB2 ) );
		return definicoesTemp;
	}

	/**
	 * Ignores null, and only traces an exception thrown by close, so it can be called from finally
	 * blocks.
	 */
	public static void closeQuietly( Statement statement ) {
		if ( statement != null ) {
			try {
				statement.close();
			} catch ( SQLException throwables ) {
				LOG.trace( "Falha ao fechar o statement: ", throwables );
			}
		}
	}

	/**
	 * On PostgreSQL this runs "ALTER TABLE t ALTER COLUMN c SET NOT NULL". On Oracle it runs
	 * "ALTER TABLE t MODIFY ( (c NOT NULL NOVALIDATE))", where NOVALIDATE leaves existing rows
	 * unchecked. Failures are only logged.
	 */
	public static void configurarNotNull( final Connection connection, final String tabela, final String coluna ) {
		final Map<DATABASE_PRODUCT, String> definicoes = new HashMap<>();
		definicoes.put( DATABASE_PRODUCT.POSTGRESQL, String.format( "%s SET NOT NULL", coluna ) );
		definicoes.put( DATABASE_PRODUCT.SQLSERVER, String.format( "%s columnType NOT NULL", coluna ) );
		definicoes.put( DATABASE_PRODUCT.ORACLE, String.format( "(%s NOT NULL NOVALIDATE)", coluna ) );
		PatchUtil.redefinirColuna( connection, tabela, definicoes );
	}

}
