/*
 * Asks the database function PRTIsFolderExists whether a folder matching the given index, parent,
 * creation time and name exists, and writes the result as NGOIsFolderExist XML. Empty request
 * values are turned into SQL NULL parameters, so only the criteria the caller supplies take part.
 * The function returns one string split by JTSConstant.Char255, with a status first and then, on
 * success, a folder index. Thrown exceptions are mapped to codes and rethrown as a JTSException
 * after the finally block rolls back.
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
import java.util.StringTokenizer;

/**
 *<p><code>NGOIsFolderExist</code> checks whether a folder is already present in the database or not.</p>
 **/
public class NGOIsFolderExist  extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser,XMLGenerator gen) throws JTSException     
	{
		String errorMsg				= null;	
		int 	errorCode			= 0;
		StringBuffer outputXML		= null;
		PreparedStatement pstmt		= null;
		try
		{
			String tempStr = parser.getValueOf("FolderIndex");
			// An empty FolderIndex or ParentId becomes the marker -2, which the binding step below
			// turns into NULL. For example, FolderIndex "" gives -2 and parameter 4 is NULL, while
			// "15" binds 15.
			int folderIndex = (tempStr.equals("")?-2:Integer.parseInt(tempStr));
			tempStr = parser.getValueOf("ParentId");
			int parentIndex = (tempStr.equals("")?-2:Integer.parseInt(tempStr));
			String creationDateTime	= parser.getValueOf("CreationDateTime");
			String folderName		= parser.getValueOf("FolderName");
			tempStr = parser.getValueOf("Options");
			// An empty Options value defaults to 0 rather than -2, so it is bound as an integer
			// unless the caller sends -2 or less.
			int options = (tempStr.equals("")?0:Integer.parseInt(tempStr));
			con.setAutoCommit(false);
			ResultSet resultset= null;
			String action = "SELECT PRTIsFolderExists(?,?,?,?,?,?,?)";
			pstmt =con.prepareStatement(action);
			pstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			if( options>-2)
				pstmt.setInt(3,options);
			else
				pstmt.setNull(3,java.sql.Types.INTEGER);
			if( folderIndex>-2)
				pstmt.setInt(4,folderIndex);
			else
				pstmt.setNull(4,java.sql.Types.INTEGER);
			if( parentIndex >-2)
				pstmt.setInt(5,parentIndex);
			else
				pstmt.setNull(5,java.sql.Types.INTEGER);
			// An empty date or name string is bound as a NULL CHAR, so the function can tell an
			// absent criterion from a supplied one.
			if( creationDateTime.equals(""))
				pstmt.setNull(6,java.sql.Types.CHAR);
			else
				pstmt.setString(6,creationDateTime);
			if (folderName.equals(""))
				pstmt.setNull(7,java.sql.Types.CHAR);
			else
				pstmt.setString(7,parser.convertToSQLString(folderName).replace('*','%'));
			pstmt.execute();
			resultset=pstmt.getResultSet();
			if( resultset!=null)
			{
				if( resultset.next() )
				{
					// outputXML is only created when the function returns a row.
					outputXML = new StringBuffer(50);
					outputXML.append(gen.createOutputFile("NGOIsFolderExist"));
					String tempstring = resultset.getString(1);
					if(!tempstring.equals(""))
					{
						StringTokenizer st = new StringTokenizer(tempstring,JTSConstant.Char255);
						int dbStatus= Integer.parseInt(st.nextToken().trim());
						outputXML.append(gen.writeValueOf("Status", String.valueOf(dbStatus)));
						// A nonzero status writes Error and rolls back. Status 0 with a second
						// token writes that token as FolderIndex and commits. Status 0 with no
						// second token writes only Status.
						if( dbStatus !=0)
						{
							outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
							con.rollback();
						}
						else if( st.hasMoreTokens())
                        {
							outputXML.append(gen.writeValueOf("FolderIndex", st.nextToken()));
                            con.commit();
                        }
					}//if
					outputXML.append(gen.closeOutputFile("NGOIsFolderExist"));
					resultset.close();
				}//if
			}//if
			resultset = null;		
		}
		catch(SQLException	se)
		{
			DatabaseTransactionServer.errorlog.debug("",se);
			errorCode= -1003;
			errorMsg = se.getMessage();
		}
		catch(NumberFormatException	nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errorCode= -1012;
			errorMsg = nfe.getMessage();
		}
		catch(NullPointerException	npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorCode= -1001;
			errorMsg = npe.getMessage();
		}
		catch(Exception	e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode= -1000;
			errorMsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode= -1000;
			errorMsg = e.toString();
		}
		finally
		{
			try
			{
				// Failures during cleanup are swallowed here, so they cannot replace an errorCode
				// set by the handlers above.
				con.rollback();
				if(pstmt != null)
					pstmt.close();
			}
			catch(Exception E)
			{
				// cleanup failures are ignored
			}
			if( errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}//finally
		return outputXML.toString();
	}//end of method
}//end of class
