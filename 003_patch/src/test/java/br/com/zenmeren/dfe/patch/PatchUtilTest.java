/*
 * Runs PatchUtil against the PostgreSQL connection opened by Transacao. Before each test the two
 * tables are rebuilt and the sequence dropped, so every test starts from the same empty schema.
 * inserir turns integrity violations into false, so constraint checks can be asserted without try
 * blocks. indice reads index definitions back from pg_indexes.
 */
package br.com.zenmeren.dfe.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfe.patch.PatchUtil.BANCOS_PATCH;
import br.com.zenmeren.util.bd.enums.DATABASE_PRODUCT;

import gov.sefaz.persistencia.Transacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Roda no PostgreSQL da propriedade jdbc.url (o que .ci/postgres inicia).
 */
public class PatchUtilTest {

	private static final String NOTA = "patch_nota";
	private static final String ITEM = "patch_item";

	/**
	 * JUnit creates a new test instance per method, so each test gets its own Transacao, which is
	 * closed in fechar.
	 */
	private final Transacao transacao = new Transacao();
	private Connection conn;

	@Before
	public void criarTabelas() throws SQLException {
		conn = transacao.getConnection();
		// CASCADE also removes the constraints and indexes made by earlier tests. patch_item has
		// no primary key and only nullable columns, so rows can be inserted with just some of its
		// columns filled.
		PatchUtil.runScript( conn, "DROP TABLE IF EXISTS patch_item, patch_nota CASCADE; DROP SEQUENCE IF EXISTS patch_seq; "
				+ "CREATE TABLE patch_nota (id bigint PRIMARY KEY, numero integer NOT NULL); "
				+ "CREATE TABLE patch_item (id bigint, nota_id bigint, cfop integer)" );
	}

	@After
	public void fechar() {
		transacao.closeQuietly();
	}

	@Test
	public void detectaOPostgresEAdaptaOSql() throws SQLException {
		assertTrue( PatchUtil.isPostgres( conn ) );
		assertFalse( PatchUtil.isSqlServer( conn ) || PatchUtil.isOracle( conn ) || PatchUtil.isDb2( conn ) );
		assertEquals( DATABASE_PRODUCT.POSTGRESQL, PatchUtil.determinarDatabase( conn ) );
		assertEquals( BANCOS_PATCH.POSTGRESQL, PatchUtil.determinarBancoDeDados( conn ) );
		assertTrue( PatchUtil.getDatabaseVersion( conn ).startsWith( "PostgreSQL" ) );
		// The concatenation operator comes back with a space on each side, so it can be placed
		// straight between two operands.
		assertEquals( " || ", PatchUtil.getSinalConcatenacao( conn ) );
		assertEquals( " substring ", PatchUtil.getComandoSubstring( conn ) );

		inserir( "INSERT INTO patch_nota (id, numero) VALUES (?, ?), (?, ?)", 1, 10, 2, 20 );
		// For PostgreSQL the limit is added as a LIMIT clause at the end of the query.
		String sql = PatchUtil.inserirLimiteRegistrosSql( conn, "SELECT id FROM patch_nota ORDER BY id", 1 );
		assertEquals( "SELECT id FROM patch_nota ORDER BY id LIMIT 1", sql );
		ResultSet rs = PatchUtil.executeSqlStatementGenerico( conn, sql );
		assertTrue( rs.next() );
		assertEquals( 1, rs.getLong( 1 ) );
		assertFalse( rs.next() );
		// The result set came back with its statement still open, so that statement is closed
		// here.
		rs.getStatement().close();
	}

	@Test
	public void garanteAColunaUmaVezSo() throws SQLException {
		PatchUtil.garantirColuna( NOTA, "serie integer" );
		inserir( "INSERT INTO patch_nota (id, numero, serie) VALUES (?, ?, ?)", 1, 10, 3 );
		// The column already exists, so the second definition is ignored and the type stays
		// integer.
		PatchUtil.garantirColuna( NOTA, "serie character varying(3)" );
		assertEquals( "integer", PatchUtil.getColumnType( conn, NOTA, "serie" ) );
		// The update count is 1 because exactly one row was inserted. serie + 1 works only because
		// the column kept its integer type.
		assertEquals( 1, PatchUtil.executarUpdate( conn, "UPDATE patch_nota SET serie = serie + 1" ) );

		Map<DATABASE_PRODUCT, String> definicoes = Collections.singletonMap( DATABASE_PRODUCT.POSTGRESQL, "modelo smallint" );
		PatchUtil.garantirColunaNova( NOTA, definicoes );
		// A second call with the same map must not fail, even though the column now exists.
		PatchUtil.garantirColunaNova( NOTA, definicoes );
		assertTrue( PatchUtil.temColuna( NOTA, "modelo" ) );
	}

