/*
 * Inserts one UserIndex and UserName pair, read from the request, into PDBLDAPNONDOMAINUSER on SQL
 * Server, creating the table first when tableStatus does not find it. execute returns an XML
 * response whose Status is 0 on success, 410 on an SQLException and 411 on any other exception.
 */
package com.garlevel.omni.jts.ldap.txn.mssql;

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

public class NGOAddNonDomainUser extends NGOServerInterface {
	/**
	 * Both execute and tableStatus set this to the second colon-separated token of the connection
	 * URL, and it is shared across calls on one instance.
	 */
	String DBType = null;
	static final Logger TransLogger = Logger.getLogger("TransLog");

	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {

		int entry = 0;
		Object params[] = null;
		StringBuffer outputXML = new StringBuffer(500);
		Object ResultData[] = null;
		Statement st = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String colName = "";
		try {
			StringTokenizer st1 = new StringTokenizer(con.getMetaData().getURL(), ":");
			DBType = st1.nextToken();
			DBType = st1.nextToken();
			st = con.createStatement();
			// get the param values
			String userName = parser.getValueOf("UserName");
			String userIndex = parser.getValueOf("UserIndex");

			outputXML.append(gen.createOutputFile("NGOAddNonDomainUser"));
			// The table is created whenever the check returns false, including when the check
			// itself failed. If the table was in fact present, the CREATE throws and the response
			// carries status 410.
			boolean tabStatus = tableStatus(con);
			if (!tabStatus) {
				TransLogger.debug("Table NGOADDNonDomainUser does not exists");
				TransLogger.debug("Running query for Creating table ");
				String query = "CREATE TABLE PDBLDAPNONDOMAINUSER(UserIndex smallint, UserName nvarchar(64))";
				// JDBC execute returns false when a statement produces no result set, so tabStatus
				// is false here and is only logged.
				tabStatus = st.execute(query);
				TransLogger.debug("Create Table executed" + tabStatus);
			}

			String query = "INSERT INTO PDBLDAPNONDOMAINUSER(UserIndex, UserName) VALUES (?, ?)";
			pst = con.prepareStatement(query);
			// Both values are bound as text, so a UserIndex the server cannot convert to smallint
			// makes the insert throw, giving status 410.
			pst.setString(1, userIndex);
			pst.setString(2, userName);
			pst.executeUpdate();

			if (rs != null)
				rs.close();
			if (pst != null)
				pst.close();
			if (st != null)
				st.close();
			outputXML.append(gen.writeValueOf("Status", "0"));
			outputXML.append(gen.writeValueOf("ErrorDescription", "Sucess"));

			outputXML.append(gen.closeOutputFile("NGOAddNonDomainUser"));
			

		} catch (SQLException e) {
			TransLogger.debug("Inside sql exception");
			TransLogger.debug("Error while adding entry  in PDBLDAPNONDOMAINUSER");
			TransLogger.debug("SQL Exception" + e.getMessage());
			// Each catch appends the status code and the exception message, then closes the
			// response element.
			outputXML.append(gen.writeValueOf("Status", "410"));
			outputXML.append(gen.writeValueOf("ErrorDescription", e.getMessage()));
			outputXML.append(gen.closeOutputFile("NGOAddNonDomainUser"));
		} catch (Exception e) {
			TransLogger.debug("Inside exception");
			TransLogger.debug("Error while adding entry  in PDBLDAPNONDOMAINUSER");
			TransLogger.debug("SQL Exception" + e.getMessage());
			outputXML.append(gen.writeValueOf("Status", "411"));
			outputXML.append(gen.writeValueOf("ErrorDescription", e.getMessage()));
			outputXML.append(gen.closeOutputFile("NGOAddNonDomainUser"));
		} finally {
			// These closes cover the catch paths. Closing an already closed JDBC statement has no
			// effect, and any close error is ignored.
			try {
				if (pst != null)
					pst.close();
				pst = null;
			} catch (Exception E) {
			}
			try {
				if (st != null)
					st.close();
				st = null;
			} catch (Exception E) {
			}
			return outputXML.toString();
		}
	}

	/**
	 * Reports whether INFORMATION_SCHEMA.tables lists PDBLDAPNONDOMAINUSER: true when the query
	 * returns a row, false when it returns none or anything throws.
	 */
	public boolean tableStatus(Connection con) {
		Statement st = null;
		ResultSet r = null;
		System.out.println("Checking if the table exists");
		boolean ret = true;
		String tabName = null;
		int count = 0;
		try {
			TransLogger.debug("con" + con);
			StringTokenizer st1 = new StringTokenizer(con.getMetaData().getURL(), ":");
			DBType = st1.nextToken();
			DBType = st1.nextToken();
			TransLogger.debug("DBType : " + DBType);

			st = con.createStatement();
			r = st.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			TransLogger.debug("Query has been run");
			if (r != null && r.next()) {
				TransLogger.debug("Table PDBLDAPNONDOMAINUSER already exists");
			} else {
				ret = false;
			}

			if (r != null)
				r.close();
			if (st != null)
				st.close();
			return ret;

		} catch (SQLException e) {
			TransLogger.error("Inside sql exception");
			TransLogger.error("Error while getting status of table  PDBLDAPNONDOMAINUSER.");
			TransLogger.error("SQL Exception" + e.getMessage());
			return false;
		} catch (Exception e) {
			TransLogger.error("Inside exception");
			TransLogger.error("Error while getting status of table  PDBLDAPNONDOMAINUSER.");
			TransLogger.error("Exception" + e.getMessage());
			return false;
		} finally {
			// Under JDBC, closing the statement also closes its result set, which covers r on the
			// failure paths.
			try {
				if (st != null)
					st.close();
			} catch (Exception E) {
			}
		}
	}
}
