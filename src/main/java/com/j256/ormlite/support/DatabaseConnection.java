package com.j256.ormlite.support;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;

/**
 * This should be implemented by the various database access classes.
 */
public interface DatabaseConnection {

	/**
	 * Special value returned by {@link #queryForOne(String, Object[], FieldType[], GenericRowMapper, ObjectCache)} if
	 * the query indicates that more than one row was returned.
	 */
	public final static Object MORE_THAN_ONE = new Object();

	/**
	 * Returns the database specific compiled statement.
	 * 
	 * @param statement
	 *            The statement to be compiled for the database;
	 * @param type
	 *            The SQL statement type that lets the underlying code know which methods can be called on it.
	 * @param argFieldTypes
	 *            An optional array of field type information used for converting objects to the SQL arguments.
	 * @param resultFlags
	 *            Result flags for the compiled statement.
	 */
	public CompiledStatement compileStatement(String statement, StatementBuilder.StatementType type,
			FieldType[] argFieldTypes, int resultFlags) throws SQLException;

	/**
	 * Execute a database insert.
	 * 
	 * @param statement
	 *            The statement to be compiled for the database. This can reference the object fields by name.
	 * @param args
	 *            The value arguments can in the order of the statement.
	 * @param argFieldTypes
	 *            An optional array of field types that will be used to translate the object fields into SQL arguments.
	 * @param keyHolder
	 *            A holder for the generate key. This should be non-null.
	 * @return The number of rows inserted.
	 */
	public int insert(String statement, Object[] args, FieldType[] argFieldTypes, GeneratedKeyHolder keyHolder)
			throws SQLException;

	/**
	 * Execute a query and return a count of the rows.
	 * 
	 * @param statement
	 *            The statement to be compiled for the database. This can reference the object fields by name.
	 * @return The count of the data-items in the query.
	 */
	public long queryForLong(String statement) throws SQLException;

	/**
	 * Execute a query that returns a single result.
	 * 
	 * @param statement
	 *            The statement to be compiled for the database;
	 * @param args
	 *            The value arguments can in the order of the statement.
	 * @param argFieldTypes
	 *            An optional array of field types that will be used to translate the object fields into SQL arguments.
	 * @param rowMapper
	 *            Maps the returned data into the type T.
	 * @return The single object that matches the query. If more than one returns {@link #MORE_THAN_ONE}.
	 */
	public <T> Object queryForOne(String statement, Object[] args, FieldType[] argFieldTypes,
			GenericRowMapper<T> rowMapper, ObjectCache objectCache) throws SQLException;

	/**
	 * Execute a delete/update statement and return the number of affected rows.
	 * 
	 * @param statement
	 *            The statement to be compiled for the database. This can reference the object fields by name.
	 * @param args
	 *            The value arguments can in the order of the statement.
	 * @param argFieldTypes
	 *            An optional array of field types that will be used to translate the object fields into SQL arguments.
	 * @return The number rows updated.
	 */
	public int delete(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException;
}