	@Test
	public void garanteCadaColunaTipada() throws SQLException {
		assertTrue( PatchUtil.garantirColunaInteger( NOTA, "c_integer", conn ) );
		// Each garantir call returns true when it adds the column and false when the column is
		// already there.
		assertFalse( PatchUtil.garantirColunaInteger( NOTA, "c_integer", conn ) );
		assertTrue( PatchUtil.garantirColunaDecimal( NOTA, "c_double" ) );
		assertTrue( PatchUtil.garantirColunaDecimal( NOTA, "c_numeric", conn, 15, 2 ) );
		assertTrue( PatchUtil.garantirColunaLong( NOTA, "c_long", conn ) );
		assertTrue( PatchUtil.garantirColunaTime( NOTA, "c_time", conn ) );
		assertTrue( PatchUtil.garantirColunaDateTime( NOTA, "c_datetime", conn ) );
		assertTrue( PatchUtil.garantirColunaDateTimeComTimezone( NOTA, "c_datetimetz", conn ) );
		assertTrue( PatchUtil.garantirColunaBoolean( NOTA, "c_boolean", conn ) );
		assertTrue( PatchUtil.garantirColunaString( NOTA, "c_string", 20, conn ) );
		assertTrue( PatchUtil.garantirColunaByte( NOTA, "c_byte" ) );
		assertTrue( PatchUtil.garantirColunaLob( NOTA, "c_lob", conn ) );

		// These are the PostgreSQL type names each helper produces. Decimal gives double precision
		// without a scale and numeric with (15, 2). Byte gives smallint and Lob gives text.
		String[][] tipos = { { "c_integer", "integer" }, { "c_double", "double precision" }, { "c_numeric", "numeric" },
				{ "c_long", "bigint" }, { "c_time", "time without time zone" }, { "c_datetime", "timestamp without time zone" },
				{ "c_datetimetz", "timestamp with time zone" }, { "c_boolean", "boolean" }, { "c_string", "character varying" },
				{ "c_byte", "smallint" }, { "c_lob", "text" } };
		for ( String[] tipo : tipos ) {
			// The column name is the assertion message, so a failure names the helper that went
			// wrong.
			assertEquals( tipo[0], tipo[1], PatchUtil.getColumnType( conn, NOTA, tipo[0] ) );
		}
		assertEquals( 20, PatchUtil.getColumnLength( conn, NOTA, "c_string" ) );
		// A type with no length reports 0.
		assertEquals( 0, PatchUtil.getColumnLength( conn, NOTA, "c_integer" ) );
		assertTrue( PatchUtil.getColumnIsNullable( conn, NOTA, "c_string" ) );
		// numero was created NOT NULL in criarTabelas.
		assertFalse( PatchUtil.getColumnIsNullable( conn, NOTA, "numero" ) );
		// A column that does not exist gives a null type rather than an exception.
		assertNull( PatchUtil.getColumnType( conn, NOTA, "nao_existe" ) );
	}

