/*
 * Registers a service through PRTRegisterServices with the user id, the server host name and four
 * optional request values, and lists services in the response. The function returns one
 * Char255-delimited string. Its first token is the status, and when that status is not negative, a
 * following token names a table the function filled. Every row of that table becomes a Service
 * element, after which the table is dropped. The transaction commits on a non-negative status and
 * rolls back otherwise, and errors map to JTSException codes as -1003, -1012, -1001 or -1000.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGORegisterServices extends NGOServerInterface 
{
	public String execute(Connection gObjDBConnection, XMLParser gObjInXMLParser, XMLGenerator gObjOutputXML) throws JTSException 
	{
		PreparedStatement inStatement			= null;
		java.sql.ResultSet rs					= null;

		String dbErrorDescription		= null;
		int mainCode				= 0;

		StringBuffer gBufOutputXML		= null;

		try
		{
			gObjDBConnection.setAutoCommit(false);
			// UserDBId is parsed before anything is prepared, so non-numeric text aborts with
			// -1012 before the database is touched.
			int tempI = Integer.parseInt(gObjInXMLParser.getValueOf("UserDBId"));
			inStatement = gObjDBConnection.prepareStatement("Select PRTRegisterServices(?,?,?,?,?,?)");
			inStatement.setInt(1,tempI);
			inStatement.setString(2,DatabaseTransactionServer.hostName);
			String tempS = gObjInXMLParser.getValueOf("ServiceType");
			// Each optional value is sent as SQL NULL when empty: typed CHAR for the first three
			// and LONGVARCHAR for Comment.
			if(tempS.equals("")){
				inStatement.setNull(3,Types.CHAR);
			} else {
				inStatement.setString(3,tempS);
			}
			tempS = gObjInXMLParser.getValueOf("HostName");
			if(tempS.equals("")){
				inStatement.setNull(4,Types.CHAR);
			} else {
				inStatement.setString(4,tempS);
			}
			tempS = gObjInXMLParser.getValueOf("DBName");
			if(tempS.equals("")){
				inStatement.setNull(5,Types.CHAR);
			} else {
				inStatement.setString(5,tempS);
			}
			tempS = gObjInXMLParser.getValueOf("Comment");
			if(tempS.equals("")){
				inStatement.setNull(6,Types.LONGVARCHAR);
			} else {
				inStatement.setString(6,tempS);
			}
			inStatement.execute();
			gBufOutputXML = new StringBuffer(500);
			gBufOutputXML.append(gObjOutputXML.createOutputFile("NGORegisterServices"));
			rs = null;
			// Resetting to 0 means a missing or empty result still commits and writes no Status.
			tempI = 0;
			String tableName = new String();
			// This 512-byte buffer is shared by every row's comment read below.
			byte[] buf = new byte[512];
			rs = inStatement.getResultSet();
			if(rs!=null && rs.next())
			{
				tempS = rs.getString(1);
				if(!tempS.equals(""))
				{
					StringTokenizer stTokenizer = new StringTokenizer(tempS,JTSConstant.Char255);
					java.sql.Statement stmt = gObjDBConnection.createStatement();
					tempI = Integer.parseInt(stTokenizer.nextToken().trim());
					gBufOutputXML.append(gObjOutputXML.writeValueOf("Status",String.valueOf(tempI)));
					// Any nonzero status, positive ones included, adds an Error element, but only
					// a negative one leads to rollback.
					if(tempI != 0)
						gBufOutputXML.append(gObjOutputXML.writeValueOf("Error",JTSDBError.getMessage(tempI)));
					// the next token names a table holding the services; it is read and then dropped
					if(tempI >= 0 && stTokenizer.hasMoreTokens()){
						tableName = stTokenizer.nextToken();
						// Columns are read by position: 1 index, 2 type, 3 host, 4 database name
						// and 5 comment; the string values are trimmed.
						ResultSet rsTemp = stmt.executeQuery(" SELECT * FROM  "+tableName);
						while(rsTemp.next()){
							gBufOutputXML.append("<Service>\n");
							gBufOutputXML.append(gObjOutputXML.writeValueOf("ServiceIndex",rsTemp.getString(1)));
							tempS = rsTemp.getString(2);
							// wasNull is checked after getString, so a NULL column writes a null
							// value instead of calling trim on null.
							gBufOutputXML.append(gObjOutputXML.writeValueOf("ServiceType", rsTemp.wasNull() ? null : tempS.trim()));
							tempS = rsTemp.getString(3);
							gBufOutputXML.append(gObjOutputXML.writeValueOf("HostName", rsTemp.wasNull() ? null : tempS.trim()));
							tempS = rsTemp.getString(4);
							gBufOutputXML.append(gObjOutputXML.writeValueOf("DBName", rsTemp.wasNull() ? null : tempS.trim()));
							// A NULL comment writes no Comment element at all, unlike the other
							// columns, which are written even when null.
							InputStream ins = rsTemp.getAsciiStream(5);
							if(!rsTemp.wasNull()){
								StringBuffer sbData = new StringBuffer();
								int bytesRead;
								do
								{
									// read returns -1 at end of stream; a 1,100-byte comment
									// arrives as 512, 512 and 76 bytes, then -1 ends the loop.
									bytesRead = ins.read(buf);
									if(bytesRead!=(-1))
										sbData.append(new String(buf,0,bytesRead));
									else
										break;
									
								}while(true);
								gBufOutputXML.append(gObjOutputXML.writeValueOf("Comment",sbData.toString()));
							}
							gBufOutputXML.append("</Service>\n");
						}
						rsTemp.close();
						// The table is dropped only after all its rows are read, and the drop
						// belongs to the transaction that is committed or rolled back below.
						stmt.execute(" DROP TABLE  "+tableName);
					}
					stmt.close();
				}
			}
			// Closing here on success leaves finally with only the rollback to do.
			inStatement.close();
			inStatement = null;
			gBufOutputXML.append(gObjOutputXML.closeOutputFile("NGORegisterServices"));
			if(tempI >= 0)
				gObjDBConnection.commit();
			else
				gObjDBConnection.rollback();
		}
		catch(SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("",sqle);
			mainCode		= -1003;
			dbErrorDescription	= sqle.getMessage(); 
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			mainCode		= -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			mainCode		= -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode		= -1000;
			dbErrorDescription	= e.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			mainCode = -1000;
			dbErrorDescription = er.toString();
		}
		finally
		{
			try
			{
				gObjDBConnection.rollback();
				if(inStatement != null)
				{
					inStatement.close();
					inStatement		= null;
				}
				rs = null;
			}
			catch(Exception e)
			{
			}

			if(mainCode != 0)
			{
				throw new JTSException(mainCode,dbErrorDescription);
			}
		}
        
        return gBufOutputXML.toString();

	}

}
