/*
 * Inserts one UserIndex and UserName row into PDBLDAPNONDOMAINUSER on Oracle, creating the table
 * when tableStatus reports it missing. The response Status is 0 on success, 410 for an
 * SQLException and 411 for other exceptions. Insert failures are logged at error level and
 * table-check failures at debug level.
 */
package com.garlevel.omni.jts.ldap.txn.oracle;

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
			// For a URL like jdbc:oracle:thin:@host, the second token, oracle, ends up in DBType.
			// A URL with fewer than two tokens throws and is reported as status 411.
			StringTokenizer st1 = new StringTokenizer(con.getMetaData().getURL(), ":");
			DBType = st1.nextToken();
			DBType = st1.nextToken();
			st = con.createStatement();
			// get the param values
			String userName = parser.getValueOf("UserName");
			String userIndex = parser.getValueOf("UserIndex");

			outputXML.append(gen.createOutputFile("NGOAddNonDomainUser"));
			// A false result, whether the table is absent or the check failed, leads to the CREATE
			// below. If the table is present anyway, the CREATE throws and gives status 410.
			boolean tabStatus = tableStatus(con);
			if (!tabStatus) {
				TransLogger.debug("Table NGOADDNonDomainUser does not exists");
				TransLogger.debug("Running query for Creating table ");
				// UserIndex is NUMBER(5), so values of up to five digits fit; longer ones make the
				// insert fail with status 410.
				String query = "CREATE TABLE PDBLDAPNONDOMAINUSER(UserIndex NUMBER(5), UserName varchar2(256))";
				// A CREATE produces no result set, so execute returns false and the flag only
				// feeds the log.
				tabStatus = st.execute(query);
				TransLogger.debug("Create Table executed" + tabStatus);
			}

			String query = "INSERT INTO PDBLDAPNONDOMAINUSER(UserIndex, UserName) VALUES (?, ?)";
			pst = con.prepareStatement(query);
			// Both values are bound as strings, so Oracle must convert UserIndex to a number;
			// non-numeric text makes the insert throw, giving status 410.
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
			TransLogger.error("Inside sql exception");
			TransLogger.error("Error while adding entry  in PDBLDAPNONDOMAINUSER");
			TransLogger.error("SQL Exception" + e.getMessage());
			outputXML.append(gen.writeValueOf("Status", "410"));
			outputXML.append(gen.writeValueOf("ErrorDescription", e.getMessage()));
			outputXML.append(gen.closeOutputFile("NGOAddNonDomainUser"));
		} catch (Exception e) {
			TransLogger.error("Inside exception");
			TransLogger.error("Error while adding entry  in PDBLDAPNONDOMAINUSER");
			TransLogger.error("SQL Exception" + e.getMessage());
			outputXML.append(gen.writeValueOf("Status", "411"));
			outputXML.append(gen.writeValueOf("ErrorDescription", e.getMessage()));
			outputXML.append(gen.closeOutputFile("NGOAddNonDomainUser"));
		} finally {
			// These closes cover the catch paths. A second close on a JDBC statement is a no-op,
			// and close errors are swallowed.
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
			// Returning inside finally yields the built XML on every path.
			return outputXML.toString();
		}
	}

	/**
	 * Returns true only when USER_TABLES, the tables owned by the connected schema, lists the
	 * name. Oracle stores unquoted names in upper case, so the literal is upper case. Any
	 * exception returns false.
	 */
	public boolean tableStatus(Connection con) {
		Statement st = null;
		ResultSet r = null;
		boolean ret = true;
		String tabName = null;
		int count = 0;
		try {
			StringTokenizer st1 = new StringTokenizer(con.getMetaData().getURL(), ":");
			DBType = st1.nextToken();
			DBType = st1.nextToken();
			// look for the table in USER_TABLES
			st = con.createStatement();
			r = st.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			if (r != null && r.next()) {
				TransLogger.debug("Table PDBLDAPNONDOMAINUSER already exists");
			} else {
				TransLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists");
				ret = false;
			}
			if (r != null)
				r.close();
			if (st != null)
				st.close();
			return ret;

		} catch (SQLException e) {
			TransLogger.debug("Error while getting status of table  PDBLDAPNONDOMAINUSER.");
			TransLogger.debug("SQL Exception" + e.getMessage());
			return false;
		} catch (Exception e) {
			TransLogger.debug("Error while getting status of table  PDBLDAPNONDOMAINUSER.");
			TransLogger.debug("Exception" + e.getMessage());
			return false;
		} finally {
			// Closing the statement also closes r, which the failure paths would otherwise leave
			// open.
			try {
				if (st != null)
					st.close();
			} catch (Exception E) {
			}
		}
	}
}