	@Test
	public void alteraRedefineRenomeiaEDropaColunas() throws SQLException {
		PatchUtil.garantirColunaString( NOTA, "obs", 20, conn );
		// The length goes from 20 to 60 on a column that already exists.
		PatchUtil.redefinirColunaString( NOTA, "obs", 60, conn );
		assertEquals( 60, PatchUtil.getColumnLength( conn, NOTA, "obs" ) );
		PatchUtil.configurarNotNull( conn, NOTA, "obs" );
		assertFalse( PatchUtil.getColumnIsNullable( conn, NOTA, "obs" ) );
		PatchUtil.permitirValoresNull( NOTA, "obs", conn );
		assertTrue( PatchUtil.getColumnIsNullable( conn, NOTA, "obs" ) );
		Map<BANCOS_PATCH, String> definicoes = new HashMap<>();
		// The map value is the text placed after ALTER COLUMN. For PostgreSQL a type change is
		// written as TYPE.
		definicoes.put( BANCOS_PATCH.POSTGRESQL, "numero TYPE bigint" );
		PatchUtil.alterarColuna( conn, NOTA, definicoes );
		assertEquals( "bigint", PatchUtil.getColumnType( conn, NOTA, "numero" ) );

		PatchUtil.renomearColuna( conn, NOTA, "obs", "observacao" );
		// Renaming again after the old column is gone and the new one exists does nothing and
		// raises no error.
		PatchUtil.renomearColuna( conn, NOTA, "obs", "observacao" );
		assertFalse( PatchUtil.temColuna( NOTA, "obs" ) );
		assertTrue( PatchUtil.temColunaUsandoAMesmaConnection( conn, NOTA, "observacao" ) );
		try {
			// When neither the old nor the new column exists, an SQLException is thrown instead.
			PatchUtil.renomearColuna( conn, NOTA, "obs", "nem_esta" );
			fail( "nem a coluna antiga nem a nova existem" );
		} catch ( SQLException e ) {
			assertTrue( e.getMessage().contains( "nem a coluna antiga" ) );
		}
		PatchUtil.droparColuna( conn, NOTA, "observacao" );
		assertFalse( PatchUtil.temColuna( NOTA, "observacao" ) );
	}

	@Test
	public void criaChavesEstrangeirasEConstraintUnica() throws SQLException {
		inserir( "INSERT INTO patch_nota (id, numero) VALUES (?, ?)", 1, 10 );
		PatchUtil.criarConstraint( conn, ITEM, "fk_item_nota", "nota_id", NOTA, "id" );
		// nota_id 99 has no matching patch_nota row, so the foreign key rejects it and inserir
		// returns false.
		assertFalse( inserir( "INSERT INTO patch_item (id, nota_id) VALUES (?, ?)", 1, 99 ) );
		assertTrue( inserir( "INSERT INTO patch_item (id, nota_id) VALUES (?, ?)", 1, 1 ) );
		PatchUtil.dropConstraint( conn, ITEM, "fk_item_nota" );
		// Once the constraint is dropped, the same orphan value is accepted.
		assertTrue( inserir( "INSERT INTO patch_item (id, nota_id) VALUES (?, ?)", 2, 99 ) );

		// The new column gets its own foreign key to patch_nota.id, so orphan values are rejected
		// straight away.
		PatchUtil.garantirColunaLongFK( ITEM, "nota_origem_id", NOTA, "id", conn );
		assertFalse( inserir( "INSERT INTO patch_item (id, nota_origem_id) VALUES (?, ?)", 3, 99 ) );

		PatchUtil.criarUniqueConstraint( conn, NOTA, "uk_nota_numero", "numero" );
		// numero 10 is already used by the first row, so the unique constraint rejects the second.
		assertFalse( inserir( "INSERT INTO patch_nota (id, numero) VALUES (?, ?)", 2, 10 ) );
	}

	@Test
	public void criaEDropaIndicesComESemWhere() throws SQLException {
		// Index columns are passed as trailing arguments, and they appear in that order in the
		// definition.
		PatchUtil.criarIndex( NOTA, "ix_nota_numero", "numero", "id" );
		PatchUtil.criarIndexWhere( conn, ITEM, "ix_item_cfop", "cfop", "cfop > 5000" );
		PatchUtil.criarUniqueIndex( ITEM, "ux_item_id", "id" );
		// This is the definition text exactly as PostgreSQL reports it, with the schema-qualified
		// table name.
		assertEquals( "CREATE INDEX ix_nota_numero ON public.patch_nota USING btree (numero, id)", indice( "ix_nota_numero" ) );
		// The where text is kept as the partial index predicate, inside parentheses.
		assertTrue( indice( "ix_item_cfop" ).endsWith( "(cfop) WHERE (cfop > 5000)" ) );
		assertTrue( indice( "ux_item_id" ).startsWith( "CREATE UNIQUE INDEX" ) );
		PatchUtil.dropIndex( NOTA, "ix_nota_numero" );
		// Once the index is dropped, indice finds no row and returns null.
		assertNull( indice( "ix_nota_numero" ) );
	}

