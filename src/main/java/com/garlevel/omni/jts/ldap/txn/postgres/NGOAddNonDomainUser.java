/*
 * Records one user index and name in the PDBLDAPNonDomainUser table and answers with an XML reply.
 * execute reads UserName and UserIndex from the parsed request and calls tableStatus to look for
 * the table in the PostgreSQL catalog pg_class. It creates the table when that lookup reports it
 * absent, then inserts one row through a prepared statement. The reply carries Status 0 on
 * success, 410 on an SQLException and 411 on any other exception, with the exception text as
 * ErrorDescription. Both methods overwrite the shared DBType field from the connection URL.
 */
package com.garlevel.omni.jts.ldap.txn.postgres;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class NGOAddNonDomainUser extends NGOServerInterface
{

	String DBType = null;
	static final Logger TransLogger = Logger.getLogger("TransLog");

	public String execute(Connection con, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException
	{
		int mainCode = 0;
		String strMessage = null;
		StringBuffer OutputXML = new StringBuffer(500);
		String query = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String input = "";
		String strUserName = "";
		String strUserIndex = "";
		try
		{
			// The second token of the JDBC URL names the database type
			StringTokenizer stringTokenizer = new StringTokenizer(con
					.getMetaData().getURL(), ":");
			DBType = stringTokenizer.nextToken();
			DBType = stringTokenizer.nextToken();

			stmt = con.createStatement();

			strUserName = xmlParser.getValueOf("UserName");
			strUserIndex = xmlParser.getValueOf("UserIndex");
			OutputXML.append(xmlGen.createOutputFile("NGOAddNonDomainUser"));

			// tableStatus also returns false when its catalog query throws, so a failed lookup
			// leads to a CREATE TABLE attempt here, and a failure of that create is reported as
			// status 410.
			if (tableStatus(con) == false)
			{
				TransLogger.debug("Table NGOADDNonDomainUser does not exists");
				TransLogger.debug("Running query for Creating table ");
				boolean resCreate = stmt
						.execute("CREATE TABLE PDBLDAPNonDomainUser(UserIndex INTEGER, UserName varchar(256))");

				TransLogger.debug("Create Table executed" + resCreate);
			}

			// CAST(? AS INTEGER) lets the index be bound as a string, so a non-numeric or empty
			// UserIndex is rejected by the database and ends in status 410.
			query = "INSERT INTO PDBLDAPNonDomainUser(UserIndex, UserName) VALUES ("
					+ "CAST(? AS INTEGER)" + "," + "?" + ")";

			pstmt = con.prepareStatement(query);
			pstmt.setString(1, strUserIndex);
			pstmt.setString(2, strUserName);
			int insertResults = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();

			OutputXML.append(xmlGen.writeValueOf("Status", "0"));
			OutputXML.append(xmlGen.writeValueOf("ErrorDescription", "Sucess"));
			OutputXML.append(xmlGen.closeOutputFile("NGOAddNonDomainUser"));
			input = OutputXML.toString();
		}
		catch (SQLException e)
		{
			TransLogger.error("Inside sql exception");
			TransLogger
			.error("Error while adding entry  in PDBLDAPNONDOMAINUSER");
			TransLogger.error("SQL Exception" + e.getMessage());
			OutputXML.append(xmlGen.writeValueOf("Status", "410"));
			OutputXML
			.append(xmlGen.writeValueOf("ErrorDescription", e.getMessage()));
			OutputXML.append(xmlGen.closeOutputFile("NGOAddNonDomainUser"));
		}
		catch (Exception e)
		{
			TransLogger.error("Inside exception");
			TransLogger
			.error("Error while adding entry  in PDBLDAPNONDOMAINUSER");
			TransLogger.error("SQL Exception" + e.getMessage());
			OutputXML.append(xmlGen.writeValueOf("Status", "411"));
			OutputXML
			.append(xmlGen.writeValueOf("ErrorDescription", e.getMessage()));
			OutputXML.append(xmlGen.closeOutputFile("NGOAddNonDomainUser"));
		}
		finally
		{
			try
			{
				if (pstmt != null)
					pstmt.close();
				pstmt = null;
			}
			catch (Exception e)
			{
			}
			try
			{
				if (stmt != null)
					stmt.close();
				stmt = null;
			}
			catch (Exception e)
			{
			}
			// Returning inside finally means every path hands back the XML built so far, so
			// callers learn of errors from the Status element rather than from a thrown exception.
			return OutputXML.toString();
		}
	}

	/**
	 * Any row from pg_class yields true, while no row or any exception yields false.
	 */
	public boolean tableStatus(Connection con)
	{

		Statement stmt = null;
		ResultSet rs = null;
		boolean tableStatus = true;
		String tableName = "";
		int column = 1;
		String str = null;
		int dataRetrieved = 0;
		try
		{
			StringTokenizer st = new StringTokenizer(con.getMetaData()
					.getURL(), ":");
			DBType = st.nextToken();
			DBType = st.nextToken();

			stmt = con.createStatement();
			// Unquoted identifiers are stored lower-cased by PostgreSQL, so comparing
			// upper(relname) finds the table that execute creates without quotes.
			rs = stmt.executeQuery("select * from pg_class where upper(relname)= 'PDBLDAPNONDOMAINUSER'");

			if (rs != null && rs.next())
			{
				TransLogger.debug("Table PDBLDAPNONDOMAINUSER already exists");
				tableStatus = true;

			}
			else
			{
				tableStatus = false;
				TransLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists");
			}

			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();

			return tableStatus;
		}
		catch (SQLException e)
		{
			TransLogger
			.debug("Error while getting status of table  PDBLDAPNONDOMAINUSER.");
			TransLogger.debug("SQL Exception" + e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			TransLogger
			.debug("Error while getting status of table  PDBLDAPNONDOMAINUSER.");
			TransLogger.debug("Exception" + e.getMessage());
			return false;
		}
		finally
		{
			// The statement is closed again here because the exception branches return before the
			// close calls inside the try block run.
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
			}
		}

	}

}
