/*
 * Sends the request ids from the request XML, each followed by Char255, to one database function
 * and reads back an integer status. Status 0 commits. Unless the status is negative, the response
 * also lists deleted and failed requests, read from two tables on the same connection after the
 * call. A negative status instead writes an Error message. Exceptions become fixed error codes,
 * thrown as JTSException from the finally block after the result set and the statements are
 * closed.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGODeletePendingRequests extends NGOServerInterface  {

	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		StringBuffer 		outputXML = null;
		PreparedStatement 	pst		=	null;
		String				str		=	null;
		ResultSet			rs		=	null;
		String				retStr	=	"";
		String				retSt	=	"";
		int					errCode	=	0;
		int					status	=	0;
		String				errDescription	=	null;
		int					userDBId;
		Statement			sm		=	null;
		Statement			sm2		=	null;

		try
		{
			con.setAutoCommit(false);
			userDBId	=	Integer.parseInt(parser.getValueOf("UserDBId"));
			int	noOfFields	=	parser.getNoOfFields("RequestId");

			pst	=	con.prepareStatement("Select PRTDeletePendingRequests(?,?,?)");
			pst.setInt(1,userDBId);
			pst.setString(2,DatabaseTransactionServer.hostName);
			// Empty RequestId values are skipped and each kept one is followed by Char255. For
			// example, ids 12, "" and 30 give 12 Char255 30 Char255.
			if(noOfFields>0)
			{
				StringBuffer strbuf	=	new StringBuffer();
				str	=	parser.getFirstValueOf("RequestId");
				if(!str.equals(""))
				{
					strbuf.append(str);
					strbuf.append(JTSConstant.Char255);
				}
				for(int i=1;i<noOfFields;i++)
				{
					str	=	parser.getNextValueOf("RequestId");
					if(!str.equals(""))
					{
						strbuf.append(str);
						strbuf.append(JTSConstant.Char255);
					}
				}
				retSt	=	strbuf.toString();
			}
			// If there are no fields or all values are empty, retSt stays "" and the argument goes
			// as SQL NULL.
			if(retSt.equals(""))
				pst.setNull(3,Types.VARCHAR);
			else
				pst.setString(3,retSt);
			pst.execute();
			rs	=	pst.getResultSet();
			if(rs!=null && rs.next())
			{
				// If no row comes back, status stays 0, so that case commits and reports status 0.
				status	=	rs.getInt(1);
			}

			// Only exactly 0 commits here; a positive status still gets the request lists below.
			if (status == 0) con.commit();
			outputXML					=	new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGODeletePendingRequests"));
			outputXML.append(generator.writeValueOf("Status",String.valueOf(status)));

			if(status<0)
			{
				//adding error into error section in case of error
				outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			}
			else
			{
				// The function's result set is closed before rs is reused for the table query.
				rs.close();	
				rs = null;
				sm = con.createStatement();
				// The table is read on the same connection right after the function call and the
				// commit.
				rs = sm.executeQuery("SELECT ActionId From TEMPSUCCESSREQUEST");

				outputXML.append("<DeletedRequests>\n");
				
				if(rs != null)
				{
					while(rs.next() & rs != null)
					{
						outputXML.append("<DeletedRequest>\n");
						str = rs.getString(1);
						// wasNull is checked after getString, so a NULL column writes a null value
						// instead of calling trim on null.
						outputXML.append(generator.writeValueOf("RequestId", rs.wasNull()?null:str.trim()));
						outputXML.append("</DeletedRequest>\n");
					}
					
					outputXML.append("</DeletedRequests>\n");
					
					rs.close();
					sm.close();
				}
				
				rs = null;
				sm = null;
				sm2 = con.createStatement();
				// A separate Statement is used for the failed rows, so sm2 is closed on its own in
				// the finally block.
				rs = sm2.executeQuery("SELECT ActionId,Status From TEMPFAILEDREQUEST");
				
				if(rs != null)
				{
					outputXML.append("<FailedRequests>\n");
					while(rs.next()& rs != null)
					{
						outputXML.append("<FailedRequest>\n");
						str = rs.getString(1);
						outputXML.append(generator.writeValueOf("RequestId", rs.wasNull()?null:str.trim()));
						str = rs.getString(2);
						outputXML.append(generator.writeValueOf("StatusCode", rs.wasNull()?null:str.trim()));
						outputXML.append("</FailedRequest>\n");
					}

					outputXML.append("</FailedRequests>\n");

					rs.close();
					sm2.close();
				}
			}
			outputXML.append(generator.closeOutputFile("NGODeletePendingRequests"));
			str		=	null;
			retStr	=	null;
			retSt	=	null;
			if(rs != null)
				rs.close();
			if(pst != null)
				pst.close();
		}
		catch(java.sql.SQLException sqe)
		{
			DatabaseTransactionServer.errorlog.debug("",sqe); 
			errCode			=	-1003;
			// A vendor code of 0 gets a description from JTSSQLError and the SQL state; otherwise
			// the driver's message is used.
			if(sqe.getErrorCode()==0)
			{
				JTSSQLError sqlerr = new JTSSQLError(sqe.getSQLState());
				errDescription =  sqlerr.getMessage() + "(SQL State : " + sqe.getSQLState() + ")";
			}
			else
				errDescription  = sqe.getMessage();
		}
		catch( NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe); 
			errCode	=	-1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe); 
			errCode			=	-1001;
		}
		catch(Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e); 
			errCode		=	-1000;
			errDescription	=	e.toString();
		}
		catch(Error err) 
		{
			DatabaseTransactionServer.errorlog.debug("",err); 
			errCode			=	-1000;
			errDescription	=	err.toString();
		}
		finally
		{
			// Closing errors are swallowed so the errCode set in a catch block is the one thrown.
			try
			{
		        if(rs != null)
		            rs.close();
				if(pst!=null)
				   pst.close();
				if(sm != null)
					sm.close();
				if(sm2 != null)
					sm2.close();
			}
			catch(Exception ex)
			{
			}
			if(errCode!=0)
			{
				throw new JTSException(errCode,errDescription);
			}
		}
		// Reached only when errCode is 0.
		return outputXML.toString();
	}
}