	@Test
	public void respondeSeTabelaColunaESequenceExistem() {
		assertTrue( PatchUtil.temTabela( NOTA ) );
		assertFalse( PatchUtil.temTabela( "patch_nao_existe" ) );
		assertTrue( PatchUtil.temTabelaUsandoAMesmaConnection( conn, ITEM ) );
		assertTrue( PatchUtil.temColuna( NOTA, "numero" ) );
		assertFalse( PatchUtil.temColuna( NOTA, "nao_existe" ) );
		assertFalse( PatchUtil.temColunaUsandoAMesmaConnection( conn, NOTA, "nao_existe" ) );
		// criarTabelas dropped patch_seq, so it is absent until it is created below.
		assertFalse( PatchUtil.temSequence( "patch_seq" ) );
		PatchUtil.criarSequence( conn, "patch_seq" );
		assertTrue( PatchUtil.temSequence( "patch_seq" ) );
	}

	@Test
	public void runScriptExecutaOsComandosELancaAFalha() throws SQLException {
		// Both statements of the script run, as the update count of 2 in the next line shows.
		PatchUtil.runScript( conn, "INSERT INTO patch_nota (id, numero) VALUES (1, 10); INSERT INTO patch_nota (id, numero) VALUES (2, 20)" );
		assertEquals( 2, PatchUtil.executarUpdate( conn, "UPDATE patch_nota SET numero = numero + 1" ) );
		try {
			PatchUtil.runScript( conn, "INSERT INTO patch_nao_existe VALUES (1)" );
			fail( "a tabela nao existe" );
		} catch ( SQLException e ) {
			// The failure reaches the caller with PostgreSQL's SQLState for an undefined table.
			assertEquals( "42P01", e.getSQLState() );
		}
	}

	@Test
	public void executarUpdateQuietlySuprimeAFalha() {
		// A failing update gives -1 instead of an exception.
		assertEquals( -1, PatchUtil.executarUpdateQuietly( conn, "UPDATE patch_nao_existe SET numero = 1" ) );
		// On an empty table the update succeeds and affects 0 rows, so this 0 is different from
		// the -1 failure.
		assertEquals( 0, PatchUtil.executarUpdateQuietly( conn, "UPDATE patch_nota SET numero = 1" ) );
	}

	@Test
	public void guardaAVersaoDoPatch() {
		// The key is unique to this run, so no stored property from an earlier run matches it.
		String chave = "PATCH_UTIL_TESTE_" + System.nanoTime();
		assertFalse( PatchUtil.existePropriedade( chave ) );
		// An absent property reads as version 0, or as the default passed in.
		assertEquals( 0, PatchUtil.getVersaoPatch( chave ) );
		assertEquals( 5, PatchUtil.getVersaoPatch( chave, 5 ) );
		PatchUtil.setPropriedadeValorDefault( chave, 3 );
		// The default is written only when the property is absent, so the 9 does not replace the
		// 3.
		PatchUtil.setPropriedadeValorDefault( chave, 9 );
		assertTrue( PatchUtil.existePropriedade( chave ) );
		assertEquals( 3, PatchUtil.getVersaoPatch( chave, 5 ) );
	}

	/**
	 * Binds the values to 1-based parameters in order. It returns true when the insert succeeds
	 * and false when the SQLState is in class 23, the integrity constraint violations. Any other
	 * failure is rethrown.
	 */
	private boolean inserir( String sql, Object... valores ) throws SQLException {
		try ( PreparedStatement ps = conn.prepareStatement( sql ) ) {
			for ( int i = 0; i < valores.length; i++ ) {
				ps.setObject( i + 1, valores[i] );
			}
			ps.executeUpdate();
			return true;
		} catch ( SQLException e ) {
			if ( !e.getSQLState().startsWith( "23" ) ) {
				throw e;
			}
			return false;
		}
	}

	/**
	 * Returns the definition of the named index from pg_indexes, or null when no index has that
	 * name.
	 */
	private String indice( String nome ) throws SQLException {
		try ( PreparedStatement ps = conn.prepareStatement( "SELECT indexdef FROM pg_indexes WHERE indexname = ?" ) ) {
			ps.setString( 1, nome );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}
}
