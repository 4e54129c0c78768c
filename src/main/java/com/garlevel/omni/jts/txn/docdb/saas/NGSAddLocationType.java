/*
 * Registers a set of location types and rebuilds the SDBLocationDetails table so that it has one
 * integer column per type. PRTCheckUser validates the caller first. If its status is negative,
 * only an error is reported. Otherwise each "Type" element is batch-inserted into SDBLocationType,
 * and the details table is dropped if it exists and then created again. On MSSQL the foreign keys
 * are declared inline. On Oracle and Postgres they are added afterwards by ALTER statements, and a
 * locId sequence is created. All the work runs in one transaction that is committed at the end or
 * rolled back on any exception.
 */
package com.garlevel.omni.jts.txn.docdb.saas;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGSAddLocationType extends NGOServerInterface {
	/**
	 * Returns the NGOAddLocationType_Output XML as a string. SQL errors become JTSException -1003
	 * and other errors become -1000, each after a rollback.
	 */
	public String execute(Connection con, XMLParser sCommonParser , XMLGenerator output)
	throws JTSException
	{
		PreparedStatement pstmt = null;
		int UserDbId = 0, i = 0;
		String cName = "", locLevelDescription = "";
		String locTypeName = "", xployTypeName = "", propertyName = "";

		StringBuffer sbSQL = new StringBuffer();
		StringBuffer sbSQLFKError = new StringBuffer();
		StringBuffer sbSQLAlter= new StringBuffer(); //This buffer holds Alter statements for generating Foreign keys constraints

		CallableStatement cs = null;
		int flgAutoCommit = 0;
		int iOption = 0, iStatus = 0;
		int iLocLevelId = -1; //Next value of the LocTypeId sequence, used as LocId
		ResultSet rsPdbAclList = null;

		//Statement for Sequence 
		Statement stmtLocTypeId = null;
				
		int iDBId = 0;
		String DBName = ""; 
		try 
		{			

			// A pending transaction is committed so this call starts on its own. If auto-commit
			// was on, it is switched off, and flgAutoCommit records this so the finally block can
			// switch it back on. A failure to switch it off is ignored.
			if ( !con.getAutoCommit() ) 
			{
				con.commit();
			} 
			else 
			{
				flgAutoCommit = 1;
				try {
					con.setAutoCommit(false);
				} catch (SQLException se) {
				}
			}

			cName = sCommonParser.getValueOf("CabinetName","",false);
			UserDbId = Integer.parseInt( sCommonParser.getValueOf("UserDBId","0",false));
			
			//Location Level Properties
			locTypeName = sCommonParser.getValueOf("LocTypeName","",false);
			int iLevelId = Integer.parseInt( sCommonParser.getValueOf("LocLevel","0",false));
			

			// The cabinet's database type may be given by name or by numeric code. For example,
			// "Oracle" and "2" both map to iDBId 2, and iDBId then selects the SQL dialect used
			// everywhere below.
			String databaseType = ServerProperty.getReference().getDatabaseType(cName).toString();

			if( databaseType.equalsIgnoreCase("mssql") || databaseType.equalsIgnoreCase("1") ) 
			{
				iDBId = 1;
			}				
			else if( databaseType.equalsIgnoreCase("Oracle") || databaseType.equalsIgnoreCase("2") ) 
			{
				iDBId = 2;
			}
			else if( databaseType.equalsIgnoreCase("Postgres") || databaseType.equalsIgnoreCase("3") ) 
			{
				iDBId = 3;
			}
			// The MSSQL and Oracle forms of PRTCheckUser take five parameters, with three INTEGER
			// outputs of which the fifth is the status. The Postgres form takes only the user id
			// and host name and returns its result as a row.
			if(iDBId == 1) 
			{
				cs = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");										
					
			}
			else if(iDBId == 2) 
			{
				cs = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			}		
			else if(iDBId == 3) 
			{
				cs = con.prepareCall("SELECT PRTCheckUser(?,?)");
			}
			
			cs.setInt(1,UserDbId);
			cs.setString(2, DatabaseTransactionServer.hostName );	
			if(iDBId != 3) 
			{
				cs.registerOutParameter(3, Types.INTEGER );								
				cs.registerOutParameter(4, Types.INTEGER );
				cs.registerOutParameter(5, Types.INTEGER );
			}
			cs.execute();

			if(iDBId != 3) 
			{
				iStatus = cs.getInt(5);
			}
			else
			{
				// On Postgres the status is the first token of the returned string, split on
				// JTSConstant.Char255. An empty string or a missing row leaves iStatus at 0, which
				// counts as success.
				rsPdbAclList = cs.getResultSet();
				if (rsPdbAclList != null && rsPdbAclList.next())
				{
					String strXML = rsPdbAclList.getString(1);
					StringTokenizer st;

					rsPdbAclList.close();
					if(!strXML.equals(""))
					{
						st = new StringTokenizer(strXML,JTSConstant.Char255);
						iStatus = Integer.parseInt(st.nextToken().trim());
					}
				}
			}

			sbSQL.append("<NGOAddLocationType_Output>");
			sbSQL.append(output.writeValueOf("Option","NGOAddLocationType"));

			// A negative status writes Status and the looked-up Error message and skips all
			// inserts and DDL. The empty transaction is still committed.
			if(iStatus < 0) {
				sbSQL.append(output.writeValueOf("Status", String.valueOf(iStatus)));
				sbSQL.append(output.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, UserDbId)));					
			}
			else {
				//Insert the location types
				String strInsert;
				// On MSSQL, LocId is not given in the insert. On Oracle and Postgres it is taken
				// from the LocTypeId sequence once per row, so the statement has three parameters.
				if(iDBId == 1) 
				{
					strInsert = new StringBuilder().append("insert into SDBLocationType (LocLevel, LocTypeName)")
					.append(" values (?,?)").toString();
				} 
				else if(iDBId == 2 || iDBId == 3) {
					strInsert = new StringBuilder().append("insert into SDBLocationType (LocId,LocLevel, LocTypeName)") 
					.append(" values (?,?,?)").toString();
				}
				else
				{
					throw new JTSException(-1000 , "Database Type not properly handled");
				}

				pstmt = con.prepareStatement(strInsert);
				
				int iEnd = 0;
				int iStart = 0;
				int fieldCount = 0;
				// Walks the successive "Type" elements. Each search starts at the previous
				// element's end index, so the elements are visited in document order, one batch
				// row per element.
				while (fieldCount < sCommonParser.getNoOfFields("Type")  ) {
					iStart = sCommonParser.getStartIndex("Type",iEnd,0);
					iEnd = sCommonParser.getEndIndex("Type",iStart,0);
					
					locTypeName = sCommonParser.getValueOf("LocTypeName",iStart,iEnd);
					//Location type names become column and constraint names
					if (locTypeName != null && !locTypeName.matches("[\\p{L}\\p{N}_]*"))
						throw new JTSException(-1000 , "Invalid location type name");
					// The per-element LocLevel replaces the top-level value read earlier. A
					// missing or non-numeric value throws NumberFormatException, which is reported
					// as -1000.
					iLevelId = Integer.parseInt( sCommonParser.getValueOf("LocLevel",iStart,iEnd));

					if(iDBId == 1) 
					{
						// On MSSQL, a type named Region adds " ,Region int CONSTRAINT
						// fk_locDetail_Region REFERENCES SDBLocationDetails(LocId)" to the column
						// list of the CREATE TABLE.
						sbSQLFKError.append(" ," + locTypeName + " int CONSTRAINT fk_locDetail_" + locTypeName + " REFERENCES " + "SDBLocationDetails(LocId)");
						pstmt.setInt(1, iLevelId);
						pstmt.setString(2,locTypeName);													
					
					} 
					else if(iDBId == 2 || iDBId == 3) 
					{
						// On Oracle and Postgres only the column is added here. The foreign key is
						// queued as a separate ALTER statement, because it can only run once the
						// table exists.
						sbSQLFKError.append(" ," + locTypeName + " int ");
						sbSQLAlter.append(" ALTER TABLE " +"SDBLocationDetails ADD CONSTRAINT fk_locDetail_" + locTypeName + " FOREIGN KEY ("+locTypeName+") REFERENCES " + "SDBLocationDetails(LocId)");
					
						//Use of delimiter to separate the Alter statements
						sbSQLAlter.append(JTSConstant.Char255);
						//Fetch the next value of the LocTypeId sequence
						stmtLocTypeId = con.createStatement();
						if(iDBId == 2) 
						{
							rsPdbAclList = stmtLocTypeId.executeQuery("SELECT LocTypeId.NextVal FROM DUAL");
						}
						else
						{
							rsPdbAclList = stmtLocTypeId.executeQuery("SELECT NextVal('LocTypeId') AS DUAL");
						}
						// If the sequence query returns no row, iLocLevelId keeps its previous
						// value, which starts at -1.
						if (rsPdbAclList != null && rsPdbAclList.next())
						{
							iLocLevelId = rsPdbAclList.getInt(1);
							rsPdbAclList.close();
						}
      					if (stmtLocTypeId != null) 
							stmtLocTypeId.close();

						DatabaseTransactionServer.errorlog.debug(sbSQLAlter.toString());	
						
						pstmt.setInt(1, iLocLevelId);
						pstmt.setInt(2, iLevelId);
						pstmt.setString(3,locTypeName);						
					
					} 
					

									
					pstmt.addBatch();
					fieldCount++;
					


			}
				// Runs every queued insert at once. A failure here raises BatchUpdateException,
				// which the first catch block handles.
				pstmt.executeBatch();
				//Close here. Need to add columns.
				pstmt.close();
				pstmt = null;



				// Checks sysobjects for a user table with this name. If the table is found it is
				// dropped, so all existing location detail rows are lost before the table is
				// recreated.
				if(iDBId == 1) 
				{
					pstmt = con.prepareStatement("SELECT name FROM   sysobjects  WHERE  name = N'SDBLocationDetails' AND type = 'U'");

					pstmt.execute();
					rsPdbAclList = pstmt.getResultSet();

					if(rsPdbAclList.next()) {
						//Close the Select statement
						pstmt.close();

						//Drop the table						
						pstmt = con.prepareStatement(" DROP TABLE SDBLocationDetails");
						pstmt.executeUpdate();	
						pstmt.close();
						pstmt = null;
					}
						// pstmt is still open here only when the table did not exist, because the
						// existence query was never closed inside the if.
						if (pstmt != null)
							pstmt.close();
						//Create the location details table
						pstmt = con.prepareStatement("create table SDBLocationDetails (LocId\t\tint IDENTITY(1,1) CONSTRAINT   pklocdetails PRIMARY KEY  Clustered,"
						+ "LocName            nvarchar(100) CONSTRAINT LocDetail_uniq UNIQUE ,"
						+ "LocType            int ,ParentLocId\tint,Description\tnvarchar(1000)" + sbSQLFKError.toString() + ")");							
							
					
						pstmt.executeUpdate();	
						pstmt.close();
						pstmt = null;

				} 
				else if(iDBId == 2 || iDBId == 3) 
				{
					// Looks the table up in the catalog by its upper-cased name, which is how
					// Oracle's USER_TABLES stores unquoted names.
					String selectTable;
					if(iDBId == 2) 
					{
						selectTable = "SELECT TABLE_NAME FROM USER_TABLES "+
						" WHERE UPPER(RTRIM(TABLE_NAME)) ='" + "SDBLOCATIONDETAILS'";
					}
					else
					{
						selectTable = "SELECT TABLENAME FROM PG_TABLES "+
						" WHERE UPPER(RTRIM(TABLENAME)) ='" + "SDBLOCATIONDETAILS'";
					}

					pstmt = con.prepareStatement(selectTable);

					pstmt.execute();
					rsPdbAclList = pstmt.getResultSet();

					if(rsPdbAclList.next()) {
						//Close the Select statement
						pstmt.close();

						//Drop the table						
						pstmt = con.prepareStatement(" DROP TABLE SDBLocationDetails");
						pstmt.executeUpdate();	
						pstmt.close();
						//Drop the sequence
						pstmt = con.prepareStatement(" DROP SEQUENCE locId ");
						pstmt.executeUpdate();
						pstmt.close();
						pstmt = null;
					}

					if (pstmt != null)
						pstmt.close();
					String strCreateTable;
					if(iDBId == 2) 
					{
						strCreateTable = "create table SDBLocationDetails (LocId\t\tint CONSTRAINT   pklocdetails PRIMARY KEY ,"
							+ "LocName            varchar2(400) CONSTRAINT LocDetail_uniq UNIQUE ,"
							+ "LocType            int ,ParentLocId\tint,Description\tvarchar2(4000)" + sbSQLFKError.toString() + ")";										
					}
					else 
					{
						strCreateTable = "create table SDBLocationDetails (LocId\t\tint4 CONSTRAINT   pklocdetails PRIMARY KEY ,"
							+ "LocName            varchar(400) CONSTRAINT LocDetail_uniq UNIQUE ,"
							+ "LocType            int4 ,ParentLocId\tint4,Description\tvarchar(4000)" + sbSQLFKError.toString() + ")";		
						
					}
					//Create the location details table
					pstmt = con.prepareStatement(strCreateTable);							
				
					pstmt.executeUpdate();	
					pstmt.close();
					pstmt = null;
					
					//Create the Sequence
					stmtLocTypeId = con.createStatement();
					// The sequence and the ALTER statements must come after CREATE TABLE, since
					// each foreign key references LocId of the new table.
					stmtLocTypeId.executeUpdate(" CREATE SEQUENCE locId INCREMENT BY 1 START WITH 1");
					
					// StringTokenizer skips empty tokens, so the delimiter after the last ALTER
					// does not produce an empty statement.
					StringTokenizer alterTokens = new StringTokenizer(sbSQLAlter.toString(),JTSConstant.Char255);
					while( alterTokens.hasMoreTokens() ) {
						stmtLocTypeId.executeUpdate(alterTokens.nextToken().toString());
						

					}
					if (stmtLocTypeId != null) 
						stmtLocTypeId.close();

				} 
				
				// On success the reported Status is the non-negative value returned by
				// PRTCheckUser.
				sbSQL.append(output.writeValueOf("Status", String.valueOf(iStatus)));
			}			
			sbSQL.append("</NGOAddLocationType_Output>");

			con.commit();
		} catch (BatchUpdateException bue) {
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug("Error During Batch Insert ",bue);
			iStatus = -1003;
			String szError = bue.getMessage();
			int updateCounts[] = bue.getUpdateCounts();
			for(int I = 0;I < updateCounts.length;I++){ DatabaseTransactionServer.errorlog.debug(updateCounts[I] + " "); }
			throw new JTSException(iStatus, szError);
		}  
		catch(SQLException e) {

			try {
				con.rollback();
			} catch (SQLException se) {
			}

			DatabaseTransactionServer.errorlog.debug("", e);
			iStatus = -1003;
			String szError = e.getMessage();
			throw new JTSException(iStatus, szError);		
			
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			iStatus = -1000;
			String szError = e.toString();
			throw new JTSException(iStatus, szError);
		} finally {
			// Closes whatever is still open and restores auto-commit if this method turned it off.
			// A failure during cleanup is rethrown with the driver's error code.
			try {
				
				if (rsPdbAclList != null) 
				{
					rsPdbAclList.close();
					rsPdbAclList = null;					
				}

				if (pstmt != null)
					pstmt.close();

				if (cs != null)
					cs.close();
				if (flgAutoCommit == 1)
					con.setAutoCommit(true);
				if (stmtLocTypeId != null) 
					stmtLocTypeId.close();

				} catch(SQLException se) {
				throw new JTSException(se.getErrorCode(), se.getMessage());
			}
		}
		return sbSQL.toString();
	}
}
