/*
 * Changes a stored form's properties by calling the database function PRTChangeFormProperty with
 * values from the request XML, then builds the output XML from its reply. The reply is a string
 * split on JTSConstant.Char255. Its first token is a status, followed by lock details on failure
 * or a temporary table name on success. On success the table's row is written as a Form element
 * and the table is dropped. If the request carried a binary FormBuffer, its bytes are then written
 * into the large object referenced by the PDBForm row, and the transaction is committed only for a
 * non-negative status.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.LargeObjectInterface;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

public class NGOChangeFormProperty extends NGOServerInterface {
	
	/**
	* This Function executes the SERVERMTH for ChangeFormProperty Option of JTS  
	* @param con is the Database connection object which can be used to query to Database
	* @param xmlparser has set the values of the inputXML to it's member variables.
	* @param xmlGen is used to generate the outPutXML
	* @return the output XML.
	*/
	
	public String execute(Connection con, XMLParser xmlparser, XMLGenerator xmlGen) throws JTSException {
		
		// Used for the temporary-table query, the DROP and the large-object statements. It is also
		// closed in the finally block, so it must stay visible outside the try.
		Statement stmt = null;
		
		// Variable Declaration Section
		
		PreparedStatement pstmt = null;
		
		ResultSet resultset=null;
		
		// Zero means success. Each catch block sets a negative code, and that code is thrown as a
		// JTSException after the finally block instead of returning output.
		int maincode = 0;
        String errMessage = null;
        StringBuffer outputBuffer = null;
        StringTokenizer st = null;
        try
          {
			
			// Preparing the sqlstmt for execution on the DB
			pstmt = con.prepareStatement(" select PRTChangeFormProperty(?,?,?,?,?,?,?,?,?,?)");
			
			// The transaction is committed or rolled back explicitly below
			con.setAutoCommit(false);
			
			// Stays -1 when the function returns no row or an empty string, so that case ends in a
			// rollback.
			int Status = -1;
			
			// Class used to reach the underlying connection for large objects
			String BinClassName = ServerProperty.getReference().getBinClassName(xmlparser.getValueOf("CabinetName"));
			
			//Setting the values to the SQLSTmt prepared
			
			// USERDBINDEX
			pstmt.setInt(1, Integer.parseInt(xmlparser.getValueOf("UserDBId")));
			// MACHINENAME
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			//	CURRENTDATETIME
			String temp = xmlparser.getValueOf("CurrentDateTime");
			// An empty string is sent as SQL NULL, so the function can tell an omitted field from
			// a supplied value; the same pattern repeats for parameters 5 to 9.
			if (temp.equals(""))
				pstmt.setNull(3,Types.CHAR);
			else
				pstmt.setString(3, temp);
			
			//	FORMINDEX
			pstmt.setInt(4, Integer.parseInt(xmlparser.getValueOf("FormIndex").trim()));
			
			// FORMNAME
			temp = xmlparser.getValueOf("FormName");
			if (temp.equals(""))
				pstmt.setNull(5,Types.CHAR);
			else
				pstmt.setString(5, temp);
			
			//	FORMTYPE
			temp = xmlparser.getValueOf("FormType");
			if (temp.equals(""))
				pstmt.setNull(6,Types.CHAR);
			else
				pstmt.setString(6, temp);
			
			//	COMMENT
			temp = xmlparser.getValueOf("Comment");
			if (temp.equals(""))
				pstmt.setNull(7,Types.CHAR);
			else
				pstmt.setString(7, temp);
			
			//	DUPLICATENAME
			temp = xmlparser.getValueOf("DuplicateName");
			if (temp.equals(""))
				pstmt.setNull(8,Types.CHAR);
			else
				pstmt.setString(8, temp);
			
			//	NAMELENGTH
			temp = xmlparser.getValueOf("NameLength");
			// Parsed only when present; non-numeric text raises NumberFormatException, which
			// becomes code -1012.
			if (temp.equals(""))
				pstmt.setNull(9,Types.INTEGER);
			else
				pstmt.setInt(9, Integer.parseInt(temp.trim()));
			
			// Any non-empty FormBuffer sets parameter 10 to "Y" and later triggers the
			// large-object write.
			String binaryData = xmlparser.getValueOf("FormBuffer", "Binary");
			
			if (binaryData.length() > 0)
			{
				//	SETFORMBUFFER
				pstmt.setString(10, "Y");
			}
			else
			{
				//	SETFORMBUFFER
				pstmt.setString(10, "N");
			}
			pstmt.execute();
			outputBuffer = new StringBuffer(500);
			outputBuffer.append(xmlGen.createOutputFile("NGOChangeFormProperty"));
			String temporaryTableName = null;
			resultset = pstmt.getResultSet();
			// If there is no row or an empty reply, only the opening and closing output tags are
			// produced.
			if(resultset!=null && resultset.next())
			{
				temp = resultset.getString(1);
				if(!temp.equals(""))
				{
					// For example, a reply of status, user and message tokens yields Status
					// -50021, LockByUser and LockMessage in that order.
					st = new StringTokenizer(temp,JTSConstant.Char255);
					Status = Integer.parseInt(st.nextToken().trim());
					outputBuffer.append(xmlGen.writeValueOf("Status", String.valueOf(Status)));
				
					if(Status < 0)
					{
						// Lock errors also carry the locking user and a lock message
						if(Status == -50021 || Status == -50026 || Status == -50147 || Status == -50190)
						{
							outputBuffer.append(xmlGen.writeValueOf("LockByUser", st.nextToken().trim()));
							
							temp = st.nextToken().trim();
							
							// A message token equal to Char22 means no message, so LockMessage is
							// written as null and Error falls back to the standard text for the
							// status.
							outputBuffer.append(xmlGen.writeValueOf("LockMessage", temp.equals(JTSConstant.Char22 + "")  ?  null :  temp.trim()));
							
							if(temp.equals(JTSConstant.Char22 + ""))
								outputBuffer.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(Status)));
							else
								outputBuffer.append(xmlGen.writeValueOf("Error",  temp.trim()));
						}
						else
							outputBuffer.append(xmlGen.writeValueOf("Error",  JTSDBError.getMessage(Status)));
						
					}
					else
					{
						stmt = con.createStatement();
						
						// On success, the second token names a temporary table holding the updated
						// form's row.
						temporaryTableName = st.nextToken();
						if(!temporaryTableName.equals(""))
						{
							ResultSet rs = stmt.executeQuery(" SELECT * FROM  " + temporaryTableName);
							
							// FormIndex stays 0 if the table is empty, and that 0 is then used in
							// the PDBForm lookup.
							int FormIndex = 0;
							char formType = '\0';
							if(rs.next())
							{
								outputBuffer.append("<Form>\n");
								
								FormIndex = Integer.parseInt(rs.getString(1).trim());
								outputBuffer.append(xmlGen.writeValueOf("FormIndex", String.valueOf(FormIndex)));
								temp = rs.getString(2);
								temp = rs.wasNull() ? "" : temp.trim();
								outputBuffer.append(xmlGen.writeValueOf("FormName", temp));
								temp = rs.getString(3);
								// Only the first character of the type column is kept; a NULL
								// becomes '\0' and is written as an empty FormType.
								formType = rs.wasNull() ? '\0' : temp.charAt(0);
								outputBuffer.append(xmlGen.writeValueOf("FormType", (formType == '\0') ? "" : String.valueOf(formType)));
								outputBuffer.append(xmlGen.writeValueOf("Owner", String.valueOf(rs.getInt(4))));
								temp = rs.getString(5);
								temp = rs.wasNull() ? "" : temp.trim();
								outputBuffer.append(xmlGen.writeValueOf("CreationDateTime", temp));
								temp = rs.getString(6);
								temp = rs.wasNull() ? "" : temp.trim();
								outputBuffer.append(xmlGen.writeValueOf("RevisedDateTime", temp));
								temp = rs.getString(7);
								temp = rs.wasNull() ? "" : temp.trim();
								outputBuffer.append(xmlGen.writeValueOf("AccessedDateTime", temp));
								outputBuffer.append(xmlGen.writeValueOf("DataDefIndex", String.valueOf(rs.getInt(8))));
								temp = rs.getString(9);
								temp = rs.wasNull() ? "" : temp.trim();
								outputBuffer.append(xmlGen.writeValueOf("Comment", temp));
								outputBuffer.append(xmlGen.writeValueOf("DataDefName", rs.getString(10).trim()));
								temp = rs.getString(11);
								// Unlike the other text columns, a NULL user name is passed on as
								// null rather than "".
								temp = rs.wasNull() ? null : temp.trim();
								outputBuffer.append(xmlGen.writeValueOf("UserName", temp));
								outputBuffer.append("</Form>\n");
							}
							if(rs!=null)
								rs.close();
							
							// The temporary table is dropped right after its single row is read,
							// before any large-object work.
							stmt.execute(" DROP TABLE  " + temporaryTableName);
							
							if (binaryData.length() > 0)
							{
								int lobOID = 0;
								LargeObject obj = null;
								int mode = 0x20000; // write access
								LargeObjectManager lobjManager = null;
								
								// The class named by BinClassName is created by reflection and
								// must implement LargeObjectInterface; a failure here falls into
								// the generic catch with code -1000.
								lobjManager = ((LargeObjectInterface) Class.forName(BinClassName).newInstance()).getUnderlyingConnection(con).getLargeObjectAPI();
								
								rs = stmt.executeQuery("SELECT FormBuffer FROM PDBForm WHERE FormIndex = " + FormIndex);
								if (rs != null && rs.next())
								{
									lobOID = rs.getInt(1);
									obj = lobjManager.open(lobOID, mode);
									// The bytes are encoded with the server character set and
									// written from offset 0 of the form's existing large object.
									byte[] binaryBytes = binaryData.getBytes(DatabaseTransactionServer.charSet);
									obj.write(binaryBytes, 0, binaryBytes.length);
									obj.close();
								}
								
								// lobOID stays 0 when no PDBForm row matches, and 0 is then stored
								// in FormBuffer.
								stmt.executeUpdate("UPDATE PDBForm SET FormBuffer = " + lobOID + " WHERE FormIndex = " + FormIndex);
								
								if(rs!=null)
									rs.close();
								stmt.close();
							}
						}
					}
				}
			}
			
			
			outputBuffer.append(xmlGen.closeOutputFile("NGOChangeFormProperty"));
            pstmt.close();
            pstmt = null;
          
			resultset=null;

			// A negative status, including the default -1, rolls back the changes but still
			// returns the built output.
			if(Status >= 0)
				con.commit();
			else
				con.rollback();
		} 
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			// Database failures keep the driver's message for the thrown exception.
			maincode = -1003;
			errMessage = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			maincode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			DatabaseTransactionServer.errorlog.debug("",e);
			maincode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			maincode = -1000;
			errMessage = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			maincode = -1000;
			errMessage = e.toString();
		}
		finally
		{
			try
			  {
				if(stmt!=null)
					stmt.close();
				// Runs on every path; after a commit there is nothing left to undo, and after an
				// exception it discards partial work.
				con.rollback();

				if(pstmt!=null)
					pstmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				maincode = -1000;
				errMessage = e.toString();
			}
		}
		// Any nonzero code discards the built output and is raised as a JTSException carrying the
		// message, which may be null.
		if(maincode != 0)
		{
			throw new JTSException(maincode, errMessage);
		}
		else
			return outputBuffer.toString();
	}
  }
