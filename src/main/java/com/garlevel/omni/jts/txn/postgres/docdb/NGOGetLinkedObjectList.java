/*
 * Answers a request for the objects linked to one or more notes by calling the database function
 * PRTGetLinkedObjectList with the user's database id, the server host name and the joined
 * NoteIndex values. The function's first column is text split on JTSConstant.Char255. It holds a
 * status and, on success, the name of a table that holds the rows. Those rows become LinkObject
 * elements in the XML built by objGenerator, and the table is then emptied. Auto-commit is off, so
 * the whole run is one transaction, and each failure is turned into a JTSException code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetLinkedObjectList extends NGOServerInterface
{

	public NGOGetLinkedObjectList(){
	} 

	public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
	{
		String str = null;
		String strLongTableName =null;
		int errFlag = 0;
		StringBuffer XMLBuffer = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;		
		Statement statement = null;
		StringBuffer sb	 = null;
		try	{
			con.setAutoCommit(false);
			stmt = con.prepareStatement("select PRTGetLinkedObjectList(?,?,?)");

			int pNoOfIndex = objParser.getNoOfFields("NoteIndex");
			sb = new StringBuffer();
			
			// NoteIndex values are joined with commas, so fields 5, 7 and 9 give "5,7,9". The loop
			// calls getNextValueOf getNoOfFields minus one more times, taking the values in
			// request order.
			sb.append(objParser.getFirstValueOf("NoteIndex"));
			while (pNoOfIndex > 1)
			{
				sb.append(",");
				sb.append(objParser.getNextValueOf("NoteIndex"));
				pNoOfIndex--;
			}


			stmt.setInt(1, Integer.parseInt(objParser.getValueOf("UserDBId")));
			stmt.setString(2,DatabaseTransactionServer.hostName);
			

			// When the joined text has no characters, parameter 3 is sent as SQL NULL instead of
			// an empty string.
			if(sb.length() == 0)
				stmt.setNull(3, Types.LONGVARCHAR);
			else
				stmt.setString(3, sb.toString());	


			stmt.execute();
		
			XMLBuffer = new StringBuffer(500);
			XMLBuffer.append(objGenerator.createOutputFile("NGOGetLinkedObjectList"));

			// Status stays -1 unless the function returns a non-empty first column, and -1 means
			// no Status element is written and the transaction is rolled back below.
			int Status = -1;
			resultSet = stmt.getResultSet();

			if (resultSet != null)
			{
				if (resultSet.next())
				{ 
					String Output = resultSet.getString(1);
					
					// The output string has already been read, so closing the statement here loses
					// nothing that is still needed.
					stmt.close();
					if (!Output.equals("")) 
					{
						StringTokenizer objStringTokens = new StringTokenizer(Output, JTSConstant.Char255);			
						
						Status = Integer.parseInt(objStringTokens.nextToken());
						XMLBuffer.append(objGenerator.writeValueOf("Status", String.valueOf(Status)));

						int count = 0;	
						// A zero or positive status with no second token still writes NoOfObjects
						// 0 and no LinkObjects element.
						if (Status >= 0)
						{
							if(objStringTokens.hasMoreTokens())
							{
								strLongTableName = objStringTokens.nextToken();
								
								statement = con.createStatement();	
								ResultSet rs1 = statement.executeQuery(" SELECT * FROM  " + strLongTableName);
							
								XMLBuffer.append("<LinkObjects>\n");
								while (rs1.next())
								{
									
									count++;

									XMLBuffer.append("<LinkObject>\n");
									XMLBuffer.append(objGenerator.writeValueOf("NoteIndex", rs1.getString(1)));
									XMLBuffer.append(objGenerator.writeValueOf("ObjectIndex", rs1.getString(2)));

									String ObjectType = rs1.getString(3);
									
									// wasNull is checked after getString(3), so a NULL ObjectType
									// is written as null rather than being trimmed.
									XMLBuffer.append(objGenerator.writeValueOf("ObjectType", (rs1.wasNull())?null:ObjectType.trim()));
									XMLBuffer.append(objGenerator.writeValueOf("NoteNo", rs1.getString(4)));
									XMLBuffer.append(objGenerator.writeValueOf("NoteDocID", rs1.getString(5)));
									XMLBuffer.append(objGenerator.writeValueOf("NoteFolID", rs1.getString(6)));
									
									XMLBuffer.append("</LinkObject>\n");
									
								}

								XMLBuffer.append("</LinkObjects>\n");
								// Once the rows are copied into the XML they are deleted, but the
								// table itself is kept.
								statement.executeUpdate("Delete from " + strLongTableName); 
								statement.close();

							}
						}
						else
						{
							XMLBuffer.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(Status)));
						}

						XMLBuffer.append(objGenerator.writeValueOf("NoOfObjects",String.valueOf(count)));
						
					}
				}
			}

			XMLBuffer.append(objGenerator.closeOutputFile("NGOGetLinkedObjectList"));

			// Commit happens only for a non-negative status. The finally block then rolls back
			// anyway, which undoes only work that was not committed.
			if (Status >= 0)
				con.commit();
			else
				con.rollback();

		}
		catch (SQLException e)
		{
			// SQL errors map to -1003 with the driver message, bad numbers to -1012 and nulls to
			// -1001, both with no message, and anything else to -1000. The finally block throws
			// the JTSException.
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1003;
			str = e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1012;			
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1001;			
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1000;
			str	= e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1000;
			str	= e.toString();
		}
		finally
		{
			try
			{
				// Rollback runs on every path. A failure while closing sets -1000 even after a
				// successful run, so the return below is then not reached.
				con.rollback();	
				if(stmt != null)
					stmt.close();
				if(statement != null)
					statement.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				errFlag = -1000;
				str = e.toString();
			}	
			if(errFlag != 0)
				throw new JTSException(errFlag, str);
		}

		return XMLBuffer.toString();
	}
}
